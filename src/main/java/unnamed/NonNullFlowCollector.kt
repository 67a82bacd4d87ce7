/*
 * Forwards only non-null values to the wrapped collector and silently drops nulls.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

class NonNullFlowCollector<T>(
    private val wrapped: FlowCollector<T>,
) : FlowCollector<T?> {
    override suspend fun emit(value: T?) {
        if (value != null) wrapped.emit(value)
    }
}
