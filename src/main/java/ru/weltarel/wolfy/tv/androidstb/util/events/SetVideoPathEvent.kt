/*
 * Event carrying a video URI and optional playback options, defaulting to null.
 */
package ru.weltarel.wolfy.tv.androidstb.util.events

import unnamed.PlaybackOptions

data class SetVideoPathEvent @JvmOverloads constructor(
    val videoUri: String?,
    val drmConfig: PlaybackOptions? = null,
)
