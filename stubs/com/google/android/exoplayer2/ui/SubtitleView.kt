/* Stand-in for ExoPlayer's SubtitleView: a view that keeps the cues it is given and redraws. */
package com.google.android.exoplayer2.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.google.android.exoplayer2.text.Cue

class SubtitleView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {
    var cues: List<Cue> = emptyList()
        private set

    fun setCues(cues: List<Cue>?) {
        this.cues = cues.orEmpty()
        invalidate()
    }
}
