/*
 * Stand-in for LibVLC's MediaPlayer (org.videolan.libvlc). No decoding: it keeps its LibVLC, audio output and
 * medium, takes what the medium holds from its description and reports events on the main looper as an engine
 * would. Time moves only when set; adaptive media (.m3u8, .mpd) get new track ids on every start; udp and rtp
 * streams cannot be paused.
 */
package org.videolan.libvlc

import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import org.videolan.libvlc.interfaces.IVLCVout

class MediaPlayer(val libVLC: LibVLC?, val audioOutput: String?) {
    class Event(val type: Int, val timeChanged: Long, val buffering: Float, val voutCount: Int, val pausable: Boolean) {
        companion object {
            const val Buffering = 1; const val Playing = 2; const val Paused = 3; const val Stopped = 4
            const val EndReached = 5; const val EncounteredError = 6; const val TimeChanged = 7
            const val PausableChanged = 8; const val Vout = 9; const val ESAdded = 10
        }
    }

    interface EventListener {
        fun onEvent(event: Event?)
    }

    class TrackDescription(val id: Int, val name: String)

    private val handler = Handler(Looper.getMainLooper())
    private val vout = Vout()
    private var listener: EventListener? = null
    private var start = 0 // counts starts and stops; events of an ended start are dropped
    private var started = false
    private var pausable = false
    private var esAdded = 0 // elementary streams added: video, then audio, then subtitles
    private var firstEsId = 0
    private var nextEsId = 0
    private var ms = 0L
    private var audioId = -1
    private var spuId = -1
    var isReleased = false
        private set
    var isPlaying = false
        private set
    val vlcVout: IVLCVout get() = vout

    var media: Media? = null
        set(value) {
            stop()
            value?.retain()
            field?.release()
            field = value
        }

    fun setEventListener(listener: EventListener?) {
        this.listener = listener
    }

    fun play() {
        val m = media ?: return
        if (isPlaying) return
        isPlaying = true
        if (started) return post { fire(Event.Playing) } // resume after pause
        started = true
        start++
        val d = m.description
        val videos = if (d.width > 0) 1 else 0
        val count = videos + d.audioTracks.size + d.subtitleTracks.size
        ms = 0
        esAdded = 0
        audioId = -1
        spuId = -1
        firstEsId = if (m.uri.path.orEmpty().let { it.endsWith(".m3u8") || it.endsWith(".mpd") }) nextEsId else 0
        nextEsId += count
        pausable = m.uri.scheme != "udp" && m.uri.scheme != "rtp"
        post { fire(Event.Buffering) }
        if (d.error != null) return post {
            started = false
            isPlaying = false
            fire(Event.EncounteredError)
        }
        repeat(count) {
            post {
                // The engine selects the first audio track once it is added.
                if (esAdded++ == videos && d.audioTracks.isNotEmpty()) audioId = firstEsId + videos
                fire(Event.ESAdded)
            }
        }
        for (b in listOf(25f, 50f, 75f, 100f)) post { fire(Event.Buffering, buffering = b) }
        post {
            fire(Event.Playing)
            fire(Event.PausableChanged)
            fire(Event.TimeChanged, ms)
            if (videos > 0) fire(Event.Vout)
        }
    }

    fun pause() {
        if (!isPlaying || !pausable) return // a stream that cannot be held keeps playing
        isPlaying = false
        post { fire(Event.Paused) }
    }

    fun stop() {
        if (!started) return
        started = false
        isPlaying = false
        start++
        ms = 0
        esAdded = 0
        handler.post { fire(Event.Stopped) }
    }

    fun release() {
        stop()
        media = null
        listener = null
        isReleased = true
    }

    /** The length in ms, -1 when unknown; callers read it in both forms. */
    fun getLength(): Long = media?.description?.durationMs ?: -1

    @get:JvmName("length")
    val length: Long get() = getLength()

    /** Seeks within the length; not taken while nothing is started. */
    var time: Long
        get() = ms
        set(value) {
            if (!started) return
            val t = (if (length > 0) value.coerceAtMost(length) else value).coerceAtLeast(0)
            ms = t
            post { fire(Event.TimeChanged, t) }
        }

    var position: Float
        get() = if (length > 0) time.toFloat() / length else 0f
        set(value) {
            if (length > 0) time = (value * length).toLong()
        }

    val currentVideoTrack: Media.VideoTrack?
        get() = media?.description?.takeIf { esAdded > 0 && it.width > 0 }?.let { Media.VideoTrack(it.width, it.height) }

    val audioTracks: Array<TrackDescription> get() = tracks(true)
    val spuTracks: Array<TrackDescription> get() = tracks(false)
    val audioTracksCount: Int get() = audioTracks.size
    val spuTracksCount: Int get() = spuTracks.size

    var audioTrack: Int
        get() = audioId
        set(value) {
            if (audioTracks.any { it.id == value }) audioId = value
        }

    var spuTrack: Int
        get() = spuId
        set(value) {
            if (spuTracks.any { it.id == value }) spuId = value
        }

    /** Nothing is drawn, so there is nothing to refresh or scale. */
    fun updateVideoSurfaces() {}

    fun setScale(scale: Float) {}

    /** The tracks of one kind added so far after a "Disable" entry (id -1); empty when there are none. */
    private fun tracks(audio: Boolean): Array<TrackDescription> {
        val d = media?.description ?: return emptyArray()
        val list = if (audio) d.audioTracks else d.subtitleTracks
        val first = (if (d.width > 0) 1 else 0) + if (audio) 0 else d.audioTracks.size
        val n = minOf(list.size, esAdded - first)
        if (n <= 0) return emptyArray()
        return arrayOf(TrackDescription(-1, "Disable")) + List(n) { i ->
            val name = (list[i].label ?: "Track ${i + 1}") + (list[i].language?.let { " [$it]" } ?: "")
            TrackDescription(firstEsId + first + i, name)
        }
    }

    private fun post(step: () -> Unit) {
        val s = start
        handler.post { if (s == start) step() }
    }

    private fun fire(type: Int, time: Long = 0, buffering: Float = 0f) {
        listener?.onEvent(Event(type, time, buffering, if (type == Event.Vout) 1 else 0, pausable))
    }

    private inner class Vout : IVLCVout {
        private val callbacks = mutableListOf<IVLCVout.Callback>()
        private var attached = false

        // Surfaces, window size and video layout matter only for drawing, which the stand-in does not do.
        override fun setVideoSurface(surface: Surface?, surfaceHolder: SurfaceHolder?) {}
        override fun setSubtitlesSurface(surface: Surface?, surfaceHolder: SurfaceHolder?) {}
        override fun setWindowSize(width: Int, height: Int) {}
        override fun addCallback(callback: IVLCVout.Callback) { callbacks += callback }
        override fun removeCallback(callback: IVLCVout.Callback) { callbacks -= callback }
        override fun areViewsAttached() = attached

        override fun attachViews(onNewVideoLayoutListener: IVLCVout.OnNewVideoLayoutListener?) {
            attached = true
            callbacks.toList().forEach { it.onSurfacesCreated(this) }
        }

        override fun detachViews() {
            if (!attached) return
            attached = false
            callbacks.toList().forEach { it.onSurfacesDestroyed(this) }
        }
    }
}
