/*
 * Stand-in for the minified name `lj0`: a kotlinx.coroutines Job, handed on to the real one
 * (`d0` = invokeOnCompletion).
 */
package unnamed

import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.Job

class lj0(val job: Job) {
    fun cancel() = job.cancel()

    fun d0(handler: (Throwable?) -> Unit): DisposableHandle = job.invokeOnCompletion(handler)
}
