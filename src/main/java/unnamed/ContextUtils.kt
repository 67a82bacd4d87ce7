package unnamed

import android.app.ActivityManager
import android.content.Context
import android.os.PowerManager

object ContextUtils {

    /** Whether a service of the given class is running in this app. */
    @Suppress("DEPRECATION")
    fun isServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return manager.getRunningServices(Int.MAX_VALUE).any { it.service.className == serviceClass.name }
    }

    /** A partial wake lock, held from its creation until the owner releases it. */
    fun newWakeLock(context: Context, tag: String): PowerManager.WakeLock {
        val manager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag).apply { acquire() }
    }
}
