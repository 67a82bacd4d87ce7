/*
 * Stand-in for LibVLC's Media (org.videolan.libvlc): a medium by Uri. It keeps its options and hardware
 * decoder settings; what the medium holds comes from standin.MediaDescriptions for its Uri.
 */
package org.videolan.libvlc

import android.net.Uri
import standin.MediaDescription
import standin.MediaDescriptions

class Media(val libVLC: LibVLC?, val uri: Uri) {
    val options = mutableListOf<String>()

    // The engine's default: hardware decoding where available, not forced.
    var hwDecoderEnabled = true
        private set
    var hwDecoderForced = false
        private set

    val description: MediaDescription get() = MediaDescriptions.get(uri.toString())

    fun addOption(option: String) {
        options += option
    }

    fun setHWDecoderEnabled(enabled: Boolean, force: Boolean) {
        hwDecoderEnabled = enabled
        hwDecoderForced = force
    }

    /** Nothing native to free; a player given the medium keeps it. */
    fun release() {}

    class VideoTrack(val width: Int, val height: Int)
}
