/*
 * Mirrors a filtered list of feeds into the Android TV provider as preview channels, each holding
 * one program per feed detail. syncFeeds drives the work: it deletes stale channels, upserts the
 * first feed into the channel with the lowest row id, upserts the other feeds only on a full sync,
 * then rewrites each channel's id and label from its provider id. Channels match feeds by internal
 * provider id, which is the feed id as a decimal string, and programs match details by unique
 * content id. Channel lookups query the provider again on each call, so later steps see earlier
 * writes.
 */
package unnamed

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.net.Uri

import ru.weltarel.wolfy.tv.androidstb.feeds.model.Feed
import ru.weltarel.wolfy.tv.androidstb.feeds.model.FeedDetail
import ru.weltarel.wolfy.tv.androidstb.util.events.ExtraChannelCreatedEvent

/**
 * Syncs feeds into the TV provider as preview channels and their programs.
 */
class PreviewChannelSync(context: Context) : PreviewSyncBase(context) {
    /**
     * Runs a provider query on every read, so the result is never cached.
     */
    val hasChannels: Boolean get() = queryChannels().isNotEmpty()

    override suspend fun syncFeeds() {
        // Read once, so the deletion step and the upsert step agree on full versus partial.
        val needsFullSync = needsFullSync()
        // Feeds with a nonzero isContinueWatching flag take no part in any step below.
        val feeds = loadFeeds().filter { feed -> feed.isContinueWatching == 0 }
        deleteStaleChannels(feeds, needsFullSync)

        // Computed after deletion, so it reflects only the channels that survived.
        val oldestId = findOldestChannelProviderId()

        val firstFeed = feeds.firstOrNull()
        val firstFeedId = firstFeed?.id

        // The first feed takes over the oldest channel's provider id when there is one
        if (firstFeed != null && firstFeedId != null) {
            // An oldestId of -1 means no channel exists or the lowest-row channel has no provider
            // id; the feed then keeps its own id, so feed id 42 gives provider id 42.
            val providerId = if (oldestId == -1) {
                firstFeedId.toInt()
            } else {
                oldestId
            }

            // With an existing channel, upsertFeed rewrites the feed's id to that channel's
            // provider id, so upsertChannel finds and updates that row instead of inserting a new
            // one.
            upsertFeed(firstFeed, providerId)
        } else {
            // With no usable first feed, the channel found by oldestId only gets a preview-program
            // notification; if oldestId is -1, no channel matches "-1" and nothing happens.
            findChannelByProviderId(oldestId, queryChannels())?.let { channel ->
                notifyProgramUri(TvProviderContract::buildPreviewProgramUri, channel.id)
            }
        }

        // A partial sync touches only the first feed; the rest are upserted only on a full sync.
        // Like the first feed, a feed without an id gets no channel.
        if (needsFullSync) {
            feeds.drop(1).filter { feed -> feed.id != null }.forEach { feed -> upsertFeed(feed) }
        }

        // Runs last so it also covers channels inserted during this sync.
        refreshChannelProviderIds()
    }

    /**
     * Posts the event only when a channel with this provider id exists and is not yet browsable.
     */
    fun notifyChannelCreated(feedId: Int) {
        findChannelByProviderId(feedId, queryChannels())?.let { channel ->
            if (!channel.isBrowsable) {
                Events.post(ExtraChannelCreatedEvent(channel.id))
            }
        }
    }

    /**
     * Filters the programs to the given channel through the base query, which reads each row's
     * channel id with getChannelId.
     */
    override fun queryPrograms(channelId: Long?): ArrayList<TvProgram> {
        return query(
            uri = TvProviderContract.Programs.CONTENT_URI,
            projection = TvProgram.PROJECTION,
            channelId = channelId,
            getChannelId = { it.channelId },
            map = { TvProgram.fromCursor(it) }
        )
    }

    /**
     * Sorts provider ids as strings, so "10" is handled before "9".
     */
    private fun refreshChannelProviderIds() = queryChannels()
        .sortedBy { it.internalProviderId }
        .forEach { existingChannel ->
            val builder = TvChannel.Builder(existingChannel)
            builder.setId(existingChannel.internalProviderId.toInt())
            builder.setProviderIdLabel(existingChannel.internalProviderId)
            context.contentResolver.update(
                TvProviderContract.buildChannelUri(existingChannel.id),
                builder.build().toContentValues(),
                null,
                null
            )
        }

    /**
     * Row id 0 counts as valid; only negative ids are rejected.
     */
    private fun isValidChannelId(channelId: Long) = channelId > -1

    /**
     * Details are loaded before the id override, so they come from the feed's own id.
     */
    private suspend fun upsertFeed(feed: Feed, itemId: Int? = null) {
        val feedDetails = loadDetails(feed)

        if (itemId != null) {
            feed.id = itemId
        }

        val channelId: Long = upsertChannel(feed)
        // Notifies even when the channel id is invalid; only the program writes depend on it.
        notifyChanged(TvProviderContract::buildPreviewProgramUri, feedDetails, channelId)

        if (isValidChannelId(channelId)) {
            upsertPrograms(channelId, feedDetails)
        }
    }

    private fun findChannelByProviderId(
        internalProviderId: Int,
        channels: List<TvChannel>
    ): TvChannel? {
        // Matches by decimal string, so 42 matches "42" but not "042".
        return channels.find { it.internalProviderId == internalProviderId.toString() }
    }

