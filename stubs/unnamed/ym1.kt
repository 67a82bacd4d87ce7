/*
 * Stand-in for the minified name `ym1`: OkHttp's stream-reset exception
 * (okhttp3.internal.http2.StreamResetException), `f` its error code. The real class is final, so
 * DownloadCalls hands a reset on as a `ym1` with the real exception as its cause.
 */
package unnamed

import java.io.IOException

class ym1(@JvmField val f: b20, cause: Throwable) : IOException("stream was reset: $f", cause)
