/*
 * Fetches one blog by id with a token check and retries once on a 401. On success it logs the
 * title and content, stores the sync timestamp and clears the should-sync flag for this id, saves
 * the blog and notifies listeners unless reportAsBatch is set. On a first 401 it requests a new
 * token, stores it and calls syncBlogByIdWithTokenCheck again for the same id with isRetry set to
 * true. A second 401 ends in "BlogSync failed after retry". Other codes and network failures are
 * reported once, with no retry.
 */
package at.fenvaria.eventbert.apiclient

import android.content.Context
import android.util.Log

import at.fenvaria.eventbert.data.blog.BlogDto

import java.util.Calendar

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * id keys the timestamp, the flag and the retry to one blog. reportAsBatch governs the success
 * report and the token-refresh failures. The after-retry failure, other codes and network failures
 * reach blogCallbacks regardless.
 */
class SyncManagerSyncBlogByIdWithTokenCheckClosure(
        private val id: Long,
        private val context: Context,
        private val reportAsBatch: Boolean,
        private val isRetry: Boolean
) : Callback<BlogDto> {

    override fun onResponse(call: Call<BlogDto>, response: Response<BlogDto>) {
        if (response.isSuccessful) {
            Log.d(
                SyncManager.TAG,
                "syncBlogWithTokenCheck response successful - blog:"
                        + response.body()!!.title + " / events:" + response.body()?.content
            )
            // Timestamp and flag are stored per id, so syncing one blog leaves the others' flags
            // unchanged.
            SyncFlagManager.setBlogSyncTimestamp(id, Calendar.getInstance(), context)
            SyncFlagManager.clearShouldDoSyncFlag(SyncManager.SyncTypes.BLOG_ITEM, context, id)
            // A null body is skipped here, but the success report below still runs.
            response.body()?.let {
                SyncManager.saveBlogItem(it, context)
            }
            if (!reportAsBatch) {
                SyncManager.blogCallbacks.forEach { callback ->
                    callback.onBlogSyncSuccess(call, response)
                }
            }
        } else {
            Log.d(
                SyncManager.TAG,
                "syncBlogWithTokenCheck response not successful - blogId:" + id
                        + " / code:" + response.code()
            )
            if (response.code() == 401) {
                Log.d(SyncManager.TAG, "blogSyncById: " + id + " - isRetry: " + isRetry)
                Log.d(SyncManager.TAG, "token invalid: " + response.code())
                // With isRetry false, the token is refreshed and the same id is fetched again with
                // isRetry true. A 401 on that rerun goes to the else branch, so there is only one
                // refresh per request.
                if (!isRetry) {
                    // token rejected: fetch a new one and retry once
                    SyncManager.getToken(object : AccessTokenCallback {
                        // The parameters call, response and context here shadow the outer ones, so
                        // response is the token reply.
                        override fun onAccessTokenSuccess(
                            call: Call<AccessTokenResponse>,
                            response: Response<AccessTokenResponse>,
                            context: Context
                        ) {
                            Log.d(SyncManager.TAG, "blogSyncById - Token refresh response: " + response.code())
                            if (response.isSuccessful) {
                                Log.d(SyncManager.TAG, "blogSyncById - Token refresh successful response")
                                SyncManager.storeToken(
                                    context, AccessToken(
                                        response.body()?.tokenType!!,
                                        response.body()?.accessToken!!,
                                        response.body()?.expiresIn!!
                                    )
                                )
                                // The rerun passes the same id and reportAsBatch, which keeps the
                                // reporting rules of the first attempt.
                                SyncManager.syncBlogByIdWithTokenCheck(id, reportAsBatch, context, true)
                            } else {
                                Log.d(SyncManager.TAG, "blogSyncById - Token refresh response not successful")
                                if (!reportAsBatch) {
                                    SyncManager.blogCallbacks.forEach { callback ->
                                        callback.onBlogSyncFailure(
                                            null, Throwable(response.code().toString())
                                        )
                                    }
                                }
                            }
                        }

                        override fun onAccessTokenFailure(
                            call: Call<AccessTokenResponse>,
                            t: Throwable,
                            context: Context
                        ) {
                            Log.d(SyncManager.TAG, "blogSyncById - Token refresh failed")
                            if (!reportAsBatch) {
                                SyncManager.blogCallbacks.forEach { callback ->
                                    callback.onBlogSyncFailure(null, t)
                                }
                            }
                        }
                    }, context)
                } else {
                    // This after-retry failure is reported even when reportAsBatch is true.
                    SyncManager.blogCallbacks.forEach { callback ->
                        callback.onBlogSyncFailure(call, Throwable("BlogSync failed after retry"))
                    }
                }
            } else {
                // A code such as 404 is reported once with the message "404", whatever
                // reportAsBatch holds.
                SyncManager.blogCallbacks.forEach { callback ->
                    callback.onBlogSyncFailure(call, Throwable(response.code().toString()))
                }
            }
        }
    }

    /**
     * A network failure reaches every blog listener with the original Throwable, and no token
     * refresh is tried.
     */
    override fun onFailure(call: Call<BlogDto>, t: Throwable) {
        Log.d(SyncManager.TAG, "blog by id sync on Failure")
        SyncManager.blogCallbacks.forEach { callback ->
            callback.onBlogSyncFailure(call, t)
        }
    }

}
