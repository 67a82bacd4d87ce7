/*
 * Stand-in for the ExoPlayer engine under the minified names VideoPlayer calls (no registry serves them):
 * player li1, its listener m41.e, media item at0, progressive source d71, track names `as`, errors d30
 * and me (http errors in ye0.java), and the configuration it accepts (ew, yv, wu, zv, cv, pv, vv, ov, qv,
 * z9). Nothing is decoded or loaded: what a medium holds comes from standin.MediaDescriptions by Uri.
 */
package unnamed

import android.content.Context
import android.content.res.Resources
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.text.Cue
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.Format
import com.google.android.exoplayer2.trackselection.MappedTrackInfo
import com.google.android.exoplayer2.trackselection.a
import standin.MediaDescription
import standin.MediaDescriptions
import standin.MediaTrack
import java.io.IOException
import java.util.Locale
import java.util.UUID
import kotlin.math.max
import kotlin.math.min

/** The player: plays its media source out in real time and reports to its listeners on its looper. */
class li1 private constructor(private val looper: Looper, private val selector: DefaultTrackSelector) {
    class b(context: Context, loadControl: ew) {
        private var looper = Looper.myLooper() ?: Looper.getMainLooper()
        private var selector = DefaultTrackSelector(context, a.b())
        fun D(mode: Int) = this
        fun C(trackSelector: DefaultTrackSelector) = apply { selector = trackSelector }
        fun A(analytics: zv) = this
        fun y(bandwidthMeter: wu) = this
        fun B(looper: Looper) = apply { this.looper = looper }
        fun z(renderers: yv) = this
        fun x() = li1(looper, selector)
    }

    class VideoSize(val a: Int, val b: Int)

    private val handler = Handler(looper)
    private val listeners = mutableListOf<m41.e>()
    private var surface: Surface? = null
    var source: ExoMediaSource? = null
        private set
    private var medium: MediaDescription? = null
    private var state = STATE_IDLE
    private var playWhenReady = false
    private var window = 0
    private var position = 0L
    private var startedAt = 0L
    private val end = Runnable { position = duration; setState(STATE_ENDED) }

    var isPlaying = false
        private set
    val duration: Long get() = medium?.durationMs ?: TIME_UNSET
    val currentPosition: Long
        get() = if (!isPlaying) position else (position + SystemClock.elapsedRealtime() - startedAt)
            .let { if (duration >= 0) min(it, duration) else it }

    fun J() = looper
    fun q() = selector
    fun g1(surface: Surface?) { this.surface = surface }
    fun s(listener: m41.e) { listeners += listener }
    fun B(listener: m41.e) { listeners -= listener }
    fun N() = window
    fun O0() = VideoSize(medium?.width ?: 0, medium?.height ?: 0)
    fun N0() = medium?.takeIf { it.width > 0 }?.let { Format(null, null, it.pixelRatio) }

    fun b1(source: ExoMediaSource) = c1(source, true)
    fun c1(source: ExoMediaSource, resetPosition: Boolean) {
        setSource(source)
        if (resetPosition) j(0, 0)
    }
    fun R() = setSource(null)
    fun c(playWhenReady: Boolean) { this.playWhenReady = playWhenReady; update() }
    fun X() = c(false)
    fun Y() = c(true)
    fun Z() = setState(STATE_IDLE)

    fun j(windowIndex: Int, positionMs: Long) {
        window = windowIndex
        position = positionMs
        startedAt = SystemClock.elapsedRealtime()
        scheduleEnd()
    }

    /** Prepares: buffering now, then ready (or the medium's error) once its description is read. */
    fun a() {
        val prepared = source ?: return
        if (state != STATE_IDLE) return
        setState(STATE_BUFFERING)
        handler.post {
            if (source !== prepared || state != STATE_BUFFERING) return@post
            val description = MediaDescriptions.get(prepared.mediaItem.uri.toString())
            description.error?.let { error ->
                setState(STATE_IDLE)
                tell { it.A(error as? d30 ?: d30("Source error", error)) }
                return@post
            }
            medium = description
            selector.setTracks(MappedTrackInfo(listOf(
                VIDEO to listOfNotNull(MediaTrack(null, null).takeIf { description.width > 0 }),
                C.TRACK_TYPE_AUDIO to description.audioTracks,
                C.TRACK_TYPE_TEXT to description.subtitleTracks
            )))
            setState(STATE_READY)
            if (surface != null && description.width > 0) tell { it.C() }
        }
    }

