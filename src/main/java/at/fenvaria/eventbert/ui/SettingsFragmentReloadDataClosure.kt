/*
 * Reacts to the outcome of an access token request. On success it starts a full sync with the
 * stored token, and on failure it only writes a debug log line tagged with the class's simple
 * name.
 */
package at.fenvaria.eventbert.ui

import android.content.Context
import android.util.Log
import at.fenvaria.eventbert.apiclient.AccessTokenCallback
import at.fenvaria.eventbert.apiclient.AccessTokenResponse
import at.fenvaria.eventbert.apiclient.SyncManager
import retrofit2.Call
import retrofit2.Response

class SettingsFragmentReloadDataClosure internal constructor() : AccessTokenCallback {
    override fun onAccessTokenSuccess(
        call: Call<AccessTokenResponse>,
        response: Response<AccessTokenResponse>,
        context: Context
    ) {
        // The token is read back through SyncManager.getAccessToken instead of being taken from
        // the response object.
        SyncManager.startFullSync(context, SyncManager.getAccessToken(), false)
    }

    override fun onAccessTokenFailure(
        call: Call<AccessTokenResponse>,
        t: Throwable,
        context: Context
    ) {
        Log.d(this.javaClass.simpleName, "onAccessTokenFailure")
    }
}
