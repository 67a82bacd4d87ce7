/*
 * Wraps LibVLC behind the VideoPlayer2 interface, drawing video on one SurfaceView and subtitles
 * on a second, translucent one above it. The public loadMedia resets track polling, builds the
 * LibVLC instance and MediaPlayer when they are missing, attaches both surfaces and starts
 * playback. LibVLC events then arrive in onEvent, which passes numeric states to the StateListener
 * and polls track counts until they settle before reporting subtitle and audio tracks. The LibVLC
 * and MediaPlayer handles live in the companion object, so every instance shares them. Decoder
 * settings apply at the next load, and the audio option only when a new MediaPlayer is built.
 */
package unnamed

import android.app.ActivityManager
import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout
import android.widget.Toast
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.interfaces.IVLCVout
import org.videolan.libvlc.util.AndroidUtil
import ru.weltarel.wolfy.tv.appcore.video.listener.AudioTrackInfoListener
import ru.weltarel.wolfy.tv.appcore.video.listener.SubtitleTrackListener

class VlcVideoPlayer(private val surfaceView: SurfaceView, private val subtitleSurfaceView: SurfaceView, stateListener: VideoPlayer2.StateListener?) : VideoPlayer2, IVLCVout.Callback, MediaPlayer.EventListener, IVLCVout.OnNewVideoLayoutListener {

    /**
     * Orders track descriptions by name through NameComparator; buildAudioTrackList uses it, so
     * audio list positions follow name order rather than LibVLC's id order.
     */
    internal class TrackNameComparator : Comparator<MediaPlayer.TrackDescription> {

        override fun compare(left: MediaPlayer.TrackDescription, right: MediaPlayer.TrackDescription): Int {
            return NameComparator.compare(left.name, right.name)
        }
    }


    private var playbackListener: ((String?) -> Unit)? = null
    private var pausable = false // Whether the current media can be paused
    /**
     * Filled by updateSpuTracks and null when the player reports no subtitle tracks;
     * resetTrackState clears it on each load.
     */
    private var spuTracks: Array<MediaPlayer.TrackDescription>? = null
    private var resizeMode = RESIZE_MODE_FILL
    private var surfaceWidth = 0
    private var surfaceHeight = 0
    private var media: Media? = null
    private var resumePending = false // Set after the delayed stop; play() then restores savedPosition
    private var savedPosition = 0f
    private var pauseHandler: Handler? = null
    private var subtitleTrackListener: SubtitleTrackListener? = null
    private var audioTrackInfoListener: AudioTrackInfoListener? = null
    /**
     * The track counts seen by the previous checkTrackChanges call, compared with the current
     * counts to tell when the lists stop changing.
     */
    private var lastSpuTrackCount = 0
    private var lastAudioTrackCount = 0
    /**
     * Counts checkTrackChanges calls whose counts matched the previous call; a mismatch does not
     * reset it, and only resetTrackState does.
     */
    private var stableCount: Byte = 0
    /**
     * While true, Buffering and ESAdded events run checkTrackChanges; it also decides whether a
     * Playing event reports state 4.
     */
    private var trackRefreshEnabled = true
    /**
     * Set when the URL ends in .m3u8 in any case; only then does selectAudioTrack translate the
     * index through mapAudioTrackIndex.
     */
    private var isHls = false
    /**
     * Target time in milliseconds for onEvent to re-apply once; 0 means no seek is pending.
     */
    private var seekTarget: Long = 0
    /**
     * The audio list last reported to the listener, in name order; listeners pass its ids back to
     * selectAudioTrack.
     */
    private var audioTracks: List<TrackInfo> = emptyList()

    private var surfaceHolder: SurfaceHolder? = null
    private var stateCallback: VideoPlayer2.StateListener? = stateListener

    /**
     * loadMedia handles only 0, 1 and 2; -1 or any other value leaves the Media's hardware decoder
     * settings untouched.
     */
    private var hwDecoderMode = -1
    private var useMediaCodec: Boolean = false
    private var useMeanAudio: Boolean = false

