/*
 * Carries a TV provider channel id, which MainActivity asks to make browsable.
 */
package ru.weltarel.wolfy.tv.androidstb.util.events

data class ExtraChannelCreatedEvent(val channelId: Long)
