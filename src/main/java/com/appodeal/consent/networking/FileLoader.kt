/*
 * Sends an HTTP request and streams the response body into a file, returning consent status and
 * CMP type parsed from response headers. loadFile builds the request headers from the encoders and
 * the instance headers, opens the connection and encodes the body. It then calls downloadToFile,
 * which configures the connection, writes the body, opens the file and delegates to readResponse
 * for status checks, header parsing and copying. Most failures come back as Result.failure values
 * rather than being thrown. The blocking work runs inside the suspendCancellableCoroutine block on
 * the caller's thread.
 */
package com.appodeal.consent.networking

import com.appodeal.ads.ext.asFailure
import com.appodeal.ads.ext.asSuccess
import com.appodeal.ads.network.encoders.RequestDataEncoder
import com.appodeal.ads.network.encoders.ext.encodeWith
import com.appodeal.consent.CmpType
import com.appodeal.consent.ConsentManagerError
import com.appodeal.consent.ConsentStatus
import com.appodeal.consent.logger.logDebug
import java.io.BufferedOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlin.text.Charsets
import kotlinx.coroutines.suspendCancellableCoroutine

internal class FileLoader constructor(
    val headers: Map<String, List<String>>,
    val encoders: List<RequestDataEncoder>
) {

    /**
     * Each stage (setup, body write, response read) returns its own failure early, so a failed
     * setup never sends a body and a failed write never creates the file.
     */
    @Suppress("BlockingMethodInNonBlockingContext")
    private fun downloadToFile(
        connection: URLConnection,
        method: String,
        encodedData: ByteArray?,
        headers: Map<String, List<String>>,
        file: File,
        timeout: Long,
        readTimeout: Long
    ): Result<ConsentResponse> {
        try {
            connection.connectTimeout = timeout.toInt()
            connection.readTimeout = readTimeout.toInt()
            (connection as? HttpURLConnection)?.requestMethod = method
            headers.forEach {
                // A header with several values is sent as one string, e.g. ["a","b"] becomes
                // "a;b".
                connection.setRequestProperty(it.key, it.value.joinToString(";"))
            }
            // doOutput must be enabled before outputStream is requested; without a body it stays
            // unset and nothing is written.
            if (encodedData != null) connection.doOutput = true
        } catch (throwable: Throwable) {
            return Result.failure(throwable)
        }

        // writing request body data
        if (encodedData != null) {
            try {
                var output: BufferedOutputStream? = null
                try {
                    output = BufferedOutputStream(connection.outputStream)
                    output.write(encodedData)
                } catch (exception: Exception) {
                    // Write failures are rewrapped as RequestError, then turned into a
                    // Result.failure by the outer catch.
                    throw ConsentManagerError.RequestError(cause = exception)
                } finally {
                    output?.flush()
                    output?.close()
                }
            } catch (throwable: Throwable) {
                return Result.failure(throwable)
            }
        }

        // reading server response
        return try {
            // The file is opened, and so emptied, before the status is checked, so an error
            // response leaves it empty.
            val fileOutput = file.outputStream()
            try {
                readResponse(connection, method, fileOutput)
            } finally {
                fileOutput.close()
            }
        } catch (throwable: Throwable) {
            Result.failure(throwable)
        }
    }

    /**
     * @return [ConsentResponse] with the [ConsentStatus] from "X-ConsentStatus" and the [CmpType] from "X-CMP-Type";
     * the response body is written to [output]
     */
    private fun readResponse(
        connection: URLConnection,
        method: String,
        output: OutputStream
    ): Result<ConsentResponse> {
        var inputStream: InputStream? = null
        try {
            val status = (connection as? HttpURLConnection)?.responseCode ?: -1
            // HTTP_CREATED is 201, so together with the explicit 200 check any 2xx passes; e.g.
            // 204 succeeds, 404 gives RequestError, 503 ServerError, 302 or -1 InternalError.
            val successCode = status in HttpURLConnection.HTTP_CREATED..299
            val urlDescription = "$method $status ${connection.url}"
            logDebug("[FileLoader] <-- $urlDescription", null)
            if (status != HttpURLConnection.HTTP_OK && !successCode) {
                val errorText = "Response code: $status"
                return when (status) {
                    in 400..499 -> asFailure(ConsentManagerError.RequestError(errorText))
                    in 500..599 -> asFailure(ConsentManagerError.ServerError(errorText))
                    else -> asFailure(ConsentManagerError.InternalError(errorText))
                }
            }
            val headers = connection.headerFields ?: emptyMap()
            val statusValue = headers.get("X-ConsentStatus")?.firstOrNull()
            // The header value must match statusName exactly; a missing or unknown value yields
            // Unknown, just as CmpType falls back to None.
            val consentStatus = ConsentStatus.values().firstOrNull {
                it.statusName == statusValue
            } ?: ConsentStatus.Unknown

            val cmpTypeValue = headers.get("X-CMP-Type")?.firstOrNull()
            val cmpType = CmpType.values().firstOrNull {
                it.typeName == cmpTypeValue
            } ?: CmpType.None

            inputStream = connection.getInputStream()
            try {
                val data = ByteArray(1024)
                // Copies in 1 KB chunks until read reports end of stream with -1.
                var count = inputStream.read(data)
                while (count != -1) {
                    output.write(data, 0, count)
                    count = inputStream.read(data)
                }
            } catch (e: Throwable) {
                // A failure mid-copy can leave a partial body in the file.
                logDebug("[FileLoader] <-- $urlDescription", e)
                return asFailure<ConsentResponse>(
                    ConsentManagerError.RequestError(
                        urlDescription,
                        e
                    )
                )
            } finally {
                inputStream.close()
            }
            return asSuccess(ConsentResponse(consentStatus, cmpType))
        } catch (exception: Exception) {
            // Reached for errors before the copy, such as reading responseCode, so the description
            // omits the status.
            val urlDescription = "$method ${connection.url}"
            logDebug("[FileLoader] <-- $urlDescription", exception)
            return asFailure<ConsentResponse>(ConsentManagerError.RequestError(urlDescription, exception))
        } finally {
            inputStream?.close()
        }
    }

    /**
     * @param method string http method
     * @param url string request url
     * @param body optional request body to send
     * @param timeout connect timeout in millis
     * @param readTimeout read timeout in millis
     * @return result with the [ConsentResponse]; the response body is written to [file]
     */
    @Suppress("BlockingMethodInNonBlockingContext")
    suspend fun loadFile(
        method: String,
        url: String,
        body: ByteArray?,
        timeout: Long,
        readTimeout: Long,
        file: File
    ) = suspendCancellableCoroutine<Result<ConsentResponse>> { continuation ->
        logDebug(
            "[FileLoader] --> $method $url, request body: ${(body ?: ByteArray(0)).toString(Charsets.UTF_8)}",
            null
        )

        // Assigned exactly once inside the also block below.
        val requestHeaders: Map<String, List<String>>
        // apply headers from encoders
        encoders
            .fold(emptyMap<String, List<String>>()) { acc, encoder ->
                acc + encoder.headers
            }.toMutableMap()
            .also { map ->
                // apply custom headers
                for ((key, list) in this.headers) {
                    // A custom header whose key an encoder already set is appended and
                    // deduplicated, e.g. ["gzip"] plus ["gzip","br"] gives ["gzip","br"].
                    map[key] = if (map.contains(key)) {
                        ((map[key] ?: emptyList()) + list).distinct()
                    } else {
                        list
                    }
                }
                requestHeaders = map.toMap()
            }

        // Filled once the connection exists, so the cancellation handler can disconnect it and
        // unblock the running I/O.
        val urlConnectionRef = Ref.ObjectRef<HttpURLConnection?>()
        continuation.invokeOnCancellation(DisconnectOnCancel(urlConnectionRef))
        val result: Result<ConsentResponse> = try {
            val connection = URL(url).openConnection().also {
                // URLs whose connection is not HTTP are rejected here and end up as a RequestError
                // below.
                if (it !is HttpURLConnection) {
                    throw IllegalStateException("Connection is not an HttpURLConnection")
                }
                urlConnectionRef.element = it
            }
            // encoding data
            val encodedData = body?.encodeWith(encoders)
            downloadToFile(
                connection,
                method,
                encodedData,
                requestHeaders,
                file,
                timeout,
                readTimeout
            )
        } catch (e: Exception) {
            Result.failure(ConsentManagerError.RequestError(cause = e))
        } finally {
            // Disconnects after success, failure or exception, releasing the connection.
            urlConnectionRef.element?.disconnect()
        }
        // After cancellation the continuation is no longer active, so the computed result is
        // dropped.
        if (continuation.isActive) {
            continuation.resume(result)
        }
    }

}