    /**
     * Any existing pair is released first, which also reports state 1 to the listener. On failure
     * the error is shown as a toast and logged, and any handle not yet built stays null.
     */
    private fun initPlayer() {
        if (mediaPlayer != null && libVlc != null) {
            releaseResources()
        }

        try {
            val commandList = ArrayList<String>().apply {
                add("--http-reconnect")
                add("--no-drop-late-frames")
                add("--no-skip-frames")
                add("--no-hdtv-fix")
                val external = "--vout=android_display,none"
                val gles2 = "--vout=gles2,none"
                // gles2 is chosen only when the device reports GLES 2 or newer and Build.DEVICE
                // equals "BO"; every other device gets android_display.
                val vout: String = if (!supportsGles2() || !isBoDevice()) external else gles2
                add(vout)
                add("--deinterlace-mode=blend")
                add("--swscale-mode=0")
                add("--play-and-stop")
                // The encoding value follows as a separate argument.
                add("--subsdec-encoding")
                add("UTF-8")
            }

            libVlc = LibVLC(surfaceView.context, commandList)

            // Kept so loadMedia can attach its surface and releaseResources can reset its format.
            surfaceHolder = surfaceView.holder.apply {
                setFormat(PixelFormat.RGBX_8888)
                setKeepScreenOn(true)
            }

            // "mean" is passed only when setUseMeanAudio(true) was called before this player was
            // built.
            mediaPlayer = MediaPlayer(libVlc, if (useMeanAudio) "mean" else null).apply {
                setEventListener(this@VlcVideoPlayer)
            }
        } catch (e: Exception) {
            Toast.makeText(surfaceView.context, "Error in creating player!", Toast.LENGTH_LONG).show()
            Log.e("VlcVideoPlayer", e.toString())
        }
    }

    private fun supportsGles2(): Boolean {
        val activityManager = surfaceView.context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val configInfo = activityManager.deviceConfigurationInfo
        // Parses the reported version string, so "3.0" gives 3.0 and passes.
        return configInfo.glEsVersion.toDouble() >= 2.0
    }

    private fun isBoDevice(): Boolean {
        return Build.DEVICE == "BO"
    }

    /**
     * Builds the player on demand, rebinds both surfaces and starts the new medium; the public
     * overload resets track state before calling this.
     */
    private fun loadMedia(url: String) {
        if (mediaPlayer == null || libVlc == null) {
            initPlayer()
        }

        // Removes any delayed stop from pause() so it cannot stop the new medium, and clears
        // resumePending so play() will not seek to the old position.
        cancelPendingPause()

        try {
            mediaPlayer?.vlcVout?.let {
                // Views still attached from the previous load are detached before the surfaces are
                // set again.
                if (it.areViewsAttached()) it.detachViews()

                // surfaceHolder is set by initPlayer; if that failed, the !! throws and the outer
                // catch shows the error toast.
                it.setVideoSurface(surfaceHolder!!.surface, surfaceHolder)

                // The subtitle surface sits above the video surface with a translucent format, so
                // only subtitle pixels cover the video.
                subtitleSurfaceView.setZOrderMediaOverlay(true)
                val subtitleRelativeHolder = subtitleSurfaceView.holder
                subtitleRelativeHolder.setFormat(PixelFormat.TRANSLUCENT)
                it.setSubtitlesSurface(subtitleRelativeHolder.surface, subtitleRelativeHolder)

                // Registered before attachViews so the surface callbacks from this attach reach
                // onSurfacesCreated; attach errors are swallowed and playback is still started.
                it.addCallback(this)
                try {
                    it.attachViews(this)
                } catch (ex: Exception) {
                }
            }

             media = Media(libVlc, AndroidUtil.LocationToUri(url)).apply {
                 addOption(":network-caching=1500")
                 // With useMediaCodec on Lollipop or later the option becomes
                 // ":codec=mediacodec_ndk,all"; with it off, ":codec=all".
                 val mediaCodecModules = if (useMediaCodec) {
                     (if (AndroidUtil.isLolliPopOrLater) "mediacodec_ndk" else "mediacodec_jni") + ","
                 } else {
                     ""
                 }
                 addOption(":codec=" + mediaCodecModules + "all")
                 addOption(":video-paused")
                 addOption(":clock-jitter=0")
                 addOption(":clock-synchro=0")
                 // Mode 0 lets useMediaCodec turn hardware decoding on without forcing it; modes 1
                 // and 2 force it on whatever useMediaCodec says.
                 when (hwDecoderMode) {
                     0 -> {
                         setHWDecoderEnabled(useMediaCodec, false)
                     }
                     1, 2 -> {
                         setHWDecoderEnabled(true, true)
                         // Mode 1 also turns off direct rendering
                         if (hwDecoderMode == 1) {
                             addOption(":no-mediacodec-dr")
                             addOption(":no-omxil-dr")
                         }
                     }
                 }
            }

            mediaPlayer?.media = media
            mediaPlayer?.play()
            // The player holds the medium now, so this reference is released here and not again
            // at teardown.
            media?.release()
            media = null
        } catch (ex: Exception) {
            Toast.makeText(surfaceView.context, "Error in creating media", Toast.LENGTH_LONG).show()
            Log.e("VlcVideoPlayer", ex.toString())
        }
    }

