/*
 * Declares the blog sync hooks: success with the call and response, a separate notice carrying an
 * updated blog's id, and failure with the error.
 */
package at.fenvaria.eventbert.apiclient

import at.fenvaria.eventbert.data.blog.BlogDto
import retrofit2.Call
import retrofit2.Response

interface BlogSyncCallback {
    abstract fun onBlogSyncSuccess(call: Call<BlogDto>, response: Response<BlogDto>)
    abstract fun onBlogUpdate(updatedBlogId: Long)
    abstract fun onBlogSyncFailure(call: Call<BlogDto>?, t: Throwable)
}
