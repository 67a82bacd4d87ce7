/*
 * Adds two Flow operators that wrap the downstream collector: one drops null values, the other
 * runs a suspend action on each value before passing it on unchanged.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

fun <T> Flow<T?>.filterNotNull(): Flow<T> = object : Flow<T> {
    override suspend fun collect(collector: FlowCollector<T>) {
        this@filterNotNull.collect(NonNullFlowCollector(collector))
    }
}

fun <T> Flow<T>.transformFlow(transform: suspend (T) -> Unit): Flow<T> = object : Flow<T> {
    override suspend fun collect(collector: FlowCollector<T>) {
        this@transformFlow.collect(MappingFlowCollector(collector, transform))
    }
}
