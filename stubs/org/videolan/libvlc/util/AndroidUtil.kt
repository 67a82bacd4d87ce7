/*
 * Stand-in for LibVLC's AndroidUtil (org.videolan.libvlc.util): the Android version check and the location
 * parsing the player uses.
 */
package org.videolan.libvlc.util

import android.net.Uri
import android.os.Build
import java.io.File

object AndroidUtil {
    val isLolliPopOrLater: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP

    /** A location with a scheme is parsed as it is; a bare path becomes a file Uri. */
    @JvmStatic
    fun LocationToUri(location: String): Uri =
        Uri.parse(location).let { if (it.scheme == null) Uri.fromFile(File(location)) else it }
}
