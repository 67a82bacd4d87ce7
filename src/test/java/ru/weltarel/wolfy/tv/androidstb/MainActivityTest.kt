/*
 * Drives MainActivity under Robolectric against a local FeedServer and TvProviderStandIn. One test
 * checks the portal address, the default player and that the startup syncs fill channels and Watch
 * Next. The other posts app events one after another and checks the JavaScript the portal
 * receives, the activities the screen starts and the permission callback. Scripts are also
 * collected through the bus, so the WebView and the subscriber can both be checked.
 */
package ru.weltarel.wolfy.tv.androidstb

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.tv.TvContract
import android.os.Looper
import android.speech.RecognizerIntent
import android.webkit.WebView
import java.io.File
import java.time.Duration
import org.junit.After
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ru.weltarel.wolfy.tv.androidstb.util.events.ExtraChannelCreatedEvent
import ru.weltarel.wolfy.tv.androidstb.util.events.RequestExecuteJavascriptEvent
import ru.weltarel.wolfy.tv.androidstb.util.events.RequestPermissionLaunchEvent
import ru.weltarel.wolfy.tv.androidstb.util.events.SendErrorMessageToServer
import ru.weltarel.wolfy.tv.androidstb.util.events.SetVideoPathEvent
import ru.weltarel.wolfy.tv.androidstb.util.events.StartSpeechRecognition
import standin.FeedServer
import standin.MediaDescription
import standin.MediaDescriptions
import standin.TvProviderStandIn
import unnamed.AppSettings
import unnamed.Events
import unnamed.VideoPlayer
import unnamed.VlcVideoPlayer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = FeedServer(File("stubs/standin/feeds.json"))
    private val scripts = mutableListOf<String>()
    /**
     * Kept so tearDown can destroy the activity; null when a test never called start.
     */
    private var controller: ActivityController<MainActivity>? = null

    @Subscribe
    fun onScript(event: RequestExecuteJavascriptEvent) {
        scripts.add(event.js)
    }

    @After
    fun tearDown() {
        EventBus.getDefault().unregister(this)
        // The activity is destroyed before the server stops, and media descriptions are cleared so
        // none leaks into the next test.
        controller?.destroy()
        server.stop()
        MediaDescriptions.clear()
    }

    private fun start(useVlc: Boolean = false): MainActivity {
        // The server is started inside this chain, so its port is first known here and goes
        // straight into the API address.
        app.getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(AppSettings.KEY_PORTAL_URL, "http://127.0.0.1/portal")
            .putString(AppSettings.KEY_API_URL, "http://127.0.0.1:${server.start(0)}/")
            .putInt(AppSettings.KEY_CLIENT_ID, 1)
            .putString(AppSettings.KEY_AUTH_KEY, "auth")
            .putBoolean(AppSettings.KEY_USE_VLC, useVlc)
            .commit()
        // The provider and the bus registration come before the activity is built, since building
        // with setup can already start syncs and post scripts.
        Robolectric.setupContentProvider(TvProviderStandIn::class.java, TvContract.AUTHORITY)
        EventBus.getDefault().register(this)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return controller!!.get()
    }

    /**
     * Five idles of 100 ms give posted events half a second of main-looper time.
     */
    private fun idle() = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

    private fun lastScript(activity: MainActivity) =
        shadowOf(activity.findViewById<WebView>(R.id.portal)).lastEvaluatedJavascript

    private fun count(uri: android.net.Uri) = app.contentResolver.query(uri, null, null, null, null)!!.use { it.count }

    @Test
    fun startsPortalPlayerAndSyncs() {
        val activity = start()
        assertEquals("http://127.0.0.1/portal", shadowOf(activity.findViewById<WebView>(R.id.portal)).lastLoadedUrl)
        assertTrue(activity.player is VideoPlayer)
        val deadline = System.currentTimeMillis() + 20_000
        // Waits up to 20 s for the background sync; the counts below then depend on
        // stubs/standin/feeds.json.
        while (count(TvContract.WatchNextPrograms.CONTENT_URI) == 0 && System.currentTimeMillis() < deadline) Thread.sleep(100)
        assertEquals(2, count(TvContract.Channels.CONTENT_URI))
        assertEquals(2, count(TvContract.WatchNextPrograms.CONTENT_URI))
    }

    @Test
    fun handlesEvents() {
        val activity = start(useVlc = true)
        assertTrue(activity.player is VlcVideoPlayer)
        val shadow = shadowOf(activity)

        // The script reaches both the WebView, as its last evaluated JavaScript, and the
        // subscriber's list.
        Events.post(RequestExecuteJavascriptEvent("portal.refresh()"))
        idle()
        assertEquals("portal.refresh()", lastScript(activity))

        Events.post(SetVideoPathEvent(null))
        idle()
        // A null path posts no script, so only the earlier one is in the list.
        assertEquals(listOf("portal.refresh()"), scripts)
        MediaDescriptions.put("http://127.0.0.1/a.ts", MediaDescription(60_000, 1280, 720))
        Events.post(SetVideoPathEvent("http://127.0.0.1/a.ts"))
        idle()
        assertTrue(activity.player.isPlaying())
        // With a description registered for the address, the player reports playing and the portal
        // receives state 4 as a script.
        assertTrue(scripts.contains("onPlayerStateChanged(4)"))

        Events.post(SendErrorMessageToServer("Decoder", "it's gone"))
        idle()
        // The single quote inside the message arrives escaped with a backslash, so the
        // single-quoted JavaScript argument stays whole.
        assertEquals("onErrorMessage('Decoder', 'it\\'s gone')", lastScript(activity))

        val speech = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        Events.post(StartSpeechRecognition(speech))
        idle()
        // The activity launched for speech is answered with RESULT_OK and one result, which the
        // portal then receives.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("news")))
        idle()
        assertEquals("onSpeechRecognized('news')", lastScript(activity))

        var granted: Boolean? = null
        Events.post(RequestPermissionLaunchEvent("android.permission.RECORD_AUDIO") { granted = it })
        idle()
        assertEquals("android.permission.RECORD_AUDIO", shadow.lastRequestedPermission.requestedPermissions[0])
        // The callback stays unset until the permission result arrives.
        assertNull(granted)
        // -1 is PackageManager.PERMISSION_DENIED, so the callback receives false.
        activity.onRequestPermissionsResult(shadow.lastRequestedPermission.requestCode,
            arrayOf("android.permission.RECORD_AUDIO"), intArrayOf(-1))
        assertEquals(false, granted)

        Events.post(ExtraChannelCreatedEvent(7))
        idle()
        val browsable = shadow.nextStartedActivityForResult.intent
        assertEquals(TvContract.ACTION_REQUEST_CHANNEL_BROWSABLE, browsable.action)
        // The channel id 7 arrives as a long extra; the default -1 would show it missing.
        assertEquals(7L, browsable.getLongExtra(TvContract.EXTRA_CHANNEL_ID, -1))
    }
}
