/*
 * Stand-in for the minified name `b20`: OkHttp's HTTP/2 error code (okhttp3.internal.http2.ErrorCode).
 */
package unnamed

typealias b20 = okhttp3.internal.http2.ErrorCode
