package unnamed

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import standin.PayStatusListener

/**
 * The listener registered with the pay service. Statuses are queued until collected, so one
 * reported while the collector is still starting is not lost; each is collected once.
 */
class PayStatusListenerWrapper : PayStatusListener {

    private val statuses = Channel<PayStatus>(Channel.UNLIMITED)

    override fun onPayStatus(invoiceId: String, paid: Boolean) {
        statuses.trySend(PayStatus(invoiceId, paid))
    }

    fun payStatusFlow(): Flow<PayStatus> = statuses.receiveAsFlow()
}
