/*
 * Runs AppUpdateService against an in-process HTTP server that serves a 100-byte file in timed
 * parts. The tests read the portal scripts, the stored file, the started activities and the result
 * notification. Each test starts the service through the start helper, then pumps the main looper
 * until the service stops itself. Cancelling is tested by destroying the service while a handler
 * blocks on the shared latch.
 */
package ru.weltarel.wolfy.tv.androidstb.util.updater

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.core.content.FileProvider
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import ru.weltarel.wolfy.tv.androidstb.util.events.RequestExecuteJavascriptEvent

@RunWith(RobolectricTestRunner::class)
class AppUpdateServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val js = CopyOnWriteArrayList<String>()
    /**
     * Released in tearDown, so handlers still blocked on it return and the server can stop.
     */
    private val hold = CountDownLatch(1)
    /**
     * Port 0 binds any free port; base reads the bound port each time it is used.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val base get() = "http://127.0.0.1:${server.address.port}"
    private val url get() = "$base/a.apk"
    /**
     * Bytes 0 to 99, so every part differs and the stored file can be compared byte for byte.
     */
    private val apk = ByteArray(100) { it.toByte() }
    private val uri = "content://ru.weltarel.wolfy.tv.androidstb.fileprovider/updates/update.apk"

    @Subscribe fun onJs(e: RequestExecuteJavascriptEvent) { js += e.js }

    @Before fun setUp() {
        EventBus.getDefault().register(this)
        // FileProvider keeps the paths of the first test's cache directory
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // A cached pool keeps a handler that is sleeping or blocked on hold from stalling other
        // requests.
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    @After fun tearDown() {
        EventBus.getDefault().unregister(this)
        hold.countDown()
        server.stop(0)
    }

    /** Serves the apk in parts, each after its pause; null holds the rest back. */
    private fun serve(vararg pauses: Long?) = server.createContext("/a.apk") { x ->
        val part = apk.size / pauses.size
        // The full length is declared first, so a part held back leaves the client mid-body; for
        // example four pauses give 25-byte parts, and one pause sends all 100 bytes at once.
        x.sendResponseHeaders(200, apk.size.toLong())
        pauses.forEachIndexed { i, pause ->
            if (pause == null) hold.await() else Thread.sleep(pause)
            x.responseBody.write(apk, i * part, part); x.responseBody.flush()
        }
        x.close()
    }

    /**
     * Builds the service with the intent and delivers one start command with start id 1.
     */
    private fun run(intent: Intent) = Robolectric.buildService(AppUpdateService::class.java, intent).create().startCommand(0, 1)

    /**
     * AppUpdateService.start only asks for the service to start; the intent it sends is taken from
     * the shadow and run here.
     */
    private fun start(url: String, install: Boolean = true) =
        AppUpdateService.start(app, url, install, "Update").let { run(shadowOf(app).nextStartedService) }

    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what()) {
            assertTrue("timed out, alerts: $js", System.currentTimeMillis() < end)
            // Idles the main looper so work posted to it runs between checks; a timeout fails with
            // the scripts seen so far.
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
    }

    private fun finish(service: ServiceController<AppUpdateService>) = waitFor { shadowOf(service.get()).isStoppedBySelf }

    /**
     * The result notification is read back under id 2.
     */
    private fun result() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(2)

    @Test fun downloadsAndStartsInstallerAlertingProgressOnceASecond() {
        // Parts arrive at about 0, 0.3, 0.6 and 1.6 s; with progress alerted at most once a
        // second, only 25% and then 100% appear.
        serve(0, 300, 300, 1000)
        finish(start(url))
        assertEquals(listOf("alert('APK download prepare, url $url')", "alert('APK download started, url $url')",
            "alert('APK downloading 25%')", "alert('APK downloading 100%')", "alert('APK download success')"), js)
        assertTrue(File(app.externalCacheDir, "update.apk").readBytes().contentEquals(apk))
        val view = shadowOf(app).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, uri, "application/vnd.android.package-archive"),
            listOf(view.action, view.data.toString(), view.type))
    }

    @Test fun downloadOnlyHandsUriToPortal() {
        serve(0)
        finish(start(url, install = false))
        assertEquals("onApkDownloaded('$uri')", js.last())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test fun failureIsAlertedAndNotifiedWithRetry() {
        server.createContext("/gone") { it.sendResponseHeaders(404, -1); it.close() }
        server.createContext("/cut") { it.sendResponseHeaders(200, 100); it.responseBody.write(apk, 0, 50); it.close() }
        // The three failures are a 404, a body that stops at 50 of the 100 declared bytes, and a
        // refused connection on port 1.
        for ((url, error) in listOf("$base/gone" to "Unsuccessful response. Code:404 URL: $base/gone",
                "$base/cut" to "unexpected end of stream", "http://127.0.0.1:1/a.apk" to "Failed to connect to /127.0.0.1:1")) {
            js.clear()
            finish(start(url))
            assertEquals(listOf("onApkDownloaded('-1')", "alert('APK download failed.')", "alert('APK download error: $error')"), js.takeLast(3))
            // Sending the notification's content intent starts the service again, and the rerun
            // announces the same address.
            result().contentIntent.send()
            js.clear()
            finish(run(shadowOf(app).nextStartedService))
            assertEquals("alert('APK download prepare, url $url')", js[0])
        }
    }

    @Test fun stoppingTheServiceWhileAskingOrReadingCancels() {
        val asked = CountDownLatch(1)
        server.createContext("/slow") { asked.countDown(); hold.await() }
        // The second half of a.apk is held back on the latch, so its download stops at 50%.
        serve(0, null)
        // The first case is destroyed while waiting for response headers, the second while reading
        // the body.
        for ((url, reached) in listOf("$base/slow" to { asked.count == 0L }, url to { "alert('APK downloading 50%')" in js })) {
            js.clear()
            // Clearing notifications makes sure the text checked below comes from this round.
            app.getSystemService(NotificationManager::class.java)!!.cancelAll()
            val service = start(url)
            waitFor(reached)
            service.destroy()
            // the alert comes before the notification
            waitFor { result()?.let { shadowOf(it).contentText } == "Update download cancelled" }
            assertEquals(listOf("onApkDownloaded('-1')", "alert('APK download cancelled.')"), js.takeLast(2))
        }
    }

    @Test fun intentWithoutUrlDoesNothing() {
        run(Intent(app, AppUpdateService::class.java))
        // The pause gives background work time to post anything before the check that nothing
        // came.
        Thread.sleep(300)
        assertEquals(listOf<String>(), js)
    }
}
