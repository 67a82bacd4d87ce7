/*
 * Each method calls its lambda at once and does no level check first; log() writes at verbose
 * level.
 */
package unnamed

import android.util.Log

/**
 * Writes to android.util.Log under one tag.
 */
class Logger private constructor(private val tag: String) {

    fun debug(message: () -> String) {
        Log.d(tag, message())
    }

    fun log(message: () -> String) {
        Log.v(tag, message())
    }

    fun error(t: Throwable, message: () -> String) {
        Log.e(tag, message(), t)
    }

    companion object {
        fun forTag(tag: String): Logger = Logger(tag)
    }
}
