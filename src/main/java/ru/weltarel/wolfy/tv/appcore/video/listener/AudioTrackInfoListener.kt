/*
 * Callback for a player's audio tracks: names, ids and the current track.
 */
package ru.weltarel.wolfy.tv.appcore.video.listener

interface AudioTrackInfoListener {
    fun onAudioTracks(names: List<String>, ids: List<Int>, current: Int)
}
