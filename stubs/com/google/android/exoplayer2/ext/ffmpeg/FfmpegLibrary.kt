/* Stand-in for ExoPlayer's ffmpeg extension: d() says whether its native library (ffmpegJNI) loads here. */
package com.google.android.exoplayer2.ext.ffmpeg

object FfmpegLibrary {
    private val loaded by lazy {
        try {
            System.loadLibrary("ffmpegJNI")
            true
        } catch (e: UnsatisfiedLinkError) {
            false
        }
    }

    fun d() = loaded
}
