package unnamed

import android.content.Context
import android.database.Cursor
import android.media.tv.TvContract
import android.net.Uri
import ru.weltarel.wolfy.tv.androidstb.feeds.model.Feed
import ru.weltarel.wolfy.tv.androidstb.feeds.model.FeedDetail
import ru.weltarel.wolfy.tv.androidstb.feeds.model.FeedDetailRequestParams
import ru.weltarel.wolfy.tv.androidstb.feeds.model.FeedListRequestParams

/**
 * What both TV provider syncs share: feed requests with the values from the app's settings,
 * provider queries and change notices, and the poster aspect ratios.
 */
class FeedSyncSupport(private val context: Context) {
    private val settings = AppSettings(context)
    private val repository by lazy { FeedRepository(context) }

    suspend fun loadFeeds(): List<Feed> = repository.fetchFeedList(
        FeedListRequestParams(
            settings.clientId, settings.apiKey, settings.device, settings.authKey,
            settings.deviceUid, settings.lang
        )
    ).filterIsInstance<Feed>()

    suspend fun loadDetails(feed: Feed): List<FeedDetail> = repository.fetchFeedDetail(
        FeedDetailRequestParams(
            feed.id, settings.authKey, settings.clientId, settings.apiKey, settings.device,
            settings.deviceUid, settings.lang
        )
    ).filterIsInstance<FeedDetail>()

    fun <T> query(uri: Uri, projection: Array<String>, map: (Cursor) -> T): ArrayList<T> {
        val rows = ArrayList<T>()
        context.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                rows.add(map(cursor))
            }
        }
        return rows
    }

    /** Notifies the observers of each row's Uri. */
    fun notifyRows(uriBuilder: (Long) -> Uri, rowIds: List<Long>) = rowIds.forEach {
        context.contentResolver.notifyChange(uriBuilder(it), null)
    }

    /** Notifies the observers of the stored programs whose unique content id one of [details] has. */
    fun <T> notifyMatching(
        uriBuilder: (Long) -> Uri,
        programs: List<T>,
        details: List<FeedDetail>,
        contentId: (T) -> String?,
        rowId: (T) -> Long
    ) {
        val ids = details.map { it.formatUniqueContentId() }.toSet()
        notifyRows(uriBuilder, programs.filter { contentId(it) in ids }.map(rowId))
    }

    /** Maps "16:9", "3:2", "4:3", "1:1" and "2:3" to the provider's constants; others are 16:9. */
    fun aspectRatio(value: String): Int = when (value.trim()) {
        "3:2" -> TvContract.PreviewPrograms.ASPECT_RATIO_3_2
        "4:3" -> TvContract.PreviewPrograms.ASPECT_RATIO_4_3
        "1:1" -> TvContract.PreviewPrograms.ASPECT_RATIO_1_1
        "2:3" -> TvContract.PreviewPrograms.ASPECT_RATIO_2_3
        else -> TvContract.PreviewPrograms.ASPECT_RATIO_16_9
    }
}
