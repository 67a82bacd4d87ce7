/*
 * Downloads an APK in a foreground service, then either opens the system installer or passes the
 * file URI back to the page's JavaScript. Callers use start() or a PendingIntent from
 * createPendingIntent(). onCreate puts the service in the foreground right away. onStartCommand
 * reads the URL, title and install flag from the extras and launches downloadAndInstall as a
 * coroutine; when that coroutine completes, the service stops itself. Progress, success, failure
 * and cancellation are posted through Events as alert or onApkDownloaded scripts, and the
 * notification is updated to match. The job and the OkHttp call are held in fields so that
 * releaseResources can cancel both.
 */
package ru.weltarel.wolfy.tv.androidstb.util.updater

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.os.IBinder
import android.os.PowerManager

import androidx.core.content.ContextCompat

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import okhttp3.Call
import okhttp3.internal.http2.ErrorCode
import okhttp3.internal.http2.StreamResetException

import ru.weltarel.wolfy.tv.androidstb.R
import ru.weltarel.wolfy.tv.androidstb.util.events.RequestExecuteJavascriptEvent

import unnamed.ContextUtils
import unnamed.CoroutineLauncher
import unnamed.DebugLog
import unnamed.DownloadCalls
import unnamed.Events
import unnamed.FileUris
import unnamed.HttpRequests
import unnamed.Network
import unnamed.ProgressListener
import unnamed.SourceFiles
import unnamed.encodeJs

class AppUpdateService : Service() {

    private lateinit var wakeLock: PowerManager.WakeLock
    private var network: Network? = null
    private lateinit var notifier: UpdateNotifier
    /**
     * Set as soon as the call is built, so releaseResources can cancel a transfer in flight. That
     * cancellation then lands in the catch block of downloadAndInstall.
     */
    private var downloadCall: Call? = null
    private var downloadJob: Job? = null

