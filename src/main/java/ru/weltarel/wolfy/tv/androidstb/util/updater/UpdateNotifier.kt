/*
 * Posts the update download's notifications on one low-importance channel. On Android 8 and later
 * the channel is created before any notify. The running download and its outcome use separate ids,
 * so a failure or cancel notice adds a second notification and does not replace the download one.
 * notificationBuilder() gives the indeterminate, ongoing download notice, and showDownloading()
 * reposts it with a new title. The failure notice restarts the download of the same url through
 * AppUpdateService when selected.
 */
package ru.weltarel.wolfy.tv.androidstb.util.updater

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat

import ru.weltarel.wolfy.tv.androidstb.R

/**
 * The update download's notifications: the running download (the service's foreground notification)
 * and its end, failed or cancelled, which stays after the service stops.
 */
class UpdateNotifier(private val context: Context) {

    companion object {
        private const val CHANNEL_ID = "app_update"
        /**
         * Posting again under either id replaces the notification already shown under it.
         */
        const val DOWNLOAD_ID = 1
        const val RESULT_ID = 2
    }

    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    init {
        // Creating a channel whose id already exists is allowed, so a new UpdateNotifier on each
        // start does not fail.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "App update", NotificationManager.IMPORTANCE_LOW)
            )
        }
    }

    /**
     * setProgress(0, 0, true) shows an indeterminate bar, and setOngoing keeps the user from
     * swiping the notice away.
     */
    fun notificationBuilder() = NotificationCompat.Builder(context, CHANNEL_ID).apply {
        setSmallIcon(android.R.drawable.stat_sys_download)
        setContentTitle(context.getString(R.string.app_name))
        setContentText("Downloading update")
        setProgress(0, 0, true)
        setOngoing(true)
    }

    fun showDownloading(title: String) {
        manager.notify(DOWNLOAD_ID, notificationBuilder().setContentTitle(title).build())
    }

    /**
     * setAutoCancel removes the notice when it is selected.
     */
    fun showFailed(url: String) {
        manager.notify(RESULT_ID, NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText("Update download failed. Select to retry")
            .setContentIntent(AppUpdateService.createPendingIntent(context, url))
            .setAutoCancel(true)
            .build())
    }

    fun showCancelled() {
        manager.notify(RESULT_ID, NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText("Update download cancelled")
            .build())
    }
}
