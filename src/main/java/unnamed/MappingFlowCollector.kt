/*
 * Runs the suspend action on each value first, then emits that same value to the wrapped
 * collector.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

class MappingFlowCollector<T>(
    private val wrapped: FlowCollector<T>,
    private val transform: suspend (T) -> Unit,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        transform(value)
        wrapped.emit(value)
    }
}