    override fun loadMedia(url: String, playbackOptions: PlaybackOptions?) {
        resetTrackState()
        // For example "live/index.M3U8" sets isHls. Track state and the seek target are reset
        // first so events from the new medium rebuild the lists from scratch.
        isHls = url.endsWith(".m3u8", ignoreCase = true)
        seekTarget = 0
        loadMedia(url)
    }

    override fun getCurrentPosition(): Long {
        // Time in milliseconds; a player must exist, or the !! throws.
        return mediaPlayer!!.time
    }

    override fun getResizeMode(): String {
        return resizeMode
    }

    /**
     * The target is kept so that a later TimeChanged event still behind it triggers one more seek.
     */
    override fun seekTo(position: Long) {
        mediaPlayer?.time = position
        seekTarget = position
    }

    override fun requestDuration(listener: (Long) -> Unit) {
        // The listener is called at once with the player's current length, before this method
        // returns.
        val length: Long = mediaPlayer!!.length
        listener(length)
    }

    override fun play() {
        mediaPlayer?.play()

        // Seek to saved position if we're resuming
        if (resumePending) {
            // Restores the fraction saved by pauseIfPlaying, so 0.25 resumes a quarter of the way
            // through.
            mediaPlayer?.position = savedPosition
            resumePending = false
        }
    }

    override fun stop() {
        mediaPlayer?.stop()
        // Clearing the flag makes a later play() start without restoring the saved position.
        resumePending = false
    }

    override fun release() {
        // Before releaseResources, which drops the holder.
        surfaceHolder?.setKeepScreenOn(false)
        releaseResources()
        // Listeners are cleared only after releaseResources, so its state-1 report still reaches
        // the state listener.
        stateCallback = null
        playbackListener = null
    }

