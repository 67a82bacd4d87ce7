/*
 * Each instance holds its own default OkHttpClient, and HttpRequests builds plain GET requests for
 * a url.
 */
package unnamed

import android.content.Context
import okhttp3.OkHttpClient
import okhttp3.Request

class Network(context: Context) {
    val client: OkHttpClient = OkHttpClient()
}

object HttpRequests {
    fun create(url: String): Request = Request.Builder().url(url).get().build()
}
