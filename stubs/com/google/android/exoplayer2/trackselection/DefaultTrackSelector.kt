/*
 * Stand-in for ExoPlayer's track selection: DefaultTrackSelector (its parameters, their builder and
 * selection overrides), the adaptive selection factory (a.b), and the track info the player maps for
 * its renderers (one track group per track of the medium).
 */
package com.google.android.exoplayer2.trackselection

import android.content.Context
import com.google.android.exoplayer2.C
import standin.MediaTrack

class a {
    class b
}

class DefaultTrackSelector(context: Context, selectionFactory: a.b) {
    private var parameters = Parameters()
    private var mapped: MappedTrackInfo? = null

    fun o() = parameters.r()
    fun M(parameters: Parameters) { this.parameters = parameters }
    fun N(builder: Builder) = M(builder.a())
    fun v() = parameters
    fun g() = mapped

    internal fun setTracks(tracks: MappedTrackInfo?) { mapped = tracks }

    /** Plays tracks `g` of group `f`. */
    class SelectionOverride(val f: Int, vararg val g: Int)

    class Parameters(
        val tunneling: Boolean = false,
        val disabledRenderers: Set<Int> = emptySet(),
        val overrides: Map<Int, Pair<TrackGroupArray, SelectionOverride>> = emptyMap()
    ) {
        fun u(renderer: Int, groups: TrackGroupArray) =
            overrides[renderer]?.takeIf { it.first == groups }?.second
        fun r() = Builder(this)
    }

    class Builder(from: Parameters) {
        private var tunneling = from.tunneling
        private val disabled = from.disabledRenderers.toMutableSet()
        private val overrides = from.overrides.toMutableMap()
        fun j(flag: Boolean) = this
        fun g(flag: Boolean) = this
        fun i(flag: Boolean) = this
        fun h(tunneling: Boolean) = apply { this.tunneling = tunneling }
        fun e(renderer: Int) = apply { overrides.remove(renderer) }
        fun m(renderer: Int, disabled: Boolean) =
            apply { if (disabled) this.disabled += renderer else this.disabled -= renderer }
        fun n(renderer: Int, groups: TrackGroupArray, override: SelectionOverride) =
            apply { overrides[renderer] = groups to override }
        fun a() = Parameters(tunneling, disabled.toSet(), overrides.toMap())
    }
}

/** A track's format: label, language and the pixel width/height ratio (z). */
data class Format(val label: String?, val language: String?, val z: Float = 1f)

data class TrackGroup(private val formats: List<Format>) {
    val f get() = formats.size
    fun a(index: Int) = formats[index]
}

data class TrackGroupArray(private val groups: List<TrackGroup>) {
    val f get() = groups.size
    fun a(index: Int) = groups[index]
}

/** Per renderer: its track type and tracks; each track is a group of its own. */
class MappedTrackInfo internal constructor(private val renderers: List<Pair<Int, List<MediaTrack>>>) {
    fun c() = renderers.size
    fun d(renderer: Int) = renderers[renderer].first
    fun e(renderer: Int) =
        TrackGroupArray(renderers[renderer].second.map { TrackGroup(listOf(Format(it.label, it.language))) })
    fun f(renderer: Int, group: Int, track: Int) =
        if (renderers[renderer].second[group].handled) C.FORMAT_HANDLED else 0
}
