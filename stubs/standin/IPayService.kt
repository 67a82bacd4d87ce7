/*
 * Host stand-in: the interface of the billing host's pay service (what its AIDL gives the app),
 * written by hand as an IInterface over a local Binder, and the listener it reports invoice
 * statuses to.
 */
package standin

import android.os.Binder
import android.os.IBinder
import android.os.IInterface

interface IPayService : IInterface {
    fun launchPayDialog(invoiceId: String)

    fun addPayStatusListener(listener: PayStatusListener)

    fun removePayStatusListener(listener: PayStatusListener)

    abstract class Stub : Binder(), IPayService {
        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        companion object {
            private const val DESCRIPTOR = "standin.IPayService"

            /** Local binders only: the stand-in runs in the app's process. */
            fun asInterface(binder: IBinder): IPayService = binder.queryLocalInterface(DESCRIPTOR) as IPayService
        }
    }
}

fun interface PayStatusListener {
    fun onPayStatus(invoiceId: String, paid: Boolean)
}