    companion object {

        private fun isRunning(context: Context) = ContextUtils.isServiceRunning(context, AppUpdateService::class.java)

        private const val DOWNLOAD_URL = "im.micro.dimm.tv.stb.cosmostv.UpdaterService.DOWNLOAD_URL"
        private const val DOWNLOAD_TITLE = "im.micro.dimm.tv.stb.cosmostv.UpdaterService.DOWNLOAD_TITLE"
        private const val DOWNLOAD_INSTALL_WHEN_DOWNLOADED
                = "im.micro.dimm.tv.stb.cosmostv.UpdaterService.DOWNLOAD_INSTALL_WHEN_DOWNLOADED"

        /**
         * Request code 0 with FLAG_UPDATE_CURRENT means every call returns the same PendingIntent
         * with its URL extra replaced. Only the URL is set, so onStartCommand uses the app name as
         * the title and installs when the download is done.
         */
        fun createPendingIntent(context: Context, url: String) : PendingIntent {
            val intent = Intent(context, AppUpdateService::class.java)
            intent.putExtra(DOWNLOAD_URL, url)
            return PendingIntent.getService(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        fun start(context: Context, url: String, installWhenDone : Boolean,
                  title : String? = context.getString(R.string.app_name)) {
            // A request made while the service is already running is dropped, not queued.
            if (isRunning(context)) {
                return
            }
            val intent = Intent(context, AppUpdateService::class.java)
            intent.putExtra(DOWNLOAD_TITLE, title)
            intent.putExtra(DOWNLOAD_URL, url)
            intent.putExtra(DOWNLOAD_INSTALL_WHEN_DOWNLOADED, installWhenDone)
            ContextCompat.startForegroundService(context, intent)
        }
    }

    override fun onBind(intent: Intent): IBinder? = null

    override fun onCreate() {
        notifier = UpdateNotifier(this)
        wakeLock = ContextUtils.newWakeLock(this, this::class.java.name)
        // Called at once because start() uses startForegroundService, which requires the service
        // to enter the foreground shortly after it starts.
        startForeground(UpdateNotifier.DOWNLOAD_ID, notifier.notificationBuilder().build())
    }

    override fun onDestroy() {
        releaseResources()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent == null) {
            return START_NOT_STICKY
        }
        // Without a URL there is nothing to download, so the command is ignored.
        val url = intent.getStringExtra(DOWNLOAD_URL) ?: return START_NOT_STICKY
        val title = intent.getStringExtra(DOWNLOAD_TITLE) ?: getString(R.string.app_name)
        // Defaults to true when the extra is absent, as it is for intents from
        // createPendingIntent.
        val installWhenDone = intent.getBooleanExtra(DOWNLOAD_INSTALL_WHEN_DOWNLOADED, true)
        Events.post(RequestExecuteJavascriptEvent("alert('APK download prepare, url ${url.encodeJs()}')"))
        downloadJob = CoroutineLauncher.launch {
            downloadAndInstall(title, url, installWhenDone)
        }
        downloadJob?.invokeOnCompletion {
            // stopSelf(startId) stops the service only if no later start command has arrived since
            // this one.
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    override fun stopService(intent: Intent?): Boolean {
        releaseResources()
        return super.stopService(intent)
    }

    private fun releaseResources() {
        downloadJob?.cancel()
        downloadCall?.cancel()
        // Releasing a wake lock that is not held throws, hence the check.
        if (wakeLock.isHeld) {
            wakeLock.release()
        }
    }

    private suspend fun downloadAndInstall(title : String, url: String, installWhenDone: Boolean) {
        // A notification failure is only logged, so it cannot prevent the download.
        try {
            notifier.showDownloading(title)
        }
        catch (ex : Exception){
            ex.printStackTrace()
        }

        Events.post(RequestExecuteJavascriptEvent("alert('APK download started, url ${url.encodeJs()}')"))
        val listener = DownloadProgressListener()
        try {
            // The client is created on first use and reused by later downloads in the same service
            // instance.
            if (network == null) {
                network = Network(this)
            }
            val request = HttpRequests.create(url)
            val call = DownloadCalls.newCall(network!!.client, request, listener)
            downloadCall = call

            // Cancelling downloadCall while this is waiting makes it throw, which reaches the
            // catch block below.
            val response = DownloadCalls.await(call)

            // Both locations use the fixed name update.apk, so each download overwrites the
            // previous file.
            val apk = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                File(externalCacheDir, "update.apk")
            } else {
                File(Environment.getExternalStorageDirectory(), "update.apk")
            }

            if (response.isSuccessful) {
                response.body?.source()?.let { body ->
                    SourceFiles.saveToFile(body, apk)
                }
            }
            else {
                // Closing and throwing sends an HTTP error through the same reporting path as
                // network errors.
                response.close()
                throw Exception("Unsuccessful response. Code:${response.code} URL: $url")
            }

            val uri = FileUris.fromFile(apk, this)
            Events.post(RequestExecuteJavascriptEvent("alert('APK download success')"))

            if (installWhenDone) {
                Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    // NEW_TASK is required to start an activity from a service context. The read
                    // grant lets the installer open the URI.
                    flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
                }.let { intent ->
                    applicationContext.startActivity(intent)
                }
            }
            else {
                Events.post(RequestExecuteJavascriptEvent("onApkDownloaded('$uri')"))
            }

        } catch (error: Exception) {
            DebugLog.logException(error)

            // Sent on every failure or cancellation, before the two cases are told apart.
            Events.post(RequestExecuteJavascriptEvent("onApkDownloaded('-1')"))

            // A cancelled job or a cancelled HTTP/2 stream counts as a cancellation, anything else as a failure
            if (!(error is CancellationException || (error is StreamResetException && error.errorCode == ErrorCode.CANCEL))) {
                Events.post(RequestExecuteJavascriptEvent("alert('APK download failed.')"))
                Events.post(RequestExecuteJavascriptEvent("alert('APK download error: ${error.message?.encodeJs()}')"))
                notifier.showFailed(url)
            } else {
                Events.post(RequestExecuteJavascriptEvent("alert('APK download cancelled.')"))
                notifier.showCancelled()
            }
        }
    }

    private class DownloadProgressListener : ProgressListener {

        private var percent = 0
        private var lastUpdateTime = 0L

        override fun onProgress(bytesRead: Long, contentLength: Long, done: Boolean) {
            // Example: 512 of 2048 bytes gives 25. An unknown length of -1 gives a negative value,
            // so no alert is posted.
            val newPercent = ((bytesRead.toFloat() / contentLength) * 100).toInt()
            val now = System.currentTimeMillis()
            // An alert is posted only when the percent rises and more than 1000 ms have passed
            // since the last post.
            if (newPercent > percent && (now - 1000) > lastUpdateTime) {
                percent = newPercent
                lastUpdateTime = now
                Events.post(RequestExecuteJavascriptEvent("alert('APK downloading $newPercent%')"))
            }
        }
    }
}
