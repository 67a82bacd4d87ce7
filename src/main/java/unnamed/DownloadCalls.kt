/*
 * Wraps OkHttp so a download reports progress and can be awaited from a coroutine. newCall()
 * derives a client whose network interceptor swaps each response body for a ProgressBody, and
 * reading that body calls the listener after every read. await() enqueues the call and resumes
 * with the response or the IOException.
 */
package unnamed

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.buffer

interface ProgressListener {
    fun onProgress(bytesRead: Long, contentLength: Long, done: Boolean)
}

object DownloadCalls {

    /** A call whose response body reports to the listener as it is read. */
    fun newCall(client: OkHttpClient, request: Request, listener: ProgressListener): Call {
        // newBuilder() keeps the given client's settings and shares its resources, so only calls
        // from this derived client get the interceptor.
        val progressClient = client.newBuilder().addNetworkInterceptor { chain ->
            val response = chain.proceed(chain.request())
            response.newBuilder().body(ProgressBody(response.body!!, listener)).build()
        }.build()
        return progressClient.newCall(request)
    }

    /** Runs the call and suspends until its response; cancelling the caller cancels the call. */
    suspend fun await(call: Call): Response = suspendCancellableCoroutine { cont ->
        cont.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // If the coroutine was cancelled before it takes the response, the response is
                // closed so its connection is released.
                cont.resume(response) { _, value, _ -> value.close() }
            }

            override fun onFailure(call: Call, e: IOException) {
                cont.resumeWithException(e)
            }
        })
    }

    private class ProgressBody(private val body: ResponseBody, private val listener: ProgressListener) : ResponseBody() {
        /**
         * Lazy so every source() call returns the same buffered source, and the running total is
         * not restarted.
         */
        private val progressSource by lazy {
            object : ForwardingSource(body.source()) {
                private var total = 0L

                /**
                 * A read of -1 marks the end. For a 1000-byte body read as 600 and 400, the
                 * listener gets (600, 1000, false), (1000, 1000, false) and (1000, 1000, true).
                 * contentLength is -1 when the length is unknown.
                 */
                override fun read(sink: Buffer, byteCount: Long): Long {
                    val read = super.read(sink, byteCount)
                    if (read != -1L) total += read
                    listener.onProgress(total, body.contentLength(), read == -1L)
                    return read
                }
            }.buffer()
        }

        override fun contentType() = body.contentType()

        override fun contentLength() = body.contentLength()

        override fun source(): BufferedSource = progressSource
    }
}
