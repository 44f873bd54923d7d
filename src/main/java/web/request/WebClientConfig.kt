/*
 * Holds optional extra string parameters for a web client, and the whole map may be null.
 */
package web.request

data class WebClientConfig(
    val extraParams: Map<String, String>?
)
