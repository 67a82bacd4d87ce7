/*
 * Stand-in for LibVLC's Media (org.videolan.libvlc): a medium by Uri. It keeps its options, hardware
 * decoder settings and holds (its creator's and a player's); what the medium holds comes from
 * standin.MediaDescriptions for its Uri.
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

    private var holds = 1 // the creator's; a player given the medium adds its own

    fun retain() {
        holds++
    }

    /** Drops one hold; the medium is freed with the last. Releasing a freed medium is a native crash. */
    fun release() {
        check(holds > 0) { "medium already freed" }
        holds--
    }

    class VideoTrack(val width: Int, val height: Int)
}
