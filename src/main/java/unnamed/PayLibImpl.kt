package unnamed

import java.util.NoSuchElementException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.supervisorScope

@OptIn(ExperimentalCoroutinesApi::class)
class PayLibImpl(
    private val helper: PayLibHelper,
    private val dispatchers: AppDispatchers,
    private val payStatusListenerWrapper: PayStatusListenerWrapper,
    callbackScope: CoroutineScope,
) : PayLib {

    private val logger = Logger.forTag("PayLibImpl")

    /**
     * Shared so every collector reuses one binding. The helper stays bound only while collectors
     * exist, and stops 3000 ms after the last one leaves. With replay 0, a status sent before a
     * collector subscribes is never seen by it, so launchPayDialog subscribes first.
     */
    private val state: SharedFlow<PayStatus> = run {
        logger.debug { "init" }
        callbackFlow<PayStatus> {
            logger.debug { "onStart()" }
            helper.bind()
            // The listener is added only once the CONNECTED event arrives, not right after bind().
            launchOnEvent(this, helper, HelperEvent.CONNECTED) {
                logger.debug { "helper connected event received" }
                helper.withPayLib { lib -> lib.addPayStatusListener(payStatusListenerWrapper) }
            }

            payStatusListenerWrapper
                .payStatusFlow()
                .onEach {
                    logger.debug { "received new payStatus: $it" }
                    // trySend does not suspend. A status is dropped if the channel buffer is full.
                    trySend(it)
                }
                .flowOn(dispatchers.io())
                .launchIn(this)
            // Runs when sharing stops. Removal is tried before unbind(), and a failure is only
            // logged, so unbind() always runs.
            awaitClose {
                logger.debug { "awaitClose()" }
                helper.tryWithPayLibNow { payLib -> payLib.removePayStatusListener(payStatusListenerWrapper) }
                    .fold(
                        { logger.debug { "Successfully removed listener" } },
                        { logger.error(it) { "Couldn't remove listener" } },
                    )
                helper.unbind()
            }
        }
            .shareIn(
                scope = callbackScope,
                started = SharingStarted.WhileSubscribed(3000, 0),
                replay = 0,
            )
    }

    override suspend fun launchPayDialog(invoiceId: String): Result<PayStatus> = supervisorScope {
        logger.debug { "launchPayDialog, invoiceId: $invoiceId" }
        // Collection starts before the launch call, so a status reported at once is not missed.
        // Statuses for other invoices are skipped.
        val status = async(start = CoroutineStart.UNDISPATCHED) { state.filter { it.invoiceId == invoiceId }.first() }
        val launchResult = helper.tryWithPayLib { lib -> lib.launchPayDialog(invoiceId) }
        val result = if (launchResult.isSuccess) {
            // Waits for the first status reported for this invoice
            try {
                Result.success(status.await())
            } catch (e: NoSuchElementException) {
                Result.failure(e)
            }
        } else {
            status.cancel()
            // Keeps the launch exception when there is one.
            Result.failure(launchResult.exceptionOrNull() ?: IllegalStateException("Unknown examples"))
        }
        logger.debug { "launchPayDialog, invoiceId: $invoiceId result: $result" }
        result
    }

}
