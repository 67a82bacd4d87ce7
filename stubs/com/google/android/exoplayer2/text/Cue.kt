/* Stand-in for ExoPlayer's subtitle cue: the text to show. */
package com.google.android.exoplayer2.text

class Cue(val text: CharSequence?)
