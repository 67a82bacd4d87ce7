package unnamed

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.IInterface
import android.os.RemoteException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Binds the service the intent names and keeps its interface in the state flow while it is
 * connected. onServiceConnected() answers with bindService's result at once; the interface arrives
 * later on the main thread, so the suspending calls wait for it up to `connectTimeout` ms. Nothing
 * here blocks a thread.
 */
class BinderConnection(
    private val context: Context,
    private val intent: Intent,
    private val asInterface: (IBinder) -> IInterface,
    private val connectTimeout: Long,
) : BinderHelper {

    private val state = MutableStateFlow<IInterface?>(null)

    @Volatile
    private var bound = false

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            state.value = service?.let(asInterface)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            state.value = null
        }
    }

    override fun onServiceConnected(): Boolean {
        if (!bound) bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        return bound
    }

    override fun onServiceDisconnected() {
        if (bound) {
            bound = false
            context.unbindService(connection)
        }
        state.value = null
    }

    override fun invokeMethod(method: (IInterface) -> Any?): Any? {
        return method(state.value ?: throw NotConnectedException())
    }

    override suspend fun callIfConnected(block: suspend (IInterface) -> Any?): Any? {
        return block(awaitInterface() ?: return null)
    }

    override suspend fun callWithBinder(block: (IInterface) -> Any?): Any? {
        return callIfConnected { block(it) }
    }

    override suspend fun callBinderOnce(block: (IInterface) -> Any?): Result<Any?> {
        return callWithRetry { block(it) }
    }

    // Waits for the interface rather than failing while the connection is on its way; a remote
    // failure of the call comes back as Result.failure.
    override suspend fun callWithRetry(block: suspend (IInterface) -> Any?): Result<Any?> {
        val service = awaitInterface() ?: return Result.failure(NotConnectedException())
        return try {
            Result.success(block(service))
        } catch (e: RemoteException) {
            Result.failure(e)
        }
    }

    override fun getStateFlow(): StateFlow<*> {
        return state
    }

    private suspend fun awaitInterface(): IInterface? {
        if (!bound) return null
        return withTimeoutOrNull(connectTimeout) { state.filterNotNull().first() }
    }

    class NotConnectedException : Exception("service is not connected")
}
