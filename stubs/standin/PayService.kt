/*
 * Host stand-in: the billing host's pay service that the app binds. No dialog is drawn: DIALOG_MS
 * after launchPayDialog (the time the host's dialog stays open), a background timer reports the
 * invoice as not paid to every listener added. A status reported while no listener is added is kept
 * and given to the next listener added.
 */
package standin

import android.app.Service
import android.content.Intent
import android.os.IBinder
import java.util.Timer
import kotlin.concurrent.schedule

class PayService : Service() {

    private val timer = Timer("pay-dialog", true)
    private val listeners = mutableListOf<PayStatusListener>()
    private val pending = mutableListOf<String>()

    private val binder = object : IPayService.Stub() {
        override fun launchPayDialog(invoiceId: String) {
            timer.schedule(DIALOG_MS) { report(invoiceId) }
        }

        override fun addPayStatusListener(listener: PayStatusListener) {
            val held = synchronized(listeners) {
                listeners += listener
                pending.toList().also { pending.clear() }
            }
            held.forEach { listener.onPayStatus(it, false) }
        }

        override fun removePayStatusListener(listener: PayStatusListener) {
            synchronized(listeners) { listeners -= listener }
        }
    }

    private fun report(invoiceId: String) {
        val targets = synchronized(listeners) {
            if (listeners.isEmpty()) pending += invoiceId
            listeners.toList()
        }
        targets.forEach { it.onPayStatus(invoiceId, false) }
    }

    override fun onBind(intent: Intent): IBinder = binder

    override fun onDestroy() {
        timer.cancel()
    }

    companion object {
        private const val DIALOG_MS = 500L
    }
}
