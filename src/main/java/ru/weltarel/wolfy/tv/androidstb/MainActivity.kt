/*
 * Builds the screen around a JavaScript-enabled portal WebView and one video player, then loads
 * the portal url from AppSettings. Player states, errors and audio and subtitle track lists go to
 * the page as script calls. Each call is posted as a RequestExecuteJavascriptEvent on the default
 * EventBus, and this activity's own subscriber runs it. The other subscribers turn app events into
 * player, speech, permission and TV channel actions. Feed and Watch Next syncs run once on an IO
 * coroutine in a scope that onDestroy cancels.
 */
package ru.weltarel.wolfy.tv.androidstb

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.tv.TvContract
import android.os.Build
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.SurfaceView
import android.view.View
import android.webkit.WebView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.exoplayer2.ui.SubtitleView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import ru.weltarel.wolfy.tv.androidstb.util.events.ExtraChannelCreatedEvent
import ru.weltarel.wolfy.tv.androidstb.util.events.RequestExecuteJavascriptEvent
import ru.weltarel.wolfy.tv.androidstb.util.events.RequestPermissionLaunchEvent
import ru.weltarel.wolfy.tv.androidstb.util.events.SendErrorMessageToServer
import ru.weltarel.wolfy.tv.androidstb.util.events.SetVideoPathEvent
import ru.weltarel.wolfy.tv.androidstb.util.events.StartSpeechRecognition
import ru.weltarel.wolfy.tv.appcore.video.listener.AudioTrackInfoListener
import ru.weltarel.wolfy.tv.appcore.video.listener.SubtitleTrackListener
import unnamed.AppSettings
import unnamed.DebugLog
import unnamed.Events
import unnamed.PermissionCallback
import unnamed.PreviewChannelSync
import unnamed.VideoPlayer
import unnamed.VideoPlayer2
import unnamed.VlcVideoPlayer
import unnamed.WatchNextSync
import unnamed.encodeJs

/**
 * Hosts the portal WebView over the video surfaces. Player states, errors and track lists go to the
 * portal as JavaScript; events posted by the app's parts are handled here.
 */
class MainActivity : Activity() {

    private lateinit var portal: WebView
    /**
     * Set once in onCreate by createPlayer; onDestroy releases it, and only this class can replace
     * it.
     */
    lateinit var player: VideoPlayer2
        private set
    /**
     * The SupervisorJob keeps one failed child from cancelling the others; the scope lives until
     * onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Holds at most one pending permission answer: a second request before the result replaces it,
     * and the result clears it.
     */
    private var permissionCallback: PermissionCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        portal = findViewById(R.id.portal)!!
        portal.settings.javaScriptEnabled = true

        val settings = AppSettings(this)
        player = createPlayer(settings)
        // A null message becomes an empty string; encodeJs keeps quotes from ending the literal,
        // e.g. "it's" gives onPlayerError('it\'s').
        player.setProgressListener { message -> runJs("onPlayerError('${message.orEmpty().encodeJs()}')") }
        player.setOnAudioTrackInfoListener(object : AudioTrackInfoListener {
            override fun onAudioTracks(names: List<String>, ids: List<Int>, current: Int) {
                // List<Int>.toString() already reads as a JS array, e.g. names En, Ru, ids 3, 4
                // and current 3 give onAudioTracks(['En','Ru'], [3, 4], 3).
                runJs("onAudioTracks(${names.toJsArray()}, $ids, $current)")
            }
        })
        player.setOnSubtitleTrackListener(object : SubtitleTrackListener {
            override fun onSubtitleTracks(names: List<String>?, ids: List<Int>?, current: Int) {
                // Null lists become "[]", so the page always receives two arrays.
                runJs("onSubtitleTracks(${names?.toJsArray() ?: "[]"}, ${ids ?: "[]"}, $current)")
            }
        })

        EventBus.getDefault().register(this)
        settings.portalUrl?.let { portal.loadUrl(it) }

