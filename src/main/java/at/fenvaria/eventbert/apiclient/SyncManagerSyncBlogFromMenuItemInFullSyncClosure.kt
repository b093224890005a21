/*
 * Handles the reply to a single blog item request made during a full sync and reports each outcome
 * to SyncManager's full-sync handling, keyed by a SyncTypeObject of BLOG_ITEM and the requested
 * id. On success it records the sync time, clears the pending-sync flag, saves the item and then
 * reports success. Any HTTP error or transport failure is reported as a failure.
 */
package at.fenvaria.eventbert.apiclient

import android.content.Context
import android.util.Log
import at.fenvaria.eventbert.data.blog.BlogDto
import java.util.Calendar
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SyncManagerSyncBlogFromMenuItemInFullSyncClosure(private val id: Long, private val context: Context) :
    Callback<BlogDto> {
    override fun onResponse(call: Call<BlogDto>, response: Response<BlogDto>) {
        if (response.isSuccessful) {
            Log.d(
                SyncManager.TAG,
                "blogFromMenuItemResponse: ${response.body()!!.title}/ ${response.body()!!.content}"
            )
            SyncFlagManager.setBlogSyncTimestamp(id, Calendar.getInstance(), context)
            // The flag is cleared with the id from the body, not the constructor id. The !! makes
            // a successful response with no body throw here, before anything is saved.
            SyncFlagManager.clearShouldDoSyncFlag(
                SyncManager.SyncTypes.BLOG_ITEM,
                context,
                response.body()?.id!!
            )
            response.body()?.let { SyncManager.saveBlogItem(it, context) }
            SyncManager.fullSyncCallBackSuccess(
                SyncTypeObject(SyncManager.SyncTypes.BLOG_ITEM, id),
                response,
                context
            )
        } else if (response.code() == 401) {
            Log.d(
                SyncManager.TAG,
                "blogFromMenuItemFailure: - blogId:" + id + " / responseCode: " + response.code()
            )
            // The failure Throwable carries only the HTTP status code as its message, for example
            // "401".
            SyncManager.fullSyncCallBackFailure(
                SyncTypeObject(SyncManager.SyncTypes.BLOG_ITEM, id),
                Throwable(response.code().toString()),
                context
            )
        } else {
            Log.d(
                SyncManager.TAG,
                "blogFromMenuItemFailure: - blogId:" + id + " / responseCode: " + response.code()
            )
            SyncManager.fullSyncCallBackFailure(
                SyncTypeObject(SyncManager.SyncTypes.BLOG_ITEM, id),
                Throwable(response.code().toString()),
                context
            )
        }
    }

    override fun onFailure(call: Call<BlogDto>, t: Throwable) {
        Log.d(SyncManager.TAG, "syncBlogFromMenuItemInFullSync failure")
        SyncManager.fullSyncCallBackFailure(
            SyncTypeObject(SyncManager.SyncTypes.BLOG_ITEM, id),
            t,
            context
        )
    }
}
