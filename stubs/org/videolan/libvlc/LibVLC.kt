/*
 * Stand-in for LibVLC's LibVLC (org.videolan.libvlc), the engine instance; the served AAR needs Android
 * native libraries. It decodes nothing and keeps the options it was built with.
 */
package org.videolan.libvlc

import android.content.Context

class LibVLC(val context: Context, options: List<String>) {
    val options: List<String> = options.toList()

    var isReleased = false
        private set

    fun release() {
        isReleased = true
    }
}
