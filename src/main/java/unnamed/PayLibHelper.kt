package unnamed

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import standin.IPayService

/**
 * Binds the billing host's pay service through a CachedBinderSession and runs calls on it. bind()
 * and unbind() hold and release the session; each call holds it for its own length.
 */
class PayLibHelper(context: Context) {

    private val logger = Logger.forTag("PayLibHelper")

    private val session = CachedBinderSession(
        BinderConnection(
            context,
            Intent().setComponent(PAY_SERVICE),
            IPayService.Stub::asInterface,
            CONNECT_TIMEOUT_MS,
        ),
        Logger.forTag("PayBinder"),
        RELEASE_TIMEOUT_MS,
    )

    /** CONNECTED each time the service's interface arrives; at once when it is already there. */
    val events: Flow<HelperEvent> = session.getStateFlow()
        .filterNotNull()
        .transformFlow { logger.debug { "pay service connected: $it" } }
        .map { HelperEvent.CONNECTED }

    fun bind() {
        session.onServiceConnected()
    }

    fun unbind() {
        session.onServiceDisconnected()
    }

    /** Null when the service does not connect. */
    suspend fun withPayLib(block: (IPayService) -> Any?): Any? {
        return session.callWithBinder { block(it as IPayService) }
    }

    suspend fun tryWithPayLib(block: (IPayService) -> Any?): Result<Any?> {
        return session.callBinderOnce { block(it as IPayService) }
    }

    /** Does not wait: fails when the service is not connected at this moment. */
    fun tryWithPayLibNow(block: (IPayService) -> Any?): Result<Any?> {
        return runCatching { session.invokeMethod { block(it as IPayService) } }
    }

    companion object {
        /** The billing host's pay service. */
        val PAY_SERVICE = ComponentName("standin", "standin.PayService")

        private const val CONNECT_TIMEOUT_MS = 5000L
        private const val RELEASE_TIMEOUT_MS = 10_000L
    }
}

enum class HelperEvent { CONNECTED }

/**
 * Runs block in scope each time helper reports event, for as long as scope lives.
 */
fun launchOnEvent(scope: CoroutineScope, helper: PayLibHelper, event: HelperEvent, block: suspend () -> Unit): Job {
    return scope.launch {
        helper.events.filter { it == event }.collect { block() }
    }
}
