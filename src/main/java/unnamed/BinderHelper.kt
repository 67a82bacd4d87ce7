package unnamed

import android.os.IInterface
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds a connection to a bound service and runs calls on its interface. onServiceConnected() and
 * onServiceDisconnected() take and give back the connection.
 */
interface BinderHelper {
    /** Returns whether the service is bound. */
    fun onServiceConnected(): Boolean

    fun onServiceDisconnected()

    /** Calls the interface as it is now, without waiting for it. */
    fun invokeMethod(method: (IInterface) -> Any?): Any?

    /** Returns null when the service does not connect. */
    suspend fun callIfConnected(block: suspend (IInterface) -> Any?): Any?

    suspend fun callWithBinder(block: (IInterface) -> Any?): Any?

    suspend fun callBinderOnce(block: (IInterface) -> Any?): Result<Any?>

    /** A call that cannot be made comes back as Result.failure. */
    suspend fun callWithRetry(block: suspend (IInterface) -> Any?): Result<Any?>

    /** The service's interface while it is connected, else null. */
    fun getStateFlow(): StateFlow<*>
}

/**
 * A BinderHelper whose connection is shared by its holders and kept a while after the last leaves.
 */
interface CachedBinderHelper : BinderHelper
