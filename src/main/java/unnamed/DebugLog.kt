/*
 * Logs under one tag; an exception without a message logs its toString() instead.
 */
package unnamed

import android.util.Log

object DebugLog {
    private const val TAG = "AndroidStb"

    fun logException(e: Throwable) {
        Log.e(TAG, e.message ?: e.toString(), e)
    }

    fun debug(msg: String) {
        Log.d(TAG, msg)
    }
}
