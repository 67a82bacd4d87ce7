/*
 * Declares only the player contract: the caller issues playback, seek, track and resize commands,
 * while duration, progress text, track lists and state codes come back through listeners it
 * registers.
 */
package unnamed

import ru.weltarel.wolfy.tv.appcore.video.listener.AudioTrackInfoListener
import ru.weltarel.wolfy.tv.appcore.video.listener.SubtitleTrackListener

/**
 * A video player the portal drives: loads media, reports states, progress errors and track lists.
 */
interface VideoPlayer2 {
    fun getCurrentPosition(): Long
    fun isPlaying(): Boolean
    /**
     * The duration is handed to the callback instead of returned, so it may arrive after this call
     * ends.
     */
    fun requestDuration(listener: (Long) -> Unit)
    fun setOnAudioTrackInfoListener(listener: AudioTrackInfoListener?)
    fun setOnSubtitleTrackListener(listener: SubtitleTrackListener?)
    fun loadMedia(url: String, options: PlaybackOptions?)
    fun pause()
    fun play()
    fun stop()
    fun release()
    fun setProgressListener(listener: (String?) -> Unit)
    fun seekTo(msec: Long)
    fun selectSubtitleTrack(idx: Int)
    fun selectAudioTrack(idx: Int)
    fun applyResizeMode(resizeMode: String): String
    fun getResizeMode(): String

    interface StateListener {
        fun onStateChanged(state: Int)
    }
}
