/*
 * Stand-in for androidx NotificationCompat.Builder under its minified member name `b()` (build).
 */
package unnamed

import android.app.Notification
import android.content.Context
import androidx.core.app.NotificationCompat

class NotificationBuilder(context: Context, channelId: String) : NotificationCompat.Builder(context, channelId) {
    fun b(): Notification = build()
}
