/*
 * Mirrors the continue-watching feed into the TV provider's Watch Next programs. syncWatchNext
 * returns early when unsupported, picks the first feed whose isContinueWatching() is 1, loads its
 * details and hands them to updateContinueWatching; with no such feed it clears the Watch Next
 * programs. The initialized flag is per instance: after one write pass, later syncs neither write
 * nor clear.
 */
package unnamed

import android.content.Context
import androidx.core.net.toUri
import ru.weltarel.wolfy.tv.androidstb.feeds.model.Feed
import ru.weltarel.wolfy.tv.androidstb.feeds.model.FeedDetail

/**
 * Syncs the Continue Watching feed into the Android TV Watch Next programs.
 */
class WatchNextSync(context: Context) : TvProgramSync(context) {
    private var initialized = false

    /**
     * Reads only the row id and content id of each stored Watch Next program, which is all
     * upsertPrograms needs to match and update rows.
     */
    override fun queryExistingPrograms(clearId: Long?): ArrayList<WatchNextProgram> {
        return queryPrograms(
            uri = TvProviderContract.WatchNextPrograms.CONTENT_URI,
            projection = arrayOf(
                "_id",
                "content_id",
            ),
            mapper = { WatchNextProgram.fromCursor(it) },
        )
    }

    private fun updateContinueWatching(entity: Feed, newPrograms: List<FeedDetail>) {
        // A null count counts as 0, so nothing is written and the programs are cleared unless this
        // instance already wrote them.
        val continueWatchingCount = entity.getContinueWatchingCount() ?: 0
        if (continueWatchingCount > 0 && !initialized) {
            // Keeps the list order and the first count entries, e.g. count 3 with 5 details writes
            // the first 3.
            val topPrograms = newPrograms.take(continueWatchingCount)
            updatePrograms(TvProviderContract::buildWatchNextProgramUri, topPrograms)

            upsertPrograms(topPrograms)
            initialized = true
        }

        // Reached with initialized still false only when nothing was written.
        if (!initialized) {
            clearPrograms(TvProviderContract::buildWatchNextProgramUri)
        }
    }

    private fun upsertPrograms(newPrograms: List<FeedDetail>) {
        // Each following program gets an engagement time one millisecond older, keeping the list order
        var clearId = System.currentTimeMillis()

        newPrograms.forEach { item ->
            val uniqueContentId = item.formatUniqueContentId()
            // Queried again for each item, so a program with the same content id is updated in
            // place and any other is inserted.
            val existingItem = queryExistingPrograms(null).find {
                it.contentId == uniqueContentId
            }
            val builder = if (existingItem != null) {
                WatchNextProgram.Builder(existingItem)
            } else {
                WatchNextProgram.Builder()
            }

            with(builder) {
                setWatchNextType(TvProviderContract.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE)
                setType(TvProviderContract.WatchNextPrograms.TYPE_MOVIE)
                // Post-decrement: starting from T, the first item gets T, the second T-1, so
                // earlier items rank as more recent.
                setLastEngagementTimeUtcMillis(clearId--)
                item.getContentName()?.let {
                    setTitle(it)
                }
                item.getDescription()?.let {
                    setDescription(it)
                }
                item.getPosterUrl()?.let {
                    setPosterArtUri(it.toUri())
                }
                // A null deeplink leaves the intent unset, while an empty one falls back to the
                // bare scheme.
                item.getDeeplink()?.let { deeplink ->
                    val deepLink = deeplink.takeIf {
                        it.isNotEmpty()
                    } ?: "tvapp://"
                    setIntentUri(deepLink.toUri())
                }

                item.getFeedId()?.let { feedId ->
                    val number = feedId.toInt().toString()
                    setInternalProviderId(number)
                }
                setContentId(uniqueContentId)

                item.getPosterAspectRatio()?.let {
                    setPosterArtAspectRatio(parseAspectRatio(it))
                }
            }

            val resolver = context().contentResolver
            if (existingItem != null) {
                // Updates the matched row by its provider id rather than inserting a duplicate.
                resolver.update(TvProviderContract.buildWatchNextProgramUri(existingItem.id), builder.build().toContentValues(), null, null)
            } else {
                resolver.insert(TvProviderContract.WatchNextPrograms.CONTENT_URI, builder.build().toContentValues())
            }
        }
    }

    suspend fun syncWatchNext() {
        if (isSupported().not()) return
        val ids = loadFeeds()

        val continueWatching = ids.firstOrNull {
            it.isContinueWatching() == 1
        }

        if (continueWatching != null) {
            val newStructure = loadFeedDetails(continueWatching)

            updateContinueWatching(continueWatching, newStructure)
        } else {
            clearPrograms(TvProviderContract::buildWatchNextProgramUri)
        }
    }
}
