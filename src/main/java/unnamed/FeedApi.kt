/*
 * Retrofit interface for the feed server, covering the feed list and one feed's items. Both calls
 * suspend and return Response, so callers can check the HTTP status before using the body.
 */
package unnamed

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query
import ru.weltarel.wolfy.tv.androidstb.feeds.model.Feed
import ru.weltarel.wolfy.tv.androidstb.feeds.model.FeedDetail

/**
 * The feed server's API. Null values are left out of the query.
 */
interface FeedApi {
    /**
     * The relative path resolves against the Retrofit base url.
     */
    @GET("feeds")
    suspend fun getFeedList(
        @Query("client_id") clientId: Int,
        @Query("api_key") apiKey: String?,
        @Query("device") device: String?,
        @Query("auth_key") authKey: String?,
        @Query("device_uid") deviceUid: String?,
        @Query("lang") lang: String?
    ): Response<FeedListResponse>

    @GET("feed")
    suspend fun getFeedDetail(
        @Query("id") id: Int?,
        @Query("auth_key") authKey: String?,
        @Query("client_id") clientId: Int,
        @Query("api_key") apiKey: String?,
        @Query("device") device: String?,
        @Query("device_uid") deviceUid: String?,
        @Query("lang") lang: String?
    ): Response<FeedDetailResponse>
}

/**
 * feeds is null when the response has no such field.
 */
class FeedListResponse(val feeds: List<Feed>?)

/** The items of one feed. */
class FeedDetailResponse(val feed: List<FeedDetail>?)
