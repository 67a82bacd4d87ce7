/*
 * Stand-in for the minified name `vg`: an OkHttp Call (okhttp3.Call), handed on to the real one.
 */
package unnamed

import okhttp3.Call

class vg(val call: Call) {
    fun cancel() = call.cancel()
}
