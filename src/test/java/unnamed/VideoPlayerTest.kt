/*
 * Robolectric tests for VideoPlayer, where the test class itself is the state, audio and subtitle
 * listener and EventBus subscriber, recording each callback into lists in arrival order. Each test
 * registers a MediaDescription for a URL before loading it, and tearDown clears them so none leaks
 * into the next test. The player's private engine is read by reflection to check the media source,
 * media item and renderer settings. Covered are source type by URL, DRM data, state sequences,
 * seek clamping, track reports and selection, resize modes and error messages.
 */
package unnamed

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.view.SurfaceView
import android.widget.FrameLayout
import com.google.android.exoplayer2.ui.SubtitleView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.weltarel.wolfy.tv.androidstb.util.events.SendErrorMessageToServer
import ru.weltarel.wolfy.tv.appcore.video.listener.AudioTrackInfoListener
import ru.weltarel.wolfy.tv.appcore.video.listener.SubtitleTrackListener
import standin.MediaDescription
import standin.MediaDescriptions
import standin.MediaTrack
import java.time.Duration
import java.util.UUID

/**
 * At mdpi the 1920dp by 1080dp screen is 1920 by 1080 pixels, the bounds the resize results below
 * are computed against.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h1080dp-mdpi")
class VideoPlayerTest : VideoPlayer2.StateListener, AudioTrackInfoListener, SubtitleTrackListener {
    private val host = "http://127.0.0.1/"
    private val states = mutableListOf<Int>()
    private val shutter = mutableListOf<Boolean>()
    private val errors = mutableListOf<String?>()
    private val tracks = mutableListOf<List<Any?>>()
    private val posted = mutableListOf<Any>()
    private lateinit var surface: SurfaceView
    private lateinit var player: VideoPlayer

    override fun onStateChanged(state: Int) { states += state }
    override fun onAudioTracks(names: List<String>, ids: List<Int>, current: Int) { tracks += listOf(names, ids, current) }
    override fun onSubtitleTracks(names: List<String>?, ids: List<Int>?, current: Int) { tracks += listOf(names, ids, current) }

    @Subscribe
    fun onError(event: SendErrorMessageToServer) { posted += event }

    @Before
    fun setUp() {
        val activity = Robolectric.setupActivity(Activity::class.java)
        surface = SurfaceView(activity)
        activity.setContentView(FrameLayout(activity).apply { addView(surface) })
        player = VideoPlayer(surface, SubtitleView(activity), this, 5000, false) { shutter += it }
        player.setProgressListener { errors += it }
        player.setOnAudioTrackInfoListener(this)
        player.setOnSubtitleTrackListener(this)
    }

    @After
    fun tearDown() = MediaDescriptions.clear()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The description must be registered before loadMedia, and idle lets the posted callbacks run
     * before the caller asserts.
     */
    private fun load(url: String, description: MediaDescription? = null, options: PlaybackOptions? = null) {
        description?.let { MediaDescriptions.put(url, it) }
        player.loadMedia(url, options)
        idle()
    }

    /**
     * Reads VideoPlayer's private field named player; renaming that field makes every test using
     * it fail with NoSuchFieldException.
     */
    private fun engine() = VideoPlayer::class.java.getDeclaredField("player").apply { isAccessible = true }.get(player) as li1

    /**
     * A -1 in the pair is MATCH_PARENT, meaning the mode left the surface filling its parent.
     */
    private fun size(mode: String) = player.applyResizeMode(mode).let { surface.layoutParams.run { width to height } }

    @Test
    fun playsPausesStopsAndReleases() {
        // The first URL shows the type check ignores case and does not look at the query; file and
        // .mp4 URLs get the same other source class with no MIME type.
        val kinds = listOf("${host}a.M3U8?b.mpd", "${host}a.mpd", "file:///a.m3u8", "${host}a.mp4")
            .map { load(it); engine().source!!.run { "${javaClass.simpleName} ${mediaItem.mimeType}" } }
        assertEquals(listOf("HlsMediaSource application/x-mpegURL", "DashMediaSource application/dash+xml", "d71 null", "d71 null"), kinds)
        states.clear()
        shutter.clear()
        val drm = UUID.randomUUID()
        load("${host}tv.m3u8", MediaDescription(width = 1920, height = 1080), PlaybackOptions(drm, "${host}key"))
        engine().source!!.mediaItem.run { assertEquals(listOf(drm, "${host}key"), listOf(drmUuid, drmLicenseUri)) }
        player.pause(); idle()
        player.play(); idle()
        player.stop(); idle()
        assertEquals(listOf(1, 3, 2, 3, 4, 3, 4, 1, 3), states)
        assertEquals(listOf(true, true), shutter)
        player.release(); idle()
        assertEquals(-1L, player.getCurrentPosition())
    }

    @Test
    fun reportsPositionAndDurationAndClampsSeeks() {
        load("${host}film.mp4", MediaDescription(durationMs = 60000))
        // Main looper time drives playback here, so five idle seconds put the position at 5000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        var duration = 0L
        player.requestDuration { duration = it }
        idle()
        assertEquals(5000L to 60000L, player.getCurrentPosition() to duration)
        // 90000 exceeds the 60000 ms duration and is clamped to it; -5 below is clamped to 0,
        // while the live stream with no duration takes 30000 unchanged.
        player.seekTo(90000); idle()
        assertEquals(60000L, player.getCurrentPosition())
        assertEquals(listOf(5, 3), states.takeLast(2))
        player.seekTo(-5); idle()
        assertEquals(0L, player.getCurrentPosition())
        load("${host}live.m3u8")
        player.seekTo(30000); idle()
        assertEquals(30000L, player.getCurrentPosition())
    }

    @Test
    fun reportsAndSelectsTracks() {
        // Before the tracks are known there is nothing to select.
        player.selectAudioTrack(0); idle()
        load("${host}film.mpd", MediaDescription(
            audioTracks = listOf(MediaTrack("Main", "en"), MediaTrack(null, "ru", false), MediaTrack(null, "de")),
            subtitleTracks = listOf(MediaTrack(null, null), MediaTrack("Forced", "en"))))
        player.selectAudioTrack(2)
        player.selectSubtitleTrack(1)
        player.pause(); player.play(); idle()
        assertEquals(listOf(listOf("Unknown", "Forced"), listOf(0, 1), 0), tracks[0])
        assertEquals(listOf(listOf("Main", "German"), listOf(0, 2), 0), tracks[1])
        // The selections appear as the current value of the next two reports, subtitle first, as
        // in the initial pair.
        assertEquals(listOf(1, 2), tracks.drop(2).map { it[2] })
        player.selectSubtitleTrack(-1); idle()
        assertEquals(setOf(2), engine().q().v().disabledRenderers)
    }

    @Test
    fun resizesByMode() {
        // Before the first frame's size is known the ratio modes keep the size.
        assertEquals(-1 to -1, size("RESIZE_MODE_FIT"))
        load("${host}film.mp4", MediaDescription(width = 1440, height = 1080))
        // For 1440×1080 (4:3): fit and fixed height give 1440×1080, fixed width gives 1920 by
        // 1920·3/4 = 1440, zoom gives 3840×2160 and fill leaves MATCH_PARENT.
        assertEquals(listOf(1440 to 1080, 3840 to 2160, 1440 to 1080, 1920 to 1440, -1 to -1),
            listOf("RESIZE_MODE_FIT", "RESIZE_MODE_ZOOM", "RESIZE_MODE_FIXED_HEIGHT", "RESIZE_MODE_FIXED_WIDTH", "RESIZE_MODE_FILL").map(::size))
        load("${host}wide.mp4", MediaDescription(width = 2560, height = 800))
        // 2560×800 has ratio 3.2, wider than the screen, so fit is width-bound: 1920 / 3.2 = 600.
        assertEquals(1920 to 600, size("RESIZE_MODE_FIT"))
        load("${host}tall.mp4", MediaDescription(width = 480, height = 1080, pixelRatio = 2f))
        // A pixel ratio of 2 doubles the width to 960, so 960×1080 is height-bound and fits.
        assertEquals(960 to 1080, size("RESIZE_MODE_FIT"))
    }

    @Test
    fun reportsErrorsAndMissingFfmpeg() {
        // Registration covers only the first three loads, and the ffmpeg notice must be the first
        // event posted in that span.
        EventBus.getDefault().register(this)
        val url = "${host}b.m3u8"
        load("${host}a.m3u8", MediaDescription(error = ye0.e(404, ye0.DataSpec(Uri.parse(url)))))
        load(url, MediaDescription(error = ye0.c("Connection refused", ye0.DataSpec(Uri.parse(url)))))
        load("${host}c.m3u8", MediaDescription(error = me()))
        EventBus.getDefault().unregister(this)
        load("${host}d.mp4", MediaDescription(error = IllegalStateException("codec")))
        load("${host}e.mp4", MediaDescription(error = d30("Renderer error", null)))
        load("${host}f.mp4", MediaDescription(error = ye0.c("Timeout", null)))
        // An HTTP status gives just its code, a source error with a data spec adds its message and
        // URL, and without a data spec the message is only Source error.
        assertEquals(listOf("404", "Source error: Connection refused $url", "Source error: Behind live window",
            "Source error", "Renderer error", "Source error"), errors)
        assertEquals(SendErrorMessageToServer("Exoplayer audio decoder capabilities limited", "Failed to load ffmpeg ffmpegJNI library"), posted[0])
    }
}
