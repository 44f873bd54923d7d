/*
 * Describes one HTTP request: a method and URL, plus optional headers, body string and waitSec
 * value.
 */
package web.request

data class WebRequest(
    val method: HttpMethod,
    val url: String,
    val headers: Map<String, String>?,
    val bodyString: String?,
    val waitSec: Long?,
)
