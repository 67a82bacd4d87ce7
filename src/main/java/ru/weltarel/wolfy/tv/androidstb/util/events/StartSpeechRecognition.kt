/*
 * Event wrapping an Intent used to start speech recognition.
 */
package ru.weltarel.wolfy.tv.androidstb.util.events

import android.content.Intent

data class StartSpeechRecognition(
    val intent: Intent,
)
