/*
 * Host stand-in: what a medium holds, given by the host's part for the medium's Uri. The ExoPlayer and
 * LibVLC stand-ins read it in place of decoding; a Uri without a description has no tracks and an unknown
 * duration.
 */
package standin

import java.util.concurrent.ConcurrentHashMap

data class MediaTrack(val label: String?, val language: String?, val handled: Boolean = true)

data class MediaDescription(
    /** Null when the duration is unknown (a live stream). */
    val durationMs: Long? = null,
    val width: Int = 0,
    val height: Int = 0,
    val pixelRatio: Float = 1f,
    val audioTracks: List<MediaTrack> = emptyList(),
    val subtitleTracks: List<MediaTrack> = emptyList(),
    /** Raised by the engine once the medium is prepared. */
    val error: Exception? = null,
)

object MediaDescriptions {
    private val descriptions = ConcurrentHashMap<String, MediaDescription>()

    fun put(uri: String, description: MediaDescription) {
        descriptions[uri] = description
    }

    fun get(uri: String): MediaDescription = descriptions[uri] ?: MediaDescription()

    fun clear() = descriptions.clear()
}
