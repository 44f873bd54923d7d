/*
 * Carries the trace id of a request as a single non-null string.
 */
package app.error

data class RequestMeta(
    val traceId: String
)