    fun S0() {
        handler.removeCallbacksAndMessages(null)
        listeners.clear()
        setSource(null)
        state = STATE_IDLE
        isPlaying = false
    }

    private fun setSource(source: ExoMediaSource?) {
        this.source = source
        medium = null
        selector.setTracks(null)
    }

    private fun setState(state: Int) {
        if (this.state == state) return
        this.state = state
        tell { it.S(state) }
        update()
    }

    private fun update() {
        val playing = playWhenReady && state == STATE_READY
        if (playing == isPlaying) return
        j(window, currentPosition)
        isPlaying = playing
        scheduleEnd()
        tell { it.m0(playing) }
    }

    private fun scheduleEnd() {
        handler.removeCallbacks(end)
        if (isPlaying && duration >= 0) handler.postDelayed(end, max(0, duration - position))
    }

    private fun tell(event: (m41.e) -> Unit) = listeners.toList().forEach(event)

    private companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
        const val VIDEO = 2
        const val TIME_UNSET = Long.MIN_VALUE + 1
    }
}

/** The player interface; `e` hears errors, the first frame, cues, playback state and isPlaying. */
interface m41 {
    interface e {
        fun A(error: d30) {}
        fun C() {}
        fun G(cues: List<Cue>) {}
        fun S(playbackState: Int) {}
        fun m0(isPlaying: Boolean) {}
    }
}

/** A media source (HLS, DASH or progressive, by its class) for one media item. */
abstract class ExoMediaSource(val mediaItem: at0)

/** Progressive media source; `b` is its factory over a data source (and extractor) factory. */
class d71(mediaItem: at0) : ExoMediaSource(mediaItem) {
    class b private constructor() {
        constructor(dataSource: cv) : this()
        constructor(dataSource: vv.b, extractors: ov) : this()
        fun b(mediaItem: at0) = d71(mediaItem)
    }
}

/** A media item: its Uri, mime type and DRM scheme and license server. */
class at0(val uri: Uri?, val mimeType: String?, val drmUuid: UUID?, val drmLicenseUri: String?) {
    class c {
        private var uri: Uri? = null
        private var mimeType: String? = null
        private var drmUuid: UUID? = null
        private var drmLicenseUri: String? = null
        fun j(uri: Uri) = apply { this.uri = uri }
        fun g(mimeType: String) = apply { this.mimeType = mimeType }
        fun d(uuid: UUID?) = apply { drmUuid = uuid }
        fun c(licenseUri: String?) = apply { drmLicenseUri = licenseUri }
        fun a() = at0(uri, mimeType, drmUuid, drmLicenseUri)
    }
}

class ew(context: Context) {
    fun j(bufferMs: Int) = this
    fun i(flag: Boolean) = this
}

class yv private constructor() {
    class b {
        fun c(value: Float) = this
        fun b(value: Float) = this
        fun a() = yv()
    }
}

class zv
object wu {
    fun m(context: Context) = this
}

class cv(context: Context, http: vv.b? = null)
class pv(dataSource: cv)
class vv {
    class b {
        fun c(allowCrossProtocolRedirects: Boolean) = this
    }
}
class ov {
    fun d(flags: Int) = this
}
class qv

/** Names a track: its label, else its language in the resources' locale, else "Unknown". */
class `as`(private val resources: Resources) {
    fun a(format: Format): String = format.label?.ifBlank { null }
        ?: format.language?.let { Locale.forLanguageTag(it).getDisplayLanguage(resources.configuration.locales[0]) }
            ?.ifEmpty { null }
        ?: "Unknown"
}

object z9 {
    fun <T> e(value: T?): T = value ?: throw NullPointerException()
}

/** A playback error; its cause says what failed. */
class d30(message: String?, cause: Throwable?) : Exception(message, cause)

/** The live window has moved past the position being loaded. */
class me : IOException()
