/*
 * Checks the feed requests and the two TV syncs against a local FeedServer that answers from a
 * temporary JSON file, which serve rewrites between runs. PreviewChannelSync turns feeds that are
 * not continue-watching into channels with preview programs, and updates or removes them on a
 * rerun. WatchNextSync writes the items of the first continue-watching feed, limited by its count.
 * The last test shows the partial sync when no auth key is stored, and bus events are collected to
 * check which channels get announced.
 */
package unnamed

import android.content.Context
import android.media.tv.TvContract
import android.media.tv.TvContract.Channels
import android.media.tv.TvContract.PreviewPrograms
import android.media.tv.TvContract.WatchNextPrograms
import android.net.Uri
import java.io.File
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.weltarel.wolfy.tv.androidstb.R
import ru.weltarel.wolfy.tv.androidstb.feeds.model.Feed
import ru.weltarel.wolfy.tv.androidstb.feeds.model.FeedDetail
import ru.weltarel.wolfy.tv.androidstb.feeds.model.FeedDetailRequestParams
import ru.weltarel.wolfy.tv.androidstb.feeds.model.FeedListRequestParams
import ru.weltarel.wolfy.tv.androidstb.util.events.ExtraChannelCreatedEvent
import standin.FeedServer
import standin.TvProviderStandIn