    override fun applyResizeMode(resizeMode: String): String {
        // Sized from setSurfaceSize values; with 0x0, every mode except FILL ends with 0x0 params.
        // Without a player the mode is unchanged and the params keep the full surface size.
        val lp = createLayoutParams(surfaceWidth, surfaceHeight)

        surfaceView.layoutParams = lp
        subtitleSurfaceView.layoutParams = lp

        var newMode: String? = null

        mediaPlayer?.let {
            it.vlcVout.setWindowSize(surfaceWidth, surfaceHeight)

            val track = it.currentVideoTrack
            val videoWidth = track?.width ?: 0
            val videoHeight = track?.height ?: 0

            when (resizeMode) {
                RESIZE_MODE_FIT -> {
                    if (videoWidth != 0 && videoHeight != 0) {
                        // Example: a 1920x800 video in a 1280x720 surface gives 2.4 against 1.78,
                        // so the view becomes 1280x533.
                        val videoRatio = videoWidth.toFloat() / videoHeight
                        val surfaceRatio = surfaceWidth.toFloat() / surfaceHeight

                        if (videoRatio > surfaceRatio) {
                            // Video is wider - fit to width
                            lp.width = surfaceWidth
                            lp.height = (surfaceWidth / videoRatio).toInt()
                        } else {
                            // Video is taller - fit to height
                            lp.height = surfaceHeight
                            lp.width = (surfaceHeight * videoRatio).toInt()
                        }
                        newMode = RESIZE_MODE_FIT
                    } else {
                        // Video size not known yet
                        return RESIZE_MODE_FIT
                    }
                }
                RESIZE_MODE_FILL -> {
                    lp.width = FrameLayout.LayoutParams.MATCH_PARENT
                    lp.height = FrameLayout.LayoutParams.MATCH_PARENT
                    newMode = RESIZE_MODE_FILL
                }
                RESIZE_MODE_ZOOM -> {
                    // Doubles both sides, so 1280x720 becomes 2560x1440, centred by
                    // Gravity.CENTER.
                    lp.width = surfaceWidth * 2
                    lp.height = surfaceHeight * 2
                    newMode = RESIZE_MODE_ZOOM
                }
                RESIZE_MODE_FIXED_16_9 -> {
                    val aspectRatio = 16f / 9f
                    // Example: a 1280x1024 surface gives 1280/1.78 = 720, which fits, so 1280x720.
                    if (surfaceWidth / aspectRatio <= surfaceHeight) {
                        lp.width = surfaceWidth
                        lp.height = (surfaceWidth / aspectRatio).toInt()
                    } else {
                        lp.height = surfaceHeight
                        lp.width = (surfaceHeight * aspectRatio).toInt()
                    }
                    newMode = RESIZE_MODE_FIXED_16_9
                }
                RESIZE_MODE_FIXED_4_3 -> {
                    val aspectRatio = 4f / 3f
                    // Example: a 1920x1080 surface gives 1440 > 1080, so the height stays 1080 and
                    // the width becomes 1440.
                    if (surfaceWidth / aspectRatio <= surfaceHeight) {
                        lp.width = surfaceWidth
                        lp.height = (surfaceWidth / aspectRatio).toInt()
                    } else {
                        lp.height = surfaceHeight
                        lp.width = (surfaceHeight * aspectRatio).toInt()
                    }
                    newMode = RESIZE_MODE_FIXED_4_3
                }
            }

            // Any mode string not matched above falls back to FILL.
            if (newMode == null) {
                lp.width = FrameLayout.LayoutParams.MATCH_PARENT
                lp.height = FrameLayout.LayoutParams.MATCH_PARENT
                newMode = RESIZE_MODE_FILL
            }

            newMode?.let { this@VlcVideoPlayer.resizeMode = it }
        }

        surfaceView.layoutParams = lp

        return resizeMode
    }

    override fun selectSubtitleTrack(index: Int) {
        // Values below -1 are ignored; -1 and track ids reach the player unchanged.
        if (index < -1) return
        mediaPlayer?.spuTrack = index
    }

    @Synchronized
    override fun selectAudioTrack(i: Int) {
        if (i < -1) return
        // For HLS the caller's id is translated through the stored list; the lock is this player
        // instance.
        mediaPlayer?.audioTrack = if (isHls) mapAudioTrackIndex(i) else i
    }

    override fun setProgressListener(listener: (String?) -> Unit) {
        playbackListener = listener
    }

    override fun setOnSubtitleTrackListener(listener: SubtitleTrackListener?) {
        subtitleTrackListener = listener
    }

    override fun setOnAudioTrackInfoListener(listener: AudioTrackInfoListener?) {
        audioTrackInfoListener = listener
    }

    override fun isPlaying(): Boolean {
        return mediaPlayer?.isPlaying ?: false
    }

    override fun pause() {
        if ((mediaPlayer?.isPlaying) == true) {
            // Known length: pause now, then a stop 300 ms later. Zero or negative length: stop at
            // once, which sets no resumePending, so play() does no seek.
            if (mediaPlayer?.getLength() ?: 0L > 0L) {
                // Known length — pause, then stop after a short delay
                mediaPlayer?.pause()
                schedulePause()
            } else {
                // Unknown length — stop
                mediaPlayer?.stop()
            }
        }
    }

