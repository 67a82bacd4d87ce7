/*
 * Callback for subtitle tracks; names and ids may be null.
 */
package ru.weltarel.wolfy.tv.appcore.video.listener

interface SubtitleTrackListener {
    fun onSubtitleTracks(names: List<String>?, ids: List<Int>?, current: Int)
}