@RunWith(RobolectricTestRunner::class)
class FeedSyncTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Written by serve before each sync and deleted in tearDown.
     */
    private val data = File.createTempFile("feeds", ".json")
    private val server = FeedServer(data)
    private val events = mutableListOf<Any>()
    private val prefs get() = context.getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(TvProviderStandIn::class.java, TvContract.AUTHORITY)
        // Client id 1 matches the "1" key that serve writes under clients; the API address ends in
        // "/" as RetrofitProvider needs.
        prefs.edit().putString(AppSettings.KEY_API_URL, "http://127.0.0.1:${server.start(0)}/")
            .putInt(AppSettings.KEY_CLIENT_ID, 1).putString(AppSettings.KEY_API_KEY, "key")
            .putString(AppSettings.KEY_AUTH_KEY, "auth").commit()
        EventBus.getDefault().register(this)
    }

    @After
    fun tearDown() {
        EventBus.getDefault().unregister(this)
        server.stop()
        data.delete()
    }

    @Subscribe
    fun onChannelCreated(event: ExtraChannelCreatedEvent) {
        events.add(event)
    }

    /**
     * The flags are written as the numbers 0 or 1, as the served JSON uses them.
     */
    private fun feed(id: Int, cw: Int = 0, count: Int = 0, auth: Int = 0, name: String = "Feed $id") =
        """{"id":$id,"name":"$name","isContinueWatching":$cw,"continueWatchingCount":$count,"authRequired":$auth}"""

    private fun item(feed: Int, content: String, ratio: String = "16:9", title: String = content) =
        """{"feedId":$feed,"contentId":"$content","contentName":"$title","posterAspectRatio":"$ratio","deeplink":""}"""

    /**
     * For example serve(listOf(feed(1)), mapOf(1 to listOf(item(1, "a")))) writes
     * {"clients":{"1":{"feeds":[feed 1],"details":{"1":[item a]}}}}, with details keyed by feed
     * id.
     */
    private fun serve(feeds: List<String>, details: Map<Int, List<String>> = emptyMap()) = data.writeText(
        """{"clients":{"1":{"feeds":[${feeds.joinToString(",")}],"details":{""" +
            details.entries.joinToString(",") { (id, items) -> "\"$id\":[${items.joinToString(",")}]" } + "}}}}"
    )

    private fun rows(uri: Uri, vararg columns: String): List<List<String?>> =
        context.contentResolver.query(uri, columns, null, null, null)!!.use { c ->
            generateSequence { if (c.moveToNext()) columns.indices.map { c.getString(it) } else null }.toList()
        }

    private fun channels() = rows(
        Channels.CONTENT_URI, Channels.COLUMN_INTERNAL_PROVIDER_ID, Channels.COLUMN_DISPLAY_NAME, Channels.COLUMN_BROWSABLE, "_id"
    )

    /**
     * The positional values mirror the stored settings: API key "key", auth key "auth", and client
     * 1 when passed.
     */
    private fun listParams(client: Int?) = FeedListRequestParams(client, "key", "tv", "auth", null, "en")

    private fun detailParams(feed: Int) = FeedDetailRequestParams(feed, "auth", 1, "key", "tv", null, "en")

    @Test
    fun fetchesFeedsAndDetailsFromServer() = runBlocking {
        serve(listOf(feed(1), feed(2)), mapOf(1 to listOf(item(1, "a"), item(1, "b"))))
        val repository = FeedRepository(context)
        val feeds = repository.fetchFeedList(listParams(1))
        assertEquals(listOf("Feed 1", "Feed 2"), feeds.map { (it as Feed).name })
        val details = repository.fetchFeedDetail(detailParams(1))
        assertEquals(listOf("a", "b"), details.map { (it as FeedDetail).contentName })
        // An unknown feed is answered 404.
        assertEquals(0, repository.fetchFeedDetail(detailParams(9)).size)

        val served = server.requests.size
        // A null client, and next a missing API address, both yield empty lists without any
        // request, as the unchanged request count shows.
        assertEquals(0, repository.fetchFeedList(listParams(null)).size)
        prefs.edit().remove(AppSettings.KEY_API_URL).commit()
        assertEquals(0, FeedRepository(context).fetchFeedList(listParams(1)).size)
        assertEquals(served, server.requests.size)
    }

    @Test
    fun syncFeedsWritesPreviewChannelsAndUpdatesThem() = runBlocking {
        // Feed 2 needs auth and feed 3 is a continue-watching feed, so only feeds 1 and 2 get
        // channels, and only feed 1's is browsable.
        serve(
            listOf(feed(1), feed(2, auth = 1), feed(3, cw = 1, count = 1)),
            mapOf(1 to listOf(item(1, "a", "2:3"), item(1, "b")), 2 to listOf(item(2, "c")), 3 to listOf(item(3, "a")))
        )
        val sync = PreviewChannelSync(context)
        assertFalse(sync.hasChannels)
        sync.syncFeeds()
        assertTrue(sync.hasChannels)
        val channels = channels()
        assertEquals(listOf(listOf("1", "Feed 1", "1"), listOf("2", "Feed 2", null)), channels.map { it.take(3) })
        val (first, second) = channels.map { it[3]!!.toLong() }
        // Aspect ratios 2:3 = 4, 16:9 = 0.
        val programs = listOf(listOf("$first", "1_a", "a", "4"), listOf("$first", "1_b", "b", "0"), listOf("$second", "2_c", "c", "0"))
        // Program ids join the feed and content id, as in 1_a.
        assertEquals(programs, rows(PreviewPrograms.CONTENT_URI, "channel_id", "internal_provider_id", "title", "poster_art_aspect_ratio"))
        val logo = context.contentResolver.openInputStream(TvContract.buildChannelLogoUri(first))!!.use { it.readBytes() }
        assertArrayEquals(context.resources.openRawResource(R.drawable.channel_logo).use { it.readBytes() }, logo)

        // Only the channel of the non-browsable feed 2 is announced, carrying its row id.
        sync.notifyChannelCreated(1)
        sync.notifyChannelCreated(2)
        assertEquals(listOf(ExtraChannelCreatedEvent(second)), events)

        // A rerun updates the same rows; a feed gone from the list loses its channel.
        serve(listOf(feed(1, name = "Renamed")), mapOf(1 to listOf(item(1, "a", title = "new a"), item(1, "b"))))
        sync.syncFeeds()
        // The channel keeps its row id and takes the new name, and feed 2's channel is gone.
        assertEquals(listOf(listOf("1", "Renamed", "1", "$first")), channels())
        assertEquals(listOf("new a", "b"), rows(PreviewPrograms.CONTENT_URI, "title").map { it[0] })
    }

    @Test
    fun syncWatchNextWritesContinueWatchingByEngagementTime() = runBlocking {
        // The same content in two feeds has two unique ids; only the first flagged feed counts.
        val items = listOf(item(3, "x"), item(1, "x", "4:3"), item(3, "y"))
        // Feed 3 is the first flagged feed, so feed 4 is ignored, and its count of 2 keeps only x
        // from feed 3 and x from feed 1, dropping y.
        serve(listOf(feed(1), feed(3, cw = 1, count = 2), feed(4, cw = 1, count = 5)), mapOf(3 to items, 4 to listOf(item(4, "z"))))
        WatchNextSync(context).syncWatchNext()
        WatchNextSync(context).syncWatchNext()
        // The rerun notifies the Watch Next rows it updates.
        assertEquals(listOf("watch_next_program", "watch_next_program"), shadowOf(context.contentResolver).notifiedUris.map { it.uri.pathSegments[0] })
        // Sorting by engagement time newest first restores the served order, so earlier items get
        // later times.
        val watchNext = rows(WatchNextPrograms.CONTENT_URI, "content_id", "poster_art_aspect_ratio", "last_engagement_time_utc_millis")
        // Aspect ratios 16:9 = 0, 4:3 = 2.
        assertEquals(listOf(listOf("3_x", "0"), listOf("1_x", "2")), watchNext.sortedByDescending { it[2]!!.toLong() }.map { it.take(2) })

        // Feed 3 loses its flag, so the next sync finds no flagged feed and removes every Watch
        // Next row.
        serve(listOf(feed(1), feed(3, count = 2)), mapOf(3 to items))
        WatchNextSync(context).syncWatchNext()
        assertEquals(0, rows(WatchNextPrograms.CONTENT_URI, "_id").size)
    }

    @Test
    fun partialSyncWithoutAuthKeyKeepsOnlyTheFirstFeed() = runBlocking {
        // A feed without an id gets no channel.
        serve(listOf(feed(1), feed(2), """{"isContinueWatching":0}""", feed(3)), mapOf(1 to listOf(item(1, "a")), 2 to listOf(item(2, "b")), 3 to listOf(item(3, "c"))))
        PreviewChannelSync(context).syncFeeds()
        // The entry without an id is skipped, and the other three feeds get channels.
        assertEquals(listOf("1", "2", "3"), channels().map { it[0] })

        prefs.edit().remove(AppSettings.KEY_AUTH_KEY).commit()
        serve(listOf(feed(1, name = "Renamed"), feed(2), feed(3)), mapOf(1 to listOf(item(1, "a")), 2 to listOf(item(2, "b"))))
        server.requests.clear()
        // Without an auth key needsFullSync is false, so only feed 1 keeps its channel and the
        // server sees a single request starting with /feed?.
        PreviewChannelSync(context).syncFeeds()
        assertEquals(listOf(listOf("1", "Renamed")), channels().map { it.take(2) })
        assertEquals(1, server.requests.count { it.startsWith("/feed?") })
    }
}
