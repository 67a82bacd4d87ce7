package unnamed

/**
 * Launches the billing host's pay dialog for an invoice and answers with the invoice's status.
 */
interface PayLib {
    suspend fun launchPayDialog(invoiceId: String): Result<PayStatus>
}

data class PayStatus(val invoiceId: String, val paid: Boolean)
