/*
 * Boots the whole app once and prints each stage instead of asserting. It serves feeds from a
 * local port, points the stored settings at it, and builds MainActivity. It polls the TV provider
 * until the background syncs have written Watch Next, then plays a described video and opens a pay
 * dialog off the main thread while pumping the main looper. The provider, the pay binder and the
 * settings are all in place before the activity is built.
 */
package ru.weltarel.wolfy.tv.androidstb

import android.content.Context
import android.content.Intent
import android.media.tv.TvContract
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.weltarel.wolfy.tv.androidstb.util.events.RequestExecuteJavascriptEvent
import ru.weltarel.wolfy.tv.androidstb.util.events.SetVideoPathEvent
import ru.weltarel.wolfy.tv.appcore.model.App
import standin.FeedServer
import standin.MediaDescription
import standin.MediaDescriptions
import standin.MediaTrack
import standin.PayService
import standin.TvProviderStandIn
import unnamed.AppSettings
import unnamed.Events
import unnamed.PayLibHelper

/**
 * Starts the app under Robolectric, the Android host here, with the stand-ins from stubs/ (feed
 * server on 127.0.0.1, TV provider, pay service), and prints what it did. A launcher, not a test:
 * run it with `mvn -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {

    /**
     * Registered on the default bus below, so every script the app sends to the portal is printed.
     */
    @Subscribe
    fun onScript(event: RequestExecuteJavascriptEvent) = println("portal script: ${event.js}")

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication() as App
        val server = FeedServer(File("stubs/standin/feeds.json"))
        // The port it reports is written into both the portal and the API address below.
        val port = server.start(0)
        Robolectric.setupContentProvider(TvProviderStandIn::class.java, TvContract.AUTHORITY)
        val payBinder = Robolectric.setupService(PayService::class.java).onBind(Intent())
        // Binding to PayLibHelper.PAY_SERVICE now yields the binder of the PayService built just
        // above.
        shadowOf(app).setComponentNameAndServiceForBindService(PayLibHelper.PAY_SERVICE, payBinder)
        // commit writes synchronously, so the activity built next already reads these values; the
        // API address ends in "/" as RetrofitProvider requires, and -DuseVlc=true switches the
        // player.
        app.getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(AppSettings.KEY_PORTAL_URL, "http://127.0.0.1:$port/portal")
            .putString(AppSettings.KEY_API_URL, "http://127.0.0.1:$port/")
            .putInt(AppSettings.KEY_CLIENT_ID, 1)
            .putString(AppSettings.KEY_API_KEY, "key")
            .putString(AppSettings.KEY_AUTH_KEY, "auth")
            .putBoolean(AppSettings.KEY_USE_VLC, System.getProperty("useVlc") == "true")
            .commit()
        EventBus.getDefault().register(this)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("player: ${activity.player.javaClass.simpleName}")
        println("portal loaded: ${shadowOf(activity.findViewById<WebView>(R.id.portal)).lastLoadedUrl}")

        // The syncs run on a background dispatcher: wait until Watch Next is written.
        val deadline = System.currentTimeMillis() + 20_000
        // Polls every 100 ms for up to 20 s; on timeout the run goes on and prints whatever rows
        // exist.
        while (rows(app, TvContract.WatchNextPrograms.CONTENT_URI, "title").isEmpty() &&
            System.currentTimeMillis() < deadline) {
            Thread.sleep(100)
        }
        println("feed server requests: ${server.requests}")
        rows(app, TvContract.Channels.CONTENT_URI, "_id", "display_name", "browsable").forEach { println("channel: $it") }
        rows(app, TvContract.PreviewPrograms.CONTENT_URI, "channel_id", "title", "intent_uri").forEach { println("preview program: $it") }
        rows(app, TvContract.WatchNextPrograms.CONTENT_URI, "title", "last_engagement_time_utc_millis").forEach { println("watch next: $it") }

        val video = "http://127.0.0.1:$port/video.m3u8"
        MediaDescriptions.put(video, MediaDescription(60_000, 1920, 1080, audioTracks = listOf(MediaTrack("English", "en"))))
        Events.post(SetVideoPathEvent(video))
        // Ten idles of 200 ms give the path event and the player two seconds of main-looper time.
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)) }
        println("player playing: ${activity.player.isPlaying()}")

        // The dialog call runs on the IO dispatcher while this thread keeps idling the main looper
        // below; the wait ends at the latest 20 s after the sync deadline.
        val pay = CoroutineScope(Dispatchers.IO).async { app.payLib.launchPayDialog("invoice-1") }
        while (!pay.isCompleted && System.currentTimeMillis() < deadline + 20_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        // getCompleted is only called once the Deferred is complete, and it needs the opt-in
        // declared on launch.
        println("pay dialog: ${if (pay.isCompleted) pay.getCompleted() else "no answer"}")

        EventBus.getDefault().unregister(this)
        server.stop()
    }

    /**
     * Returns each row as its columns read as strings; the sequence ends at the first null, which
     * comes once the cursor runs out.
     */
    private fun rows(context: Context, uri: Uri, vararg columns: String) =
        context.contentResolver.query(uri, columns, null, null, null)!!.use { c ->
            generateSequence { if (c.moveToNext()) columns.indices.map { c.getString(it) } else null }.toList()
        }
}