    private fun schedulePause() {
        // Replacing the handler keeps at most one delayed stop pending; the callback runs on the
        // main thread.
        cancelPendingPause()
        pauseHandler = Handler(Looper.getMainLooper())
        val delayMs = 300
        pauseHandler?.postDelayed({ this@VlcVideoPlayer.pauseIfPlaying() }, delayMs.toLong())
    }

    /**
     * Called from loadMedia and on each Paused event, so a Paused event that arrives before the
     * delay ends removes the delayed stop.
     */
    private fun cancelPendingPause() {
        resumePending = false
        pauseHandler?.removeCallbacksAndMessages(null)
    }

    /**
     * Read at each media load, not at player creation.
     */
    fun setHwDecoderMode(mode: Int) {
        hwDecoderMode = mode
    }

    fun isUsingMediaCodec(): Boolean {
        return useMediaCodec
    }

    fun setUseMeanAudio(useMeanAudio: Boolean) {
        this.useMeanAudio = useMeanAudio
    }

    fun setUseMediaCodec(useMediaCodec: Boolean) {
        this.useMediaCodec = useMediaCodec
    }

    /**
     * These sizes are used only by applyResizeMode and must be set before it.
     */
    fun setSurfaceSize(width: Int, height: Int) {
        surfaceWidth = width
        surfaceHeight = height
    }

    /**
     * Handles LibVLC media player events.
     */
    override fun onEvent(event: MediaPlayer.Event?) {
        if (event == null) return

        when (event.type) {
            MediaPlayer.Event.EndReached -> stateCallback?.onStateChanged(5)
            MediaPlayer.Event.TimeChanged -> {
                // Re-apply a pending seek while playback time is still behind it
                if (seekTarget > 0 && event.timeChanged < seekTarget) {
                    // Example: after seekTo(60000), a TimeChanged at 1200 sets the time to 60000
                    // and clears the target, so it is re-applied only once.
                    mediaPlayer?.time = seekTarget
                    seekTarget = 0
                }
            }
            // Buffering at 0 or below reports 2, at 100 or above reports 3 then 4 in that order,
            // and values in between report nothing; each event also feeds the track poll.
            MediaPlayer.Event.Buffering -> {
                if (event.buffering <= 0.0f) stateCallback?.onStateChanged(2)
                else if (event.buffering >= 100.0f) {
                    stateCallback?.onStateChanged(3)
                    stateCallback?.onStateChanged(4)
                }
                if (trackRefreshEnabled) checkTrackChanges()
            }
            MediaPlayer.Event.Playing -> {
                // Once polling has ended, Playing reports 4; while polling, state 4 comes only
                // from full buffering.
                if (!trackRefreshEnabled) stateCallback?.onStateChanged(4)
            }
            MediaPlayer.Event.EncounteredError -> {
                Log.i("VlcVideoPlayer", "EncounteredError")
                stateCallback?.onStateChanged(5)
                playbackListener?.invoke(null)
            }
            MediaPlayer.Event.Paused -> {
                cancelPendingPause()
                stateCallback?.onStateChanged(3)
            }
            MediaPlayer.Event.ESAdded -> {
                if (trackRefreshEnabled) checkTrackChanges()
            }
            MediaPlayer.Event.Vout -> {
                // Surfaces are refreshed whenever at least one video output exists.
                if (event.voutCount > 0) mediaPlayer?.updateVideoSurfaces()
            }
            MediaPlayer.Event.PausableChanged -> pausable = event.pausable
        }
    }

