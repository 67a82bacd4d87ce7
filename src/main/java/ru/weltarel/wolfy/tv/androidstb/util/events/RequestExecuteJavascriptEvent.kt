/*
 * Carries one script, which MainActivity evaluates in the portal WebView.
 */
package ru.weltarel.wolfy.tv.androidstb.util.events

data class RequestExecuteJavascriptEvent(val js: String)
