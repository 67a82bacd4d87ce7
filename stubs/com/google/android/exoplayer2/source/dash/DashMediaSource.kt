/*
 * Stand-in for ExoPlayer's DASH media source and its factory (keeps the media item it is made for) and
 * the DASH chunk source factory (c.a).
 */
package com.google.android.exoplayer2.source.dash

import unnamed.ExoMediaSource
import unnamed.at0
import unnamed.cv

class DashMediaSource(mediaItem: at0) : ExoMediaSource(mediaItem) {
    class Factory(chunkSource: c.a, manifestDataSource: cv) {
        fun a(mediaItem: at0) = DashMediaSource(mediaItem)
    }
}

class c {
    class a(dataSource: cv)
}