    /**
     * Checks whether the track counts have stopped changing; once they are stable,
     * reports subtitle and audio tracks and stops further checks.
     */
    private fun checkTrackChanges() {
        // Example: calls seeing (1 subtitle, 2 audio) five times: the first differs from the
        // initial (0, 0), the next four match, and the fourth match reports. A medium with no
        // tracks matches (0, 0) at once and reports on the fourth call.
        val currentSpu = mediaPlayer!!.spuTracksCount
        val currentAudio = mediaPlayer!!.audioTracksCount

        if (lastSpuTrackCount == currentSpu && lastAudioTrackCount == currentAudio) {
            stableCount++
            if (stableCount > 3) {
                trackRefreshEnabled = false
                extractSubtitles()
                audioTracks = buildAudioTrackList()
                notifyAudioTracks(audioTracks)
                return
            }
        }
        lastSpuTrackCount = currentSpu
        lastAudioTrackCount = currentAudio
    }

    private fun pauseIfPlaying() {
        if (mediaPlayer != null && mediaPlayer!!.isPlaying) {
            // Stores the position as a fraction of the length, which play() writes back once
            // resumePending is set.
            savedPosition = mediaPlayer!!.position
            surfaceView.isSaveEnabled = true

            surfaceView.isEnabled = false
            mediaPlayer?.stop()
            resumePending = true
        }
        // Cleared whether or not playback was stopped, so a new pause schedules afresh.
        pauseHandler = null
    }

    override fun onSurfacesCreated(vlcVout: IVLCVout?) {
        val w = surfaceView.width
        val h = surfaceView.height

        // A zero width or height logs and skips sizing; scale 0 lets LibVLC fit the video to the
        // window itself.
        if (w * h == 0) {
            Log.e("VlcVideoPlayer", "Invalid surface size")
            return
        }

        mediaPlayer!!.vlcVout.setWindowSize(w, h)
        mediaPlayer!!.setScale(0F)
    }

    override fun onSurfacesDestroyed(vlcVout: IVLCVout?) {
        Log.e("VlcVideoPlayer", "onSurfacesDestroyed")
    }

    /**
     * Layout changes are ignored; sizing comes from onSurfacesCreated and applyResizeMode.
     */
    override fun onNewVideoLayout(vlcVout: IVLCVout?, width: Int, height: Int, visibleWidth: Int, visibleHeight: Int, sarNum: Int, sarDen: Int) {
    }

    private fun releaseResources() {
        // A second call returns here and does nothing. Because the handles are shared, releasing
        // through one instance releases them for all.
        if (libVlc == null) return

        media?.release()
        stateCallback?.onStateChanged(1)

        // The callback and views are removed before the player is released, and LibVLC goes last
        // because the player was built from it.
        mediaPlayer?.vlcVout?.let {
            it.removeCallback(this)
            it.detachViews()
        }
        mediaPlayer?.release()
        mediaPlayer = null

        resetSurfaceFormat(surfaceHolder)
        surfaceHolder = null

        libVlc?.release()
        libVlc = null
    }

    private fun resetTrackState() {
        lastSpuTrackCount = 0
        lastAudioTrackCount = 0
        stableCount = 0
        trackRefreshEnabled = true
        spuTracks = null
    }

    private fun resetSurfaceFormat(surfaceHolder: SurfaceHolder?) {
        // Ends with the holder opaque, leaving the RGBX format set by initPlayer behind.
        surfaceHolder?.setFormat(PixelFormat.TRANSPARENT)
        surfaceHolder?.setFormat(PixelFormat.OPAQUE)
    }

    private fun notifyAudioTracks(trackInfoList: List<TrackInfo>) {
        // currentIndex is the selected track id, not a position in the lists.
        val currentIndex = mediaPlayer!!.audioTrack
        val trackNames = ArrayList<String>()
        val trackIds = ArrayList<Int>()

        for (trackInfo in trackInfoList) {
            // Entries with id -1 are left out of both lists, which stay parallel.
            if (trackInfo.id != -1) {
                trackNames.add(trackInfo.name)
                trackIds.add(trackInfo.id)
            }
        }

        audioTrackInfoListener?.onAudioTracks(trackNames, trackIds, currentIndex)
    }

    private fun updateSpuTracks() {
        // Track descriptions are only fetched when the count is above zero.
        spuTracks = if (mediaPlayer!!.spuTracksCount > 0) mediaPlayer!!.spuTracks else null
    }

