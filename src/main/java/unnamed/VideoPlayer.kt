/*
 * Wraps a player, built once in init, behind the VideoPlayer2 contract. It draws onto the given
 * SurfaceView, passes cues to the SubtitleView, and reports states, track lists, errors and
 * shutter changes through the listeners it holds. Most calls post their work through a Handler on
 * the looper the player returns from J(), so they return before the work runs and their effects
 * land in posting order. getCurrentPosition and isPlaying instead block on the main dispatcher.
 * loadMedia picks a source from the URL; PlayerEventListener then drives state callbacks and, once
 * playback starts, requestTrackInfo, whose group indices feed selectAudioTrack and
 * selectSubtitleTrack.
 */
package unnamed

import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ext.ffmpeg.FfmpegLibrary
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.text.Cue
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.SubtitleView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import ru.weltarel.wolfy.tv.androidstb.util.events.SendErrorMessageToServer
import ru.weltarel.wolfy.tv.appcore.model.App
import ru.weltarel.wolfy.tv.appcore.video.listener.AudioTrackInfoListener
import ru.weltarel.wolfy.tv.appcore.video.listener.SubtitleTrackListener
import java.util.ArrayList
import kotlin.math.max
import kotlin.math.min

class VideoPlayer(
    private val videoSurface: SurfaceView,
    private val subtitleView: SubtitleView,
    private val stateListener: VideoPlayer2.StateListener,
    private val bufferSizeMs: Int,
    private val tunnelingEnabled: Boolean,
    private val shutterListener: (Boolean) -> Unit
) : VideoPlayer2 {
    /**
     * Set to null by release; every method reaches it through ?. or ?.let, so after release player
     * work is skipped and the getters return -1 or false.
     */
    private var player: li1? = null
    private val playerListener = PlayerEventListener()
    private var progressListener: ((String?) -> Unit)? = null
    private var errorListener: (() -> Unit)? = null
    private var audioTrackListener: AudioTrackInfoListener? = null
    private var subtitleListener: SubtitleTrackListener? = null
    /**
     * These three are only read, never written, so every loadMedia starts with the same values:
     * true, window 0, position 0.
     */
    private var playWhenReady = true
    private var windowIndex = 0
    private var windowPosition: Long = 0
    /**
     * Read once at construction from the system resources; applyResizeMode sizes the surface
     * against these values.
     */
    private val screenWidth = Resources.getSystem().displayMetrics.widthPixels
    private val screenHeight = Resources.getSystem().displayMetrics.heightPixels
    /**
     * Only a stored name: init does not apply it, and applyResizeMode's else branch handles FILL
     * with MATCH_PARENT on both sides.
     */
    private var resizeMode = "RESIZE_MODE_FILL"
    /**
     * Main.immediate runs the block at once when already on the main thread; from any other thread
     * the caller blocks until the main thread runs it. With no player the result is -1.
     */
    override fun getCurrentPosition(): Long {
        return runBlocking(Dispatchers.Main.immediate) {
            player?.currentPosition ?: -1L
        }
    }

    override fun isPlaying(): Boolean {
        return runBlocking(Dispatchers.Main.immediate) {
            player?.isPlaying == true
        }
    }

    init {
        val context = App.getInstance()
        val trackSelector = DefaultTrackSelector(
            context,
            com.google.android.exoplayer2.trackselection.a.b()
        )
        // tunnelingEnabled from the constructor is passed into these selector parameters before
        // the player is built.
        trackSelector.M(
            trackSelector.o().j(true)
                .g(false)
                .i(true)
                .h(tunnelingEnabled).a()
        )

        val loadControl = ew(context)
        // bufferSizeMs is set on this object before it goes to the player builder below.
        loadControl.j(bufferSizeMs)
        loadControl.i(true)

        // On models matched by isProblematicDevice the renderers factory gets two extra calls with
        // 1f before it is built; other devices use the plain factory.
        val renderersFactory = (
            if (isProblematicDevice()) yv.b().c(1f).b(1f)
            else yv.b()
        ).a()

        // The main looper is passed to the builder alongside the track selector, load control and
        // renderers factory built above.
        player = li1.b(context, loadControl)
            .D(1)
            .C(trackSelector)
            .A(zv())
            .y(wu.m(App.getInstance()))
            .B(Looper.getMainLooper())
            .z(renderersFactory)
            .x()
        // The surface comes from videoSurface's holder at construction, and playerListener is
        // passed here and again to B in release.
        player?.g1(videoSurface.holder.surface)
        player?.s(playerListener)
    }

    override fun requestDuration(listener: (Long) -> Unit) {
        // The listener runs later on the player's looper thread, not before this method returns;
        // with no player it is never called.
        player?.let { exoPlayer ->
            Handler(exoPlayer.J()).post {
                listener(exoPlayer.duration)
            }
        }
    }

    override fun setOnAudioTrackInfoListener(listener: AudioTrackInfoListener?) {
        audioTrackListener = listener
    }

    override fun setOnSubtitleTrackListener(listener: SubtitleTrackListener?) {
        subtitleListener = listener
    }

    // Collects the playable audio and subtitle tracks and reports them to the listeners
    private fun requestTrackInfo() {
        // Audio renderers add to one shared list that is reported once at the end, while each text
        // renderer reports its own list, so two text renderers give two onSubtitleTracks calls.
        // Only tracks whose support equals C.FORMAT_HANDLED are listed, and each index entry is
        // the track's group index, so group 0 with three handled tracks gives three names and
        // indices [0, 0, 0].
        player?.let { exoPlayer ->
            Handler(exoPlayer.J()).post {
                val trackSelector = exoPlayer.q() as DefaultTrackSelector
                val mappedTrackInfo = z9.e(trackSelector.g())
                val defaultTrackSelectorParameters = trackSelector.v()
                val audioTracks: MutableList<String> = ArrayList()
                val audioIndex: MutableList<Int> = ArrayList()
                var audioTrackIndex = 0
                for (rendererIndex in 0 until mappedTrackInfo.c()) {
                    if (mappedTrackInfo.d(rendererIndex) == C.TRACK_TYPE_AUDIO) {
                        val trackGroup = mappedTrackInfo.e(rendererIndex)
                        val trackSelectionOverride = defaultTrackSelectorParameters.u(
                            rendererIndex,
                            trackGroup
                        )
                        for (groupIndex in 0 until trackGroup.f) {
                            val trackInfoFormats =
                                trackGroup.a(groupIndex)
                            for (trackIndex in 0 until trackInfoFormats.f) {
                                val format =
                                    trackGroup.a(groupIndex)
                                        .a(trackIndex)
                                val name = `as`(App.getInstance().resources).a(format)
                                if (mappedTrackInfo.f(
                                        rendererIndex,
                                        groupIndex,
                                        trackIndex
                                    ) == C.FORMAT_HANDLED
                                ) {
                                    audioTracks.add(name)
                                    audioIndex.add(groupIndex)
                                }
                            }
                        }
                        // The f of the override from the last audio renderer that has one wins;
                        // with no override the index stays 0.
                        if (trackSelectionOverride != null) {
                            audioTrackIndex = trackSelectionOverride.f
                        }
                    }
                    if (mappedTrackInfo.d(rendererIndex) == C.TRACK_TYPE_TEXT) {
                        val subtitleTracks: MutableList<String> = ArrayList()
                        val subtitleIndex: MutableList<Int> = ArrayList()
                        val trackGroup = mappedTrackInfo.e(rendererIndex)
                        val trackSelectionOverride = defaultTrackSelectorParameters.u(
                            rendererIndex,
                            trackGroup
                        )
                        for (groupIndex in 0 until trackGroup.f) {
                            for (trackIndex in 0 until trackGroup.a(groupIndex).f) {
                                val format =
                                    trackGroup.a(groupIndex)
                                        .a(trackIndex)
                                val name = `as`(App.getInstance().resources).a(format)
                                if (mappedTrackInfo.f(
                                        rendererIndex,
                                        groupIndex,
                                        trackIndex
                                    ) == C.FORMAT_HANDLED
                                ) {
                                    subtitleTracks.add(name)
                                    subtitleIndex.add(groupIndex)
                                }
                            }
                        }
                        // With no override for this renderer the reported selection is 0.
                        val subtitleTrackIndex = trackSelectionOverride?.f ?: 0
                        subtitleListener?.onSubtitleTracks(subtitleTracks, subtitleIndex, subtitleTrackIndex)
                    }
                }
                // Called even when no audio renderer exists, then with empty lists and index 0.
                audioTrackListener?.onAudioTracks(audioTracks, audioIndex, audioTrackIndex)
            }
        }
    }

    override fun loadMedia(url: String, options: PlaybackOptions?) {
        // Runs on the calling thread before anything is posted, so the check and its event happen
        // on each load.
        checkFfmpegSupport()
        player?.let { exoPlayer ->
            Handler(exoPlayer.J()).post {
                val mediaItemBuilder = at0.c().j(Uri.parse(url))
                applyMediaMetadata(mediaItemBuilder, options)
                exoPlayer.Z()
                exoPlayer.R()

                if (url.startsWith("file:///")) {
                    exoPlayer.c1(
                        d71.b(cv(App.getInstance()))
                            .b(mediaItemBuilder.a()),
                        true
                    )
                } else {
                    // An exception while building or setting the source only calls errorListener;
                    // the steps after this block still run.
                    try {
                        exoPlayer.b1(
                            when {
                                url.contains(".m3u8", ignoreCase = true) -> {
                                    HlsMediaSource.Factory(
                                        pv(
                                            cv(App.getInstance(), vv.b().c(true))
                                        )
                                    )
                                        .c(qv())
                                        .b(true)
                                        .a(
                                            mediaItemBuilder.g("application/x-mpegURL").a()
                                        )
                                }

                                url.contains(".mpd", ignoreCase = true) -> {
                                    val dataSourceFactory = cv(App.getInstance())
                                    DashMediaSource.Factory(
                                        com.google.android.exoplayer2.source.dash.c.a(
                                            dataSourceFactory
                                        ), dataSourceFactory
                                    )
                                        .a(
                                            mediaItemBuilder.g("application/dash+xml").a()
                                        )
                                }

                                else -> {
                                    d71.b(
                                        vv.b().c(true),
                                        ov().d(9)
                                    )
                                        .b(mediaItemBuilder.a())
                                }
                            }
                        )
                    } catch (e: Exception) {
                        errorListener?.invoke()
                    }
                }
                // Each load hands over the unchanged playWhenReady, windowIndex and
                // windowPosition, so playback starts at window 0, position 0.
                exoPlayer.c(playWhenReady)
                exoPlayer.j(windowIndex, windowPosition)
                exoPlayer.a()
            }
        }
    }

    override fun pause() {
        // Posted like the other controls, so the caller does not wait for the player to act.
        player?.let { exoPlayer ->
            Handler(exoPlayer.J()).post { exoPlayer.X() }
        }
    }

    override fun play() {
        player?.let { exoPlayer ->
            Handler(exoPlayer.J()).post { exoPlayer.Y() }
        }
    }

    override fun stop() {
        player?.let { exoPlayer ->
            Handler(exoPlayer.J()).post { exoPlayer.Z() }
        }
    }

    /**
     * stop posts first, the listener is passed to B at once, then S0 is posted. The posted lambdas
     * capture exoPlayer, so they still run after player is set to null here.
     */
    override fun release() {
        stop()
        player?.let { exoPlayer ->
            exoPlayer.B(playerListener)
            Handler(exoPlayer.J()).post { exoPlayer.S0() }
        }
        player = null
        progressListener = null
    }

    override fun setProgressListener(listener: (String?) -> Unit) {
        progressListener = listener
    }

    override fun seekTo(msec: Long) {
        player?.let { exoPlayer ->
            Handler(exoPlayer.J()).post {
                val duration = exoPlayer.duration
                // Clamps to [0, duration]. For example, 90000 with a duration of 60000 seeks to
                // 60000, and -5 seeks to 0. A negative (unknown) duration sets no upper bound.
                val pos = max(if (duration < 0) msec else min(msec, duration), 0L)
                // The window index from N() is passed through unchanged; only the position is
                // clamped.
                exoPlayer.j(exoPlayer.N(), pos)
            }
        }
    }

    override fun selectSubtitleTrack(idx: Int) {
        // Does nothing until the selector's g() returns track info. Every text renderer gets the
        // same setting: with idx 1 each one is passed false and an override for track 0 of group
        // 1; with a negative idx each is passed true. The parameters are applied once, after the
        // loop, through N.
        player?.let { exoPlayer ->
            Handler(exoPlayer.J()).post {
                val trackSelector = exoPlayer.q() as DefaultTrackSelector
                if (trackSelector.g() != null) {
                    val mappedTrackInfo = z9.e(trackSelector.g())
                    val defaultTrackSelectorParameters =
                        trackSelector.v()
                    val builder = defaultTrackSelectorParameters.r()
                    for (rendererIndex in 0 until mappedTrackInfo.c()) {
                        val type = mappedTrackInfo.d(rendererIndex)
                        if (type == C.TRACK_TYPE_TEXT) {
                            builder.e(rendererIndex)
                            // A negative index turns subtitles off
                            if (idx < 0) {
                                builder.m(rendererIndex, true)
                            } else {
                                builder.m(rendererIndex, false)
                                val selectionOverride =
                                    DefaultTrackSelector.SelectionOverride(
                                        idx,
                                        *intArrayOf(0)
                                    )
                                builder.n(
                                    rendererIndex, mappedTrackInfo.e(rendererIndex),
                                    selectionOverride
                                )
                            }
                        }
                    }
                    trackSelector.N(builder)
                }
            }
        }
    }

    override fun selectAudioTrack(idx: Int) {
        // Audio renderers with no track groups are left alone. There is no negative branch, so idx
        // 0 points every audio renderer with groups at track 0 of group 0, and this method offers
        // no off setting.
        player?.let { exoPlayer ->
            Handler(exoPlayer.J()).post {
                val trackSelector = exoPlayer.q() as DefaultTrackSelector
                // Nothing to select before the tracks are known.
                val mappedTrackInfo = trackSelector.g() ?: return@post
                val defaultTrackSelectorParameters =
                    trackSelector.v()
                val builder = defaultTrackSelectorParameters.r()
                for (rendererIndex in 0 until mappedTrackInfo.c()) {
                    val type = mappedTrackInfo.d(rendererIndex)
                    if (type == C.TRACK_TYPE_AUDIO) {
                        if (mappedTrackInfo.e(rendererIndex).f > 0
                        ) {
                            builder.e(rendererIndex)
                                .m(rendererIndex, false)
                            val override =
                                DefaultTrackSelector.SelectionOverride(
                                    idx,
                                    *intArrayOf(0)
                                )
                            builder.n(
                                rendererIndex, mappedTrackInfo.e(rendererIndex),
                                override
                            )
                        }
                    }
                }
                trackSelector.N(builder)
            }
        }
    }

    fun setOnErrorListener(listener: () -> Unit) {
        errorListener = listener
    }

    /**
     * surfaceRatio is width over height times the z factor from N0(), or 1 when N0() is null. For
     * a 1920x1080 frame with factor 1 the ratio is about 1.778, so FIXED_HEIGHT on a 1920x1080
     * screen gives 1080 high and 1920 wide. With no player only the gravity, the params and the
     * stored name change.
     */
    override fun applyResizeMode(resizeMode: String): String {
        val params = videoSurface.layoutParams as FrameLayout.LayoutParams
        player?.let { exoPlayer ->
            val width = exoPlayer.O0().a
            val height = exoPlayer.O0().b
            val surfaceRatio = width.toFloat() / height.toFloat() *
                    (exoPlayer.N0()?.z ?: 1F)
            // Until the first frame reports its size there is no ratio, so the modes that need it
            // leave the size as it was.
            val sizeKnown = width > 0 && height > 0
            // Unknown names fall to the else branch, giving MATCH_PARENT on both sides.
            when (resizeMode) {
                "RESIZE_MODE_FIXED_HEIGHT" -> {
                    if (sizeKnown) run {
                        params.height = screenHeight
                        params.width = (screenHeight * surfaceRatio).toInt()
                    }
                }

                "RESIZE_MODE_FIXED_WIDTH" -> {
                    if (sizeKnown) run {
                        params.width = screenWidth
                        params.height = (screenWidth / surfaceRatio).toInt()
                    }
                }

                "RESIZE_MODE_ZOOM" -> {
                    // ZOOM ignores the ratio and doubles both screen sizes, so it applies even
                    // before the size is known.
                    run {
                        params.width = screenWidth * 2
                        params.height = screenHeight * 2
                    }
                }

                "RESIZE_MODE_FIT" -> if (sizeKnown) {
                    // The video ratio is compared with the screen ratio: a 4:3 video (about 1.333)
                    // on a 1920x1080 screen (about 1.778) takes the else branch, so height 1080
                    // and width 1440.
                    if (surfaceRatio > screenWidth.toFloat() / screenHeight) {
                        params.width = screenWidth
                        params.height =
                            (screenWidth / surfaceRatio).toInt()
                    } else {
                        params.height = screenHeight
                        params.width = (screenHeight.toFloat() * surfaceRatio).toInt()
                    }
                }

                else -> {
                    run {
                        params.width = ViewGroup.LayoutParams.MATCH_PARENT
                        params.height = ViewGroup.LayoutParams.MATCH_PARENT
                    }
                }
            }
        }

        // Centering keeps oversized layouts such as ZOOM spilling over both edges equally rather
        // than off one side.
        params.gravity = Gravity.CENTER

        // Assigning layoutParams back makes the view request a new layout; changing the fields
        // alone would not.
        videoSurface.layoutParams = params

        // The requested name is stored and returned as given, even when no branch matched it or no
        // player existed.
        this.resizeMode = resizeMode
        return resizeMode
    }

    override fun getResizeMode(): String {
        return resizeMode
    }

    /**
     * Null options leave the builder unchanged; otherwise the DRM UUID and license URI are set on
     * it. loadMedia ignores the returned builder, which is the same object it passed in.
     */
    private fun applyMediaMetadata(
        mediaItemBuilder: at0.c,
        options: PlaybackOptions?
    ): at0.c {
        options?.let {
            mediaItemBuilder.d(it.drmUuid)
                .c(it.drmLicenseUri)
        }
        return mediaItemBuilder
    }

    private fun checkFfmpegSupport() {
        // When d() is false only an error event is posted; loading goes on.
        if (!FfmpegLibrary.d()) {
            Events.post(
                SendErrorMessageToServer(
                    "Exoplayer audio decoder capabilities limited",
                    "Failed to load ffmpeg ffmpegJNI library"
                )
            )
        }
    }

    /**
     * Passed to the player in init and passed to B in release; its callbacks feed stateListener,
     * progressListener, subtitleView and shutterListener.
     */
    private inner class PlayerEventListener : m41.e {
        /**
         * Errors go to progressListener as text. A ye0.e cause sends only its h field; a ye0.c
         * cause sends error.message, its own message and g.a joined in one string.
         */
        override fun A(error: d30) {
            // error.message alone is sent when the cause is of a type not listed, when there is no
            // cause, or when building the detailed message throws.
            error.cause?.let { cause ->
                try {
                    when (cause) {
                        is ye0.e -> {
                            progressListener?.invoke(
                                "${cause.h}"
                            )
                        }

                        is ye0.c -> {
                            progressListener?.invoke(
                                "${error.message}: ${cause.message} ${cause.g.a}"
                            )
                        }

                        is me -> {
                            progressListener?.invoke(
                                "${error.message}: Behind live window"
                            )
                        }

                        else -> progressListener?.invoke(error.message)
                    }
                } catch (e: Exception) {
                    progressListener?.invoke(error.message)
                }
            } ?: progressListener?.invoke(error.message)
        }

        override fun C() {
            super.C()
            // shutterListener gets false here and true when S receives state 1.
            shutterListener(false)
        }

        override fun G(cues: List<Cue>) {
            subtitleView.setCues(cues)
        }

        override fun S(playbackState: Int) {
            // 1, 2 and 3 pass through unchanged, 4 becomes 5 and any other value becomes 0. This
            // leaves 4 free for the playing signal sent from m0.
            var mediaState = 0
            when (playbackState) {
                1 -> {
                    mediaState = 1
                    shutterListener(true)
                }

                2 -> {
                    mediaState = 2
                }

                3 -> {
                    mediaState = 3
                }

                4 -> {
                    mediaState = 5
                }
            }
            stateListener.onStateChanged(mediaState)
        }

        override fun m0(isPlaying: Boolean) {
            // Each switch to playing sends state 4 and re-runs requestTrackInfo, so track lists
            // are reported again on every resume; a switch away sends 3.
            if (isPlaying) {
                stateListener.onStateChanged(4)
                requestTrackInfo()
            } else {
                stateListener.onStateChanged(3)
            }
        }
    }

    private fun isProblematicDevice(): Boolean {
        // The system property is preferred and Build.MODEL is used when it is null. A
        // case-insensitive substring match against any entry of deviceModels counts.
        val model = DeviceProperties.getSystemProperty("ro.product.ota.model") ?: Build.MODEL
        return deviceModels.any { model.contains(it, true) }
    }

    companion object {
        private val deviceModels = arrayOf(
            "vermax"
        )

        /**
         * All five names are strings applyResizeMode handles, though FILL has no case of its own
         * and reaches the else branch.
         */
        fun getResizeModes(): Array<String> {
            return arrayOf(
                "RESIZE_MODE_FIT",
                "RESIZE_MODE_ZOOM",
                "RESIZE_MODE_FILL",
                "RESIZE_MODE_FIXED_HEIGHT",
                "RESIZE_MODE_FIXED_WIDTH"
            )
        }
    }
}
