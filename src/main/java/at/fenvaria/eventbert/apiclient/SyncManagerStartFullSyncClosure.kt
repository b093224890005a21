/*
 * Handles the reply to the token request that comes before a full sync. A successful reply is
 * stored as the access token, and then the full sync starts with the incremental choice held in
 * the shared AtomicReference. An unsuccessful reply or a failed call follows one path: every
 * registered full-sync callback gets the pending syncs and the collected responses, then the
 * full-sync status is cleared and fullSyncInProgress is set to false.
 */
package at.fenvaria.eventbert.apiclient

import android.content.Context
import android.util.Log

import java.util.concurrent.atomic.AtomicReference

import retrofit2.Call
import retrofit2.Response

class SyncManagerStartFullSyncClosure(private val executeIncremental: AtomicReference<Boolean?>) : AccessTokenCallback {
        override fun onAccessTokenSuccess(
            call: Call<AccessTokenResponse>,
            response: Response<AccessTokenResponse>,
            context: Context
        ) {
            if (response.isSuccessful) {
                Log.d(SyncManager.TAG, "onAccessTokenSuccess")
                // The token is built from three body fields with !!, so a successful reply that
                // lacks any of them throws here, before the full sync is started.
                SyncManager.storeToken(
                    context, AccessToken(
                        response.body()?.tokenType!!,
                        response.body()?.accessToken!!,
                        response.body()?.expiresIn!!
                    )
                )
                // get()!! throws if the reference still holds null, so the caller must set
                // executeIncremental before this reply arrives.
                SyncManager.executeFullSync(context, executeIncremental.get()!!)
            } else {
                Log.d(SyncManager.TAG, "onAccessTokenSuccess response not successful")
                // The callbacks receive syncsToBeExecutedInFullSync and fullSyncResponses before
                // clearFullSyncStatus runs on the next step, and both properties must be non-null
                // here.
                SyncManager.temporaryFullSyncCallbacks!!.forEach { callback ->
                    callback.onFullSyncFailure(
                        SyncManager.syncsToBeExecutedInFullSync!!,
                        SyncManager.fullSyncResponses!!
                    )
                }
                SyncManager.clearFullSyncStatus()
                SyncManager.fullSyncInProgress = false
            }
        }

        override fun onAccessTokenFailure(
            call: Call<AccessTokenResponse>,
            t: Throwable,
            context: Context
        ) {
            Log.d(SyncManager.TAG, "onAccessTokenFailure")
            SyncManager.temporaryFullSyncCallbacks!!.forEach { callback ->
                callback.onFullSyncFailure(SyncManager.syncsToBeExecutedInFullSync!!, SyncManager.fullSyncResponses!!)
            }
            SyncManager.clearFullSyncStatus()
            SyncManager.fullSyncInProgress = false
        }

    }
