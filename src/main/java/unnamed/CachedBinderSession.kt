/*
 * Counts how many callers currently hold a binder connection and keeps the delegate's connection
 * open while any hold it. It disconnects only after `timeout` milliseconds pass with no holds.
 * Each call wrapper takes a hold through onServiceConnected, runs its block through the delegate,
 * and releases the hold in a finally block through onServiceDisconnected. Releasing the last hold
 * starts a coroutine timer that calls disconnectBinder, which checks the count again under the
 * instance lock. Connect and disconnect are synchronized, `connected` is volatile, and the timer
 * sits in an AtomicReference so that starting a new timer cancels the previous one.
 */
package unnamed

import android.os.IInterface
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class CachedBinderSession(
    private val delegate: BinderHelper,
    private val logger: Logger,
    private val timeout: Long,
) : CachedBinderHelper, BinderHelper {

    /**
     * Volatile so that isConnected, read outside the synchronized methods, sees the value last
     * written by connectBinder or disconnectBinder.
     */
    @Volatile
    private var connected = false

    /**
     * The SupervisorJob keeps one failing timer coroutine from cancelling the scope, so later
     * timers can still be launched.
     */
    private val scope = CoroutineScope(SupervisorJob())

    /**
     * Outstanding holds: raised by onServiceConnected and lowered by onServiceDisconnected, even
     * when connecting failed.
     */
    private val connectionCount = AtomicInteger()
    /**
     * The pending disconnect timer, or null when none is stored.
     */
    private val job = AtomicReference<Job>(null)

    val isConnected: Boolean get() = connected

    // Disconnects the binder once the timeout elapses without a new connection.
    private fun launchJob() {
        // Example: with timeout 5000, if the last hold is released at t=0, the binder disconnects
        // at t=5000 unless onServiceConnected cancels this job first.
        val job = scope.launch {
            delay(timeout)

            if (isActive) {
                disconnectBinder()
            }
        }

        // Storing the new job cancels any earlier timer, so only the newest countdown can fire.
        replaceJob(job)
    }

    private fun cancelJob() {
        replaceJob(null)
    }

    private fun replaceJob(job: Job?) {
        // getAndSet swaps the reference in one atomic step, so two concurrent callers never both
        // take the same old job.
        val oldJob = this.job.getAndSet(job)

        if (oldJob?.isActive == true) {
            oldJob.cancel()
        }
    }

    @Synchronized
    private fun connectBinder() {
        // Checked again under the lock, because onServiceConnected tests isConnected before it
        // takes the lock.
        if (!isConnected) {
            logger.log(BinderConnectLog)

            // A false result from the delegate leaves the session disconnected, so the next
            // onServiceConnected tries again.
            connected = delegate.onServiceConnected()

            logger.log { "binder.isConnected == $isConnected" }
        }
    }

    @Synchronized
    private fun disconnectBinder() {
        cancelJob()

        // If a caller took a hold during the delay, the count is above zero and the binder stays
        // connected.
        if (connectionCount.get() == 0) {
            logger.log(BinderDisconnectLog)

            delegate.onServiceDisconnected()
            connected = false

            logger.log { "binder.isConnected == $isConnected" }
        }
    }

    override fun onServiceConnected(): Boolean {
        // The hold is counted before connecting, so callers must call onServiceDisconnected
        // whatever this returns, as the wrappers below do.
        val connectionCount = connectionCount.incrementAndGet()

        logger.log(CachedConnectLog(connectionCount))

        // Cancels a pending disconnect so the already open binder is reused.
        cancelJob()

        if (!isConnected) connectBinder()

        return isConnected
    }

    override fun onServiceDisconnected() {
        val connectionCount = connectionCount.decrementAndGet()

        logger.log(CachedDisconnectLog(connectionCount))

        // More disconnects than connects throws IllegalStateException after the decrement has
        // already taken effect.
        check(connectionCount >= 0) { "service already disconnected, connection counter value < 0" }

        // A timer starts only when the count reaches zero; going from 2 to 1 starts none.
        if (connectionCount == 0) launchJob()
    }

    override fun invokeMethod(method: (IInterface) -> Any?): Any? {
        return delegate.invokeMethod(method)
    }

    override suspend fun callIfConnected(block: suspend (IInterface) -> Any?): Any? {
        // finally releases the hold even when connecting fails, the block throws or the coroutine
        // is cancelled.
        return try {
            if (!onServiceConnected()) return null
            delegate.callIfConnected(block)
        } finally {
            onServiceDisconnected()
        }
    }

    override suspend fun callWithBinder(block: (IInterface) -> Any?): Any? {
        // Wraps the non-suspending block so it can go through the suspend path of callIfConnected.
        return callIfConnected(BinderCallBlock(block))
    }

    override suspend fun callBinderOnce(block: (IInterface) -> Any?): Result<Any?> {
        return callWithRetry(BinderRequestBlock(block))
    }

    override suspend fun callWithRetry(block: suspend (IInterface) -> Any?): Result<Any?> {
        // The inner finally releases the hold. The outer catch turns every throwable into
        // Result.failure, including NotConnectedException and coroutine cancellation.
        return try {
            val result = try {
                if (!onServiceConnected()) throw BinderConnection.NotConnectedException()
                delegate.callWithRetry(block).getOrThrow()
            } finally {
                onServiceDisconnected()
            }

            Result.success(result)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    override fun getStateFlow(): StateFlow<*> {
        return delegate.getStateFlow()
    }

    /**
     * Captures the count at the moment of logging so the message shows that value.
     */
    private class CachedConnectLog(private val count: Int) : () -> String {

        override fun invoke(): String {
            return "cachedConnect(), connectionCount == $count"
        }
    }

    private class CachedDisconnectLog(private val count: Int) : () -> String {

        override fun invoke(): String {
            return "cachedDisconnect(), connectionCount == $count"
        }
    }

    private object BinderConnectLog : () -> String {

        override fun invoke(): String {
            return "binderConnect()"
        }
    }

    private object BinderDisconnectLog : () -> String {

        override fun invoke(): String {
            return "binderDisconnect()"
        }
    }

    private class BinderCallBlock(private val block: (IInterface) -> Any?) : suspend (IInterface) -> Any? {

        override suspend fun invoke(binder: IInterface): Any? {
            return block(binder)
        }
    }

    private class BinderRequestBlock(private val block: (IInterface) -> Any?) : suspend (IInterface) -> Any? {

        override suspend fun invoke(binder: IInterface): Any? {
            return block(binder)
        }
    }
}