    private fun mapAudioTrackIndex(playerIndex: Int): Int {
        val scanned = buildAudioTrackList()
        // If the count changed, the stored list is replaced and listeners are told; matching then
        // runs against the new list.
        if (scanned.size != audioTracks.size) {
            audioTracks = scanned
            notifyAudioTracks(scanned)
        }

        return try {
            // Finds the caller's id in the stored list, takes its uid, and returns the id of the
            // rescanned track with that uid; an unmatched id is returned unchanged.
            val uid = audioTracks.firstOrNull { it.id == playerIndex }?.uid
            val vlcIndex = uid?.let { u -> scanned.firstOrNull { it.uid == u }?.id }
            vlcIndex ?: playerIndex
        } catch (e: Exception) {
            Log.e("VlcVideoPlayerWrapper", e.toString())
            playerIndex
        }
    }

    private fun extractBracketText(input: String): String {
        // Non-greedy, so "Track 1 [eng] [5.1]" gives "[eng]" with its brackets; names without
        // brackets come back whole.
        val matchResult: MatchResult? = Regex("""\[(.*?)]""").find(input)
        return matchResult?.value ?: input // fallback to original string if no match
    }

    private fun extractSubtitles() {
        DebugLog.debug("extractSubtitles, mSubtitleTracksList is null =" + (spuTracks == null).toString())
        updateSpuTracks()
        // Titles and ids are reported in player order together with the selected id; with no
        // tracks both lists are null.
        val currentSpuTrack = mediaPlayer!!.spuTrack
        val titles = ArrayList<String>()
        val ids = ArrayList<Int>()
        val tracks = spuTracks
        if (tracks != null) {
            for (desc in tracks) {
                titles.add(extractBracketText(desc.name))
                ids.add(desc.id)
            }

            subtitleTrackListener?.onSubtitleTracks(titles, ids, currentSpuTrack)
        } else {
            subtitleTrackListener?.onSubtitleTracks(null, null, currentSpuTrack)
        }
    }

    private fun buildAudioTrackList(): List<TrackInfo> {
        // Capacity is clamped at 0 so a negative count cannot make ArrayList throw.
        val result = ArrayList<TrackInfo>(mediaPlayer!!.audioTracksCount.coerceAtLeast(0))

        if (mediaPlayer!!.audioTracksCount > 0) {
            val poolTracks = mediaPlayer!!.audioTracks.sortedWith(TrackNameComparator())
            for ((index, desc) in poolTracks.withIndex()) {
                result.add(TrackInfo(desc.id, extractBracketText(desc.name), index))
            }
        }
        return result
    }

    companion object {
        /**
         * Shared by every instance: creating or releasing through one player replaces or drops
         * them for all.
         */
        private var mediaPlayer: MediaPlayer? = null
        private var libVlc : LibVLC? = null
        fun getResizeModes() : Array<String?> {
            // All five modes, zoom first.
            return arrayOf(RESIZE_MODE_ZOOM, RESIZE_MODE_FILL, RESIZE_MODE_FIT, RESIZE_MODE_FIXED_16_9, RESIZE_MODE_FIXED_4_3)
        }

        private const val RESIZE_MODE_ZOOM = "RESIZE_MODE_ZOOM"
        private const val RESIZE_MODE_FILL = "RESIZE_MODE_FILL"
        private const val RESIZE_MODE_FIT = "RESIZE_MODE_FIT"
        private const val RESIZE_MODE_FIXED_16_9 = "RESIZE_MODE_16_9"
        private const val RESIZE_MODE_FIXED_4_3 = "RESIZE_MODE_FIXED_4_3"
    }


    // Centered layout params of the given size with no side margins
    private fun createLayoutParams(containerWidth: Int, containerHeight: Int): FrameLayout.LayoutParams {
        return FrameLayout.LayoutParams(containerWidth, containerHeight, Gravity.CENTER).apply {
            leftMargin = 0
            rightMargin = 0
        }
    }
}
