/*
 * Stand-in for LibVLC's IVLCVout (org.videolan.libvlc.interfaces): a player's video output, the surfaces it
 * draws on and the callbacks told when they are attached or detached.
 */
package org.videolan.libvlc.interfaces

import android.view.Surface
import android.view.SurfaceHolder

interface IVLCVout {
    interface Callback {
        fun onSurfacesCreated(vlcVout: IVLCVout?)
        fun onSurfacesDestroyed(vlcVout: IVLCVout?)
    }

    interface OnNewVideoLayoutListener {
        fun onNewVideoLayout(vlcVout: IVLCVout?, width: Int, height: Int, visibleWidth: Int, visibleHeight: Int, sarNum: Int, sarDen: Int)
    }

    fun setVideoSurface(surface: Surface?, surfaceHolder: SurfaceHolder?)
    fun setSubtitlesSurface(surface: Surface?, surfaceHolder: SurfaceHolder?)
    fun addCallback(callback: Callback)
    fun removeCallback(callback: Callback)
    fun attachViews(onNewVideoLayoutListener: OnNewVideoLayoutListener?)
    fun detachViews()
    fun areViewsAttached(): Boolean
    fun setWindowSize(width: Int, height: Int)
}
