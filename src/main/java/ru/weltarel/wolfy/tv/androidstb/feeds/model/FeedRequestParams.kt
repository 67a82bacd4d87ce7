/*
 * Carry the query values for the feed list and for one feed's items, and null stands for an unset
 * setting.
 */
package ru.weltarel.wolfy.tv.androidstb.feeds.model

class FeedListRequestParams(
    val clientId: Int?,
    val apiKey: String?,
    val device: String?,
    val authKey: String?,
    val deviceUid: String?,
    val lang: String?
)

/**
 * id is the feed's id.
 */
class FeedDetailRequestParams(
    val id: Int?,
    val authKey: String?,
    val clientId: Int?,
    val apiKey: String?,
    val device: String?,
    val deviceUid: String?,
    val lang: String?
)
