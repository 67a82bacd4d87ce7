/* Stand-in for ExoPlayer's HLS media source and its factory: keeps the media item it is made for. */
package com.google.android.exoplayer2.source.hls

import unnamed.ExoMediaSource
import unnamed.at0
import unnamed.pv
import unnamed.qv

class HlsMediaSource(mediaItem: at0) : ExoMediaSource(mediaItem) {
    class Factory(dataSource: pv) {
        fun c(extractors: qv) = this
        fun b(allowChunklessPreparation: Boolean) = this
        fun a(mediaItem: at0) = HlsMediaSource(mediaItem)
    }
}
