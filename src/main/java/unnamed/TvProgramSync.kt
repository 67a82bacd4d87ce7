package unnamed

import android.content.Context
import android.database.Cursor
import android.media.tv.TvContract
import android.net.Uri
import ru.weltarel.wolfy.tv.androidstb.feeds.model.Feed
import ru.weltarel.wolfy.tv.androidstb.feeds.model.FeedDetail

/**
 * Base of the Watch Next sync: feed requests, provider queries, change notices and clearing.
 */
abstract class TvProgramSync(private val context: Context) {
    private val support = FeedSyncSupport(context)

    /** The stored programs; [clearId] is not used to narrow them. */
    abstract fun queryExistingPrograms(clearId: Long?): ArrayList<WatchNextProgram>

    fun context(): Context = context

    fun <T> queryPrograms(uri: Uri, projection: Array<String>, mapper: (Cursor) -> T): ArrayList<T> =
        support.query(uri, projection, mapper)

    /** True when the system TV provider is present. */
    fun isSupported(): Boolean =
        context.contentResolver.acquireContentProviderClient(TvContract.AUTHORITY)
            ?.let { it.release(); true } ?: false

    suspend fun loadFeeds(): List<Feed> = support.loadFeeds()

    suspend fun loadFeedDetails(feed: Feed): List<FeedDetail> = support.loadDetails(feed)

    /** Notifies the observers of the stored programs that [details] describe. */
    fun updatePrograms(uriBuilder: (Long) -> Uri, details: List<FeedDetail>) =
        support.notifyMatching(uriBuilder, queryExistingPrograms(null), details, { it.contentId }, { it.id })

    /** Deletes every program queryExistingPrograms finds. */
    fun clearPrograms(uriBuilder: (Long) -> Uri) = queryExistingPrograms(null).forEach {
        context.contentResolver.delete(uriBuilder(it.id), null, null)
    }

    fun parseAspectRatio(value: String): Int = support.aspectRatio(value)
}
