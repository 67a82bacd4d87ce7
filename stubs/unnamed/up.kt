/*
 * Stand-in for the minified name `up`: androidx ContextCompat, `m` = startForegroundService.
 */
package unnamed

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

object up {
    fun m(context: Context, intent: Intent) = ContextCompat.startForegroundService(context, intent)
}
