/*
 * Fetches a feed list or a single feed's detail from a Retrofit API and runs each request on the
 * IO dispatcher. The repository creates the API once, and it stays null if the provider returns no
 * Retrofit instance. Each public method builds a fetcher around its params and this repository,
 * and the fetcher reads the shared `api`. Fetchers turn a missing or negative client id, a null
 * API, an unsuccessful response, a null body or field, and an IOException into an empty list with
 * a log entry. Any other exception reaches the caller.
 */
package unnamed

import android.content.Context
import android.util.Log
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.weltarel.wolfy.tv.androidstb.feeds.model.FeedDetailRequestParams
import ru.weltarel.wolfy.tv.androidstb.feeds.model.FeedListRequestParams

class FeedRepository(context: Context) {
    /**
     * Null when getRetrofit returns null; every fetch then returns an empty list without making a
     * request.
     */
    private val api = RetrofitProvider(context).getRetrofit()?.create(FeedApi::class.java)

    suspend fun fetchFeedList(params: FeedListRequestParams): List<*> = withContext(Dispatchers.IO) {
        return@withContext FeedListFetcher(params, this@FeedRepository).fetch()
    }

    suspend fun fetchFeedDetail(params: FeedDetailRequestParams): List<*> =
        withContext(Dispatchers.IO) {
            return@withContext FeedDetailFetcher(params, this@FeedRepository).fetch()
        }

    private class FeedListFetcher(
        private val params: FeedListRequestParams,
        private val repository: FeedRepository
    ) {
        suspend fun fetch(): List<*> {
            try {
                // Null becomes -1, so a null id and a negative id are both rejected. For example,
                // clientId null gives -1 < 0, which gives an empty list. The same message is
                // logged when the API is null.
                if ((params.clientId ?: -1) < 0 || repository.api == null) {
                    Log.w("getFeedList", "Missing clientId for fetching feeds.")
                    return emptyList<Any?>()
                }

                // `api` is a private val, so the null check above lets the compiler treat it as
                // non-null here.
                val response = repository.api.getFeedList(
                    params.clientId ?: -1,
                    params.apiKey,
                    params.device,
                    params.authKey,
                    params.deviceUid,
                    params.lang
                )

                // Retrofit's isSuccessful is true only for HTTP status codes 200 to 299.
                if (response.isSuccessful()) {
                    val feedListResponse = response.body()
                    Log.d("getFeedList", "Response successful: $response")
                    // A null body and a null feeds field both give an empty list, so the caller
                    // sees the same result as a server that returned no feeds.
                    return if (feedListResponse != null) {
                        if (feedListResponse.feeds != null) {
                            feedListResponse.feeds
                        } else {
                            emptyList<Any?>()
                        }
                    } else {
                        emptyList<Any?>()
                    }
                } else {
                    Log.w("getFeedList", "Response unsuccessful: $response")
                    return emptyList<Any?>()
                }
            } catch (e: IOException) {
                Log.e("getFeedList", "Network error: " + e.message)
                return emptyList<Any?>()
            }
        }
    }

    private class FeedDetailFetcher(
        private val params: FeedDetailRequestParams,
        private val repository: FeedRepository
    ) {
        suspend fun fetch(): List<*> {
            try {
                // Resolved once into a local so that the check and the request use the same value.
                val clientId: Int = params.clientId ?: -1

                if (clientId < 0 || repository.api == null) {
                    Log.w("getFeedDetail", "Missing clientId for fetching feeds.")
                    return emptyList<Any?>()
                }

                // The argument order differs from the list call: the feed id and authKey come
                // first, then the client id.
                val response = repository.api.getFeedDetail(
                    params.id, params.authKey, clientId, params.apiKey, params.device,
                    params.deviceUid, params.lang
                )

                if (response.isSuccessful()) {
                    val feedDetailResponse = response.body()
                    Log.d("getFeedDetail", "Response successful: $response")
                    return if (feedDetailResponse != null) {
                        // The response's `feed` field is returned as the whole result list.
                        if (feedDetailResponse.feed != null) {
                            feedDetailResponse.feed
                        } else {
                            emptyList<Any?>()
                        }
                    } else {
                        emptyList<Any?>()
                    }
                } else {
                    Log.w("getFeedDetail", "Response unsuccessful: $response")
                    return emptyList<Any?>()
                }
            } catch (e: IOException) {
                // Network failures give an empty list, the same result as a missing feed.
                Log.e("getFeedDetail", "Network error: " + e.message)
                return emptyList<Any?>()
            }
        }
    }
}
