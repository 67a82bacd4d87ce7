/*
 * Robolectric tests for the pay library and CachedBinderSession against a PayService set up before
 * each test, where only payIntent's component receives the service binder. Calls that suspend go
 * through io, which runs them on Dispatchers.IO while this thread pumps the main looper so bind
 * callbacks arrive. The tests cover per-invoice answers from launchPayDialog,
 * NotConnectedException when binding fails, hold counting with a delayed drop of the binder, and
 * calls that never get a connection.
 */
package unnamed

import android.content.ComponentName
import android.content.Intent
import android.os.Looper.getMainLooper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.weltarel.wolfy.tv.appcore.model.App
import standin.IPayService
import standin.PayService
import unnamed.BinderConnection.NotConnectedException

@RunWith(RobolectricTestRunner::class)
class PayLibTest {
    private val app = RuntimeEnvironment.getApplication()
    private val payIntent = Intent().setComponent(PayLibHelper.PAY_SERVICE)
    /**
     * The assertSame checks below rely on Stub.asInterface returning the same in-process object
     * for this binder each time.
     */
    private lateinit var service: IPayService

    @Before
    fun setUp() {
        val binder = Robolectric.setupService(PayService::class.java).onBind(Intent())
        service = IPayService.Stub.asInterface(binder)
        // Only the pay service's intent gets a binder; any other bind connects to nothing.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(payIntent, PayLibHelper.PAY_SERVICE, binder)
    }

    // Runs block off the main thread while the main looper delivers the service connection.
    private fun <T> io(block: suspend () -> T): T {
        // The loop polls instead of blocking because the service connection is delivered on the
        // main looper, which this thread must idle; after 10 s check throws IllegalStateException,
        // and await rethrows whatever block threw.
        val result = CoroutineScope(Dispatchers.IO).async { block() }
        val deadline = System.currentTimeMillis() + 10_000
        while (!result.isCompleted) {
            check(System.currentTimeMillis() < deadline) { "call hangs" }
            shadowOf(getMainLooper()).idle()
            Thread.sleep(10)
        }
        return runBlocking { result.await() }
    }

    private fun payLib() = (app as App).payLib

    /**
     * The 1500 ms sleeps that expect the binder dropped outlast the 1000 ms given to the session;
     * the 500 ms given to the connection ends the wait for a binder that never comes.
     */
    private fun session(intent: Intent = payIntent) =
        CachedBinderSession(BinderConnection(app, intent, IPayService.Stub::asInterface, 500), Logger.forTag("test"), 1000)

    @Test
    fun launchPayDialogAnswersEachInvoiceWithItsStatus() {
        val payLib = payLib()
        // A status for an unrelated invoice exists beforehand, so each launch must answer with its
        // own invoice rather than the last status seen.
        service.launchPayDialog("other")
        assertEquals(PayStatus("inv-1", false), io { payLib.launchPayDialog("inv-1") }.getOrThrow())
        assertEquals(PayStatus("inv-2", false), io { payLib.launchPayDialog("inv-2") }.getOrThrow())
        // Sharing stops 3 s after the last collector; the next launch binds and listens again.
        Thread.sleep(3500)
        assertEquals(PayStatus("inv-3", false), io { payLib.launchPayDialog("inv-3") }.getOrThrow())
    }

    @Test
    fun launchPayDialogFailsWhenBindingFails() {
        shadowOf(app).declareComponentUnbindable(PayLibHelper.PAY_SERVICE)
        assertTrue(io { payLib().launchPayDialog("inv-1") }.exceptionOrNull() is NotConnectedException)
    }

    @Test
    fun sessionKeepsBinderWhileHeldAndDropsItAfterTimeout() {
        val session = session()
        // Two holds are taken, so the first release below still leaves one and the binder survives
        // the wait.
        assertTrue(session.onServiceConnected())
        assertTrue(session.onServiceConnected())
        assertSame(service, io { session.callWithBinder { it } })
        assertSame(service, io { session.callBinderOnce { it } }.getOrThrow())
        assertSame(service, session.invokeMethod { it })

        session.onServiceDisconnected()
        Thread.sleep(1500)
        assertTrue(session.isConnected)

        // A hold while the timer runs keeps the binder.
        session.onServiceDisconnected()
        Thread.sleep(200)
        session.onServiceConnected()
        Thread.sleep(1500)
        assertTrue(session.isConnected)

        // The last hold goes and 1500 ms exceeds the 1000 ms delay, so the binder and the state
        // flow's value are gone.
        session.onServiceDisconnected()
        Thread.sleep(1500)
        assertFalse(session.isConnected)
        assertNull(session.getStateFlow().value)
        // The next hold binds again.
        assertSame(service, io { session.callWithBinder { it } })
        // The rebinding call leaves no hold behind, so one more release is an error.
        assertThrows(IllegalStateException::class.java) { session.onServiceDisconnected() }
    }

    @Test
    fun callsWithoutConnectionFail() {
        shadowOf(app).declareComponentUnbindable(PayLibHelper.PAY_SERVICE)
        val unbound = session()
        // With binding refused, callBinderOnce yields a failed Result while callWithBinder yields
        // null.
        assertTrue(io { unbound.callBinderOnce { it } }.exceptionOrNull() is NotConnectedException)
        assertNull(io { unbound.callWithBinder { it } })
        // The failed calls hold nothing.
        assertThrows(IllegalStateException::class.java) { unbound.onServiceDisconnected() }

        // Bound, but no binder ever comes: the wait ends after the connect timeout.
        val empty = session(Intent().setComponent(ComponentName("standin", "standin.Missing")))
        assertTrue(io { empty.callBinderOnce { it } }.exceptionOrNull() is NotConnectedException)
        assertThrows(NotConnectedException::class.java) { empty.invokeMethod { it } }
    }
}
