/* Stand-in for ExoPlayer's constants (C): the track types and the format support VideoPlayer reads. */
package com.google.android.exoplayer2

object C {
    const val TRACK_TYPE_AUDIO = 1
    const val TRACK_TYPE_TEXT = 3
    const val FORMAT_HANDLED = 4
}
