/*
 * Gives PayLibImpl Dispatchers.IO through an object instead of the global.
 */
package unnamed

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class AppDispatchers {
    fun io(): CoroutineDispatcher = Dispatchers.IO
}
