package unnamed

import android.content.Context
import android.database.Cursor
import android.net.Uri
import ru.weltarel.wolfy.tv.androidstb.feeds.model.Feed
import ru.weltarel.wolfy.tv.androidstb.feeds.model.FeedDetail

/**
 * Base of the preview channel sync: feed requests, provider queries and change notices.
 */
abstract class PreviewSyncBase(val context: Context) {
    private val support = FeedSyncSupport(context)

    abstract suspend fun syncFeeds()

    /** The preview programs of the channel, or of all channels when [channelId] is null. */
    abstract fun queryPrograms(channelId: Long?): ArrayList<TvProgram>

    suspend fun loadFeeds(): List<Feed> = support.loadFeeds()

    suspend fun loadDetails(feed: Feed): List<FeedDetail> = support.loadDetails(feed)

    /**
     * A full sync, which keeps a channel for every feed, needs a signed-in user: without an auth
     * key in the settings only the first feed keeps its channel.
     */
    fun needsFullSync(): Boolean = !AppSettings(context).authKey.isNullOrEmpty()

    /** Notifies the observers of the channel's stored programs that [details] describe. */
    fun notifyChanged(uriBuilder: (Long) -> Uri, details: List<FeedDetail>, channelId: Long) =
        support.notifyMatching(uriBuilder, queryPrograms(channelId), details, { it.internalProviderId }, { it.id })

    /** Notifies the observers of every program of the channel [id]. */
    fun notifyProgramUri(uriBuilder: (Long) -> Uri, id: Long) =
        support.notifyRows(uriBuilder, queryPrograms(id).map { it.id })

    /** The rows of [uri], only those of the channel when [channelId] is not null. */
    fun <T> query(
        uri: Uri,
        projection: Array<String>,
        channelId: Long?,
        getChannelId: (T) -> Long?,
        map: (Cursor) -> T
    ): ArrayList<T> = support.query(uri, projection, map)
        .filterTo(ArrayList()) { channelId == null || getChannelId(it) == channelId }

    fun toAspectRatio(value: String): Int = support.aspectRatio(value)
}
