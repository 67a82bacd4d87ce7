/*
 * Stand-in for OkHttp's Response and ResponseBody under their minified member names: `I()` isSuccessful,
 * `e()` code, `a()` body, `close()`; on the body `C()` source. Handed on to the real okhttp3 classes.
 */
package unnamed

import java.io.Closeable
import okhttp3.Response
import okhttp3.ResponseBody
import okio.BufferedSource

class OkResponse(private val response: Response) : Closeable {
    fun I() = response.isSuccessful

    fun e() = response.code

    fun a() = response.body?.let(::OkResponseBody)

    override fun close() = response.close()
}

class OkResponseBody(private val body: ResponseBody) {
    fun C(): BufferedSource = body.source()
}
