/*
 * Declares the hooks for an access-token request: success gets the call and its response, failure
 * gets the error, and each also receives a Context.
 */
package at.fenvaria.eventbert.apiclient

import android.content.Context
import retrofit2.Call
import retrofit2.Response

interface AccessTokenCallback {
    abstract fun onAccessTokenSuccess(
        call: Call<AccessTokenResponse>,
        response: Response<AccessTokenResponse>,
        context: Context
    )

    abstract fun onAccessTokenFailure(
        call: Call<AccessTokenResponse>,
        t: Throwable,
        context: Context
    )
}