        // WatchNextSync runs only after PreviewChannelSync returns; an exception from either is
        // logged and ends the coroutine without crashing.
        scope.launch(Dispatchers.IO) {
            try {
                PreviewChannelSync(this@MainActivity).syncFeeds()
                WatchNextSync(this@MainActivity).syncWatchNext()
            } catch (e: Exception) {
                DebugLog.logException(e)
            }
        }
    }

    /**
     * Unregistering first stops further events from being delivered here, cancelling the scope
     * stops the sync, and then the player is released.
     */
    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        scope.cancel()
        player.release()
        super.onDestroy()
    }

    /**
     * Both players share one state listener. The VLC player also gets the subtitle surface and the
     * display size. The other player gets the SubtitleView, the buffer size and a shutter
     * callback, and its errors reach the page as onPlayerError with an empty message.
     */
    private fun createPlayer(settings: AppSettings): VideoPlayer2 {
        val videoSurface = findViewById<SurfaceView>(R.id.video_surface)!!
        val stateListener = object : VideoPlayer2.StateListener {
            override fun onStateChanged(state: Int) {
                runJs("onPlayerStateChanged($state)")
            }
        }
        return if (settings.useVlc) {
            VlcVideoPlayer(videoSurface, findViewById<SurfaceView>(R.id.subtitle_surface)!!, stateListener).apply {
                val metrics = resources.displayMetrics
                setSurfaceSize(metrics.widthPixels, metrics.heightPixels)
            }
        } else {
            val shutter = findViewById<View>(R.id.shutter)!!
            VideoPlayer(
                videoSurface,
                findViewById<SubtitleView>(R.id.subtitle_view)!!,
                stateListener,
                BUFFER_SIZE_MS,
                false
            ) { show -> runOnUiThread { shutter.visibility = if (show) View.VISIBLE else View.GONE } }
                .apply { setOnErrorListener { runJs("onPlayerError('')") } }
        }
    }

    // All scripts reach the portal through one event, run on the UI thread by its handler.
    private fun runJs(script: String) = Events.post(RequestExecuteJavascriptEvent(script))

    /**
     * Each name is escaped and single-quoted, e.g. a'b and c give ['a\'b','c'].
     */
    private fun List<String>.toJsArray() = joinToString(",", "[", "]") { "'${it.encodeJs()}'" }

    /**
     * WebView calls must run on the UI thread, so the handler switches threads; the null callback
     * discards the script's result.
     */
    @Subscribe
    fun onExecuteJavascript(event: RequestExecuteJavascriptEvent) {
        runOnUiThread { portal.evaluateJavascript(event.js, null) }
    }

    @Subscribe
    fun onSetVideoPath(event: SetVideoPathEvent) {
        // An event without a uri is ignored.
        val uri = event.videoUri ?: return
        runOnUiThread { player.loadMedia(uri, event.drmConfig) }
    }

    @Subscribe
    fun onSendErrorMessage(event: SendErrorMessageToServer) {
        runJs("onErrorMessage('${event.errorMessage.encodeJs()}', '${event.errorDescription.encodeJs()}')")
    }

    @Subscribe
    fun onStartSpeechRecognition(event: StartSpeechRecognition) {
        runOnUiThread { startActivityForResult(event.intent, REQUEST_SPEECH) }
    }

    @Subscribe
    fun onRequestPermission(event: RequestPermissionLaunchEvent) {
        runOnUiThread {
            // An already granted permission answers true at once, with no system dialog and no
            // stored callback.
            if (ContextCompat.checkSelfPermission(this, event.permissionString) == PackageManager.PERMISSION_GRANTED) {
                event.callback.onResult(true)
            } else {
                permissionCallback = event.callback
                ActivityCompat.requestPermissions(this, arrayOf(event.permissionString), REQUEST_PERMISSION)
            }
        }
    }

    @Subscribe
    fun onExtraChannelCreated(event: ExtraChannelCreatedEvent) {
        // The browsable request exists only from API 26, so on older systems the event does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val intent = Intent(TvContract.ACTION_REQUEST_CHANNEL_BROWSABLE)
                .putExtra(TvContract.EXTRA_CHANNEL_ID, event.channelId)
            runOnUiThread { startActivityForResult(intent, REQUEST_BROWSABLE) }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_PERMISSION) {
            // Empty grantResults, for example after an interrupted request, give firstOrNull()
            // null, which answers false.
            permissionCallback?.onResult(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
            permissionCallback = null
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_SPEECH && resultCode == RESULT_OK) {
            // Only the first recognition result is sent; a cancelled request or an empty list
            // sends nothing.
            data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()?.let { text ->
                runJs("onSpeechRecognized('${text.encodeJs()}')")
            }
        }
    }

    companion object {
        /**
         * Passed to VideoPlayer as its buffer size; the request codes tell the results apart in
         * onActivityResult and onRequestPermissionsResult.
         */
        private const val BUFFER_SIZE_MS = 30000
        private const val REQUEST_SPEECH = 1
        private const val REQUEST_PERMISSION = 2
        private const val REQUEST_BROWSABLE = 3
    }
}
