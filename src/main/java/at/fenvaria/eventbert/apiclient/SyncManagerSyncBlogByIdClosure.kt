/*
 * Handles a single blog fetched by id, mainly for batch use. A successful reply with a body is
 * saved, and blog listeners hear the outcome only when reportAsBatch is false. Unlike the
 * token-checking variant, it records no sync timestamp, clears no flag and never retries. Every
 * path sets waitOn to true once the reply has been handled.
 */
package at.fenvaria.eventbert.apiclient

import android.content.Context
import android.util.Log

import at.fenvaria.eventbert.data.blog.BlogDto

import java.util.concurrent.atomic.AtomicBoolean

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SyncManagerSyncBlogByIdClosure(
    private val reportAsBatch: Boolean,
    private val context: Context,
    private val waitOn: AtomicBoolean
) : Callback<BlogDto> {
    override fun onFailure(call: Call<BlogDto>, t: Throwable) {
        Log.d(SyncManager.TAG, "onBlogByIdSyncFailure")
        if (!reportAsBatch) {
            SyncManager.blogCallbacks.forEach { callback ->
                callback.onBlogSyncFailure(call, t)
            }
        }
        waitOn.set(true)
    }

    override fun onResponse(call: Call<BlogDto>, response: Response<BlogDto>) {
        if (response.isSuccessful) {
            // A successful reply with a null body saves nothing but is still reported as success.
            response.body()?.let {
                SyncManager.saveBlogItem(it, context)
            }
            if (!reportAsBatch) {
                SyncManager.blogCallbacks.forEach { callback ->
                    callback.onBlogSyncSuccess(call, response)
                }
            }
        } else {
            // A 401 only adds a log line. Reporting is the same as for other codes, with the code
            // as the message.
            if (response.code() == 401) {
                Log.d(SyncManager.TAG, "sync blog by id errorCode: " + response.code())
                if (!reportAsBatch) {
                    SyncManager.blogCallbacks.forEach { callback ->
                        callback.onBlogSyncFailure(call, Throwable(response.code().toString()))
                    }
                }
            } else {
                if (!reportAsBatch) {
                    SyncManager.blogCallbacks.forEach { callback ->
                        callback.onBlogSyncFailure(call, Throwable(response.code().toString()))
                    }
                }
            }
        }
        // This runs after reporting on every response path, so waitOn turns true only once
        // listeners have been called.
        waitOn.set(true)
    }
}