    /**
     * Updates or inserts a [TvChannel] into the TV provider.
     */
    private fun upsertChannel(feed: Feed): Long {
        // A null feed id skips the lookup and takes the insert path.
        val existingChannel = feed.id?.let { id ->
            findChannelByProviderId(id, queryChannels())
        }

        val builder: TvChannel.Builder = existingChannel?.let {
            TvChannel.Builder(it)
        } ?: TvChannel.Builder()

        builder.setType("TYPE_PREVIEW")
            .setInternalProviderId(feed.id.toString())
            .setDisplayName(feed.name)

        return if (existingChannel != null) {
            context.contentResolver.update(
                TvProviderContract.buildChannelUri(existingChannel.id),
                builder.build().toContentValues(),
                null,
                null
            )
            existingChannel.id
        } else {
            // A null URI from insert throws here, so no channel id is returned for that feed.
            val insertedUri = context.contentResolver.insert(
                TvProviderContract.Channels.CONTENT_URI,
                builder.build().toContentValues()
            )!!
            val channelId = ContentUris.parseId(insertedUri)

            // The logo is written only for newly inserted channels, as an android.resource URI
            // built from the package name and resource id.
            val logoResId = ChannelLogoResource.find(context)
            if (logoResId != null) {
                val logoUri =
                    Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.packageName + "/" + logoResId)
                ChannelLogoWriter.writeLogo(context, channelId, logoUri)
            }

            channelId
        }.also { channelId ->
            val authRequired = feed.authRequired
            // Applies to both the updated and the inserted channel; a null or nonzero authRequired
            // leaves browsability unchanged.
            if (authRequired != null && authRequired == 0) {
                TvProviderContract.setBrowsable(context, channelId)
            }
        }
    }

    private fun upsertPrograms(channelId: Long, feedDetails: List<FeedDetail>) {
        // Queried once before the loop, so two details with the same content id would both take
        // the insert path.
        val programs: List<TvProgram> = queryPrograms(channelId)

        for (item in feedDetails) {
            val itemId = item.formatUniqueContentId()
            val existing = programs.find { it.internalProviderId == itemId }
            val builder = existing?.let {
                TvProgram.Builder(it)
            } ?: TvProgram.Builder()

            builder.setChannelId(channelId)
                .setWeight(0)
                .setInternalProviderId(itemId)

            // A null field leaves the builder's current value in place, which for an existing
            // program is whatever it was built from.
            item.contentName?.let(builder::setTitle)

            item.genres?.let(builder::setGenres)
            item.description?.let { builder.setDescription(it) }
            item.posterUrl?.let { builder.setPosterArtUri(Uri.parse(it)) }

            // An empty deeplink falls back to the bare app scheme
            item.deeplink?.let {
                builder.setIntentUri(Uri.parse(it.ifEmpty { "stbapp://" }))
            }

            item.posterAspectRatio?.let { builder.setPosterArtAspectRatio(toAspectRatio(it)) }

            if (existing != null) {
                context.contentResolver.update(
                    TvProviderContract.buildPreviewProgramUri(existing.id),
                    builder.build().toContentValues(),
                    null,
                    null
                )
            } else {
                context.contentResolver.insert(
                    TvProviderContract.Programs.CONTENT_URI,
                    builder.build().toContentValues()
                )
            }
        }
    }

    /**
     * Works from one snapshot of channels, so channels deleted here still resolve in the loop
     * below.
     */
    private fun deleteStaleChannels(items: List<Feed>, isFull: Boolean) {
        val channels: List<TvChannel> = queryChannels()
        val currentIds: Set<Int?> = channels
            .filter { it.internalProviderId != null }
            .map { it.internalProviderId.toInt() }
            .toSet()
        // A full sync deletes channels whose ids are missing from feedIds; otherwise every current
        // id is a candidate before keepAfter narrows it.
        val feedIds: Set<Int?> = items
            .map { it.id }
            .toSet()
        // Taken before any deletion, unlike the oldestId in syncFeeds.
        val oldestId = findOldestChannelProviderId()
        val ids = (if (isFull) IdSets.difference(currentIds, feedIds) else currentIds)
            .let {
                IdSets.keepAfter(it, oldestId)
            }

        for (id in ids) {
            // Null ids and ids without a matching channel are skipped.
            val foundChannel: TvChannel? =
                id?.let { findChannelByProviderId(id, channels) }
            if (foundChannel != null) {
                context.contentResolver.delete(
                    TvProviderContract.buildChannelUri(foundChannel.id),
                    null,
                    null
                )
            }
        }
    }

    private fun queryChannels(): List<TvChannel> {
        val projection = TvChannel.PROJECTION
        val channels: MutableList<TvChannel> = ArrayList()
        // A null cursor yields an empty list; use closes the cursor after reading.
        context.contentResolver.query(
            TvProviderContract.Channels.CONTENT_URI,
            projection,
            null,
            null,
            null
        )
            ?.use { cursor ->
                while (cursor.moveToNext()) {
                    channels.add(TvChannel.fromCursor(cursor))
                }
            }
        return channels
    }

    private fun findOldestChannelProviderId(): Int {
        // The lowest row id wins: rows 4 with provider "12" and 9 with provider "3" give 12. The
        // result is -1 when there are no channels or that channel has no provider id.
        return queryChannels().minByOrNull { it.id }?.internalProviderId?.toInt() ?: -1
    }

}
