package unnamed

import java.io.File
import java.io.IOException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import okio.BufferedSource
import okio.buffer
import okio.sink

object SourceFiles {

    /** Writes the whole source to the file. A read broken off by cancelling the caller ends as a cancellation. */
    suspend fun saveToFile(source: BufferedSource, file: File) {
        val context = currentCoroutineContext()
        source.use {
            file.sink().buffer().use { sink ->
                try {
                    sink.writeAll(source)
                } catch (e: IOException) {
                    context.ensureActive()
                    throw e
                }
            }
        }
    }
}
