/*
 * Robolectric tests for VlcVideoPlayer driving LibVLC's MediaPlayer, whose events are posted to
 * the main looper, so each step is followed by idling it. Media content comes from
 * MediaDescriptions keyed by URL, and the engine is a static field read by reflection, which
 * tearDown releases along with the descriptions. Tests cover engine and medium options, the state
 * sequence through pause, error and release, the vout choice by device, stopping a stream that
 * cannot pause, track id mapping across HLS restarts and resize modes.
 */
package unnamed

import android.app.ActivityManager
import android.content.pm.ConfigurationInfo
import android.os.Looper
import android.view.SurfaceView
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.videolan.libvlc.MediaPlayer
import ru.weltarel.wolfy.tv.appcore.video.listener.AudioTrackInfoListener
import ru.weltarel.wolfy.tv.appcore.video.listener.SubtitleTrackListener
import standin.MediaDescription
import standin.MediaDescriptions
import standin.MediaTrack

@RunWith(RobolectricTestRunner::class)
class VlcVideoPlayerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val view = SurfaceView(app)
    private val states = mutableListOf<Int>()
    private val player = VlcVideoPlayer(view, SurfaceView(app), object : VideoPlayer2.StateListener {
        override fun onStateChanged(state: Int) { states += state }
    })
    /**
     * get(null) reads a static field, so a player's engine is shared until it is released.
     */
    private val engine get() = VlcVideoPlayer::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(null) as MediaPlayer
    private val looper get() = shadowOf(Looper.getMainLooper())

    private val size get() = listOf(view.layoutParams.width, view.layoutParams.height)

    private fun play(name: String, d: MediaDescription, url: String = "http://127.0.0.1/$name") {
        MediaDescriptions.put(url, d)
        player.loadMedia(url, null)
        looper.idle()
    }

    @After fun tearDown() { player.release(); MediaDescriptions.clear() }

    @Test fun playsPausesFailsAndReleases() {
        player.setHwDecoderMode(1); player.setUseMediaCodec(true); player.setUseMeanAudio(true)
        var progress = "none"
        player.setProgressListener { progress = "$it" }
        play("a.mp4", MediaDescription(60_000))
        val mp = engine
        // Decoder mode 1 enables and forces hardware decoding; after mode 0 the next medium is
        // enabled but not forced.
        assertEquals(listOf("--vout=android_display,none", "mean", ":codec=mediacodec_ndk,all", ":no-mediacodec-dr", true, true),
            listOf(mp.libVLC!!.options[4], mp.audioOutput, mp.media!!.options[1], mp.media!!.options[5], mp.media!!.hwDecoderEnabled, mp.media!!.hwDecoderForced))
        player.pause(); looper.idle(); player.play(); looper.idle()
        player.setHwDecoderMode(0)
        play("b.mp4", MediaDescription(error = Exception("404")))
        // Captured before release, which sets the engine's medium to null.
        val b = mp.media!!
        player.release()
        assertEquals(listOf(listOf(2, 3, 4, 4, 3, 4, 2, 5, 1), "null", true, true, false),
            listOf(states, progress, mp.isReleased && mp.libVLC!!.isReleased, b.hwDecoderEnabled, b.hwDecoderForced))
    }

    @Test fun gles2VoutOnlyOnBoDeviceWithGles2() {
        ShadowBuild.setDevice("BO")
        shadowOf(app.getSystemService(ActivityManager::class.java)).setDeviceConfigurationInfo(ConfigurationInfo().apply { reqGlEsVersion = 0x30001 })
        play("a.mp4", MediaDescription())
        assertEquals("--vout=gles2,none", engine.libVLC!!.options[4])
    }

    @Test fun unpausableStreamStopsAfter300msResumesAndReappliesPendingSeek() {
        // udp streams cannot be paused by the engine, so the player stops it once the pause has
        // lasted 300 ms: still playing at 299, stopped at 300.
        play("", MediaDescription(2_400_000), "udp://@127.0.0.1:5000")
        player.seekTo(600_000); player.pause()
        looper.idleFor(Duration.ofMillis(299))
        val playing = player.isPlaying()
        looper.idleFor(Duration.ofMillis(1))
        val stopped = !player.isPlaying()
        player.seekTo(1_200_000) // not taken by the stopped engine
        player.play()
        // Right after play the player still reports the 600 000 it kept; the pending 1 200 000 is
        // applied once the restart's events run.
        val resumed = player.getCurrentPosition()
        looper.idle()
        assertEquals(listOf(true, true, 600_000L, 1_200_000L), listOf(playing, stopped, resumed, player.getCurrentPosition()))
    }

    @Test fun reportsStableTracksAndMapsHlsAudioIds() {
        val got = mutableListOf<Any?>()
        val listener = object : AudioTrackInfoListener, SubtitleTrackListener {
            override fun onAudioTracks(names: List<String>, ids: List<Int>, current: Int) { got.addAll(listOf(names, ids, current)) }
            override fun onSubtitleTracks(names: List<String>?, ids: List<Int>?, current: Int) { got.addAll(listOf(names, ids, current)) }
        }
        player.setOnAudioTrackInfoListener(listener); player.setOnSubtitleTrackListener(listener)
        val en = MediaTrack("English", "eng")
        // With one video stream the first start numbers video 0, Russian 1, English 2 and the
        // subtitle 3; the engine picks Russian first.
        play("tv.m3u8", MediaDescription(60_000, 1280, 720, audioTracks = listOf(MediaTrack("Russian", "rus"), en), subtitleTracks = listOf(en)))
        player.selectSubtitleTrack(3)
        got += engine.spuTrack
        // The restart numbers from 4, so English becomes 6, and selecting the first-start id 2
        // maps to 6.
        player.stop(); player.play(); looper.idle() // restarted HLS tracks get new ids
        player.selectAudioTrack(2)
        assertEquals(listOf(listOf("Disable", "[eng]"), listOf(-1, 3), -1, listOf("[eng]", "[rus]"), listOf(2, 1), 1, 3, 6), got + engine.audioTrack)
    }

    @Test fun resizeModesFromSurfaceAndVideoSize() {
        player.setSurfaceSize(1920, 1080)
        play("a.mp3", MediaDescription()) // FIT waits for a video size
        // Without a video size fit is accepted but not applied, and the reported mode stays fill.
        val fit = listOf(player.applyResizeMode("RESIZE_MODE_FIT"), player.getResizeMode())
        play("a.mp4", MediaDescription(width = 640, height = 480))
        // zoom, fill, fit, 16:9, 4:3
        assertEquals(listOf("RESIZE_MODE_FIT", "RESIZE_MODE_FILL", 3840, 2160, -1, -1, 1440, 1080, 1920, 1080, 1440, 1080),
            fit + VlcVideoPlayer.getResizeModes().flatMap { player.applyResizeMode(it!!); size })
        play("b.mp4", MediaDescription(width = 1920, height = 600)) // wider: fit to width
        player.applyResizeMode("RESIZE_MODE_FIT")
        assertEquals(listOf(1920, 600), size)
    }
}
