/*
 * Handles the result of a token request made before syncing a list of calendar ids. On a
 * successful response it stores the new token and then syncs each id in idList in order. On an
 * unsuccessful response or a failed request it reports the failure to every registered calendar
 * list callback, clears the calendar sync status and marks that no calendar sync is in progress.
 */
package at.fenvaria.eventbert.apiclient

import android.content.Context
import android.util.Log
import retrofit2.Call
import retrofit2.Response

class SyncManagerSyncListOfCalendarItemsClosure(
    private val idList: ArrayList<Long>,
) : AccessTokenCallback {

    override fun onAccessTokenSuccess(
        call: Call<AccessTokenResponse>,
        response: Response<AccessTokenResponse>,
        context: Context
    ) {
        Log.d(SyncManager.TAG, "onAccessTokenSuccess")

        if (response.isSuccessful) {
            // store token, then sync with new token
            Log.d(SyncManager.TAG, "onAccessTokenSuccess response is successful")

            // The !! operators throw if the body or any of its three fields is null, so a
            // successful status with a missing field ends here, before anything is stored or
            // synced.
            val token = AccessToken(
                tokenType = response.body()!!.tokenType!!,
                token = response.body()!!.accessToken!!,
                expiresIn = response.body()!!.expiresIn!!
            )

            SyncManager.storeToken(context, token)
            // now sync with new token
            for (elem in idList) {
                SyncManager.syncCalendarById(elem, context)
            }

        } else {
            Log.d(SyncManager.TAG, "onAccessTokenSuccess response is not successful")
            // notify calendar list callbacks of failure
            for (elem in SyncManager.eventbertCalendarListSyncCallback) {
                // The status code becomes the throwable message, e.g. a 400 response is reported
                // as Throwable("400").
                elem.onEventbertCalendarListCallbackFailure(Throwable(response.code().toString()))
            }
            // clear queue/map
            SyncManager.clearCalendarSyncStatus()
            SyncManager.calendarSyncInProgress = false

        }

    }

    override fun onAccessTokenFailure(
        call: Call<AccessTokenResponse>,
        t: Throwable,
        context: Context
    ) {
        Log.d(SyncManager.TAG, "onAccessTokenFailure")
        // idList is only logged here: none of its calendars is synced when the token cannot be
        // fetched.
        Log.d(SyncManager.TAG, "calendarId's: ${idList}")

        // call calendar list callback
        for (elem in SyncManager.eventbertCalendarListSyncCallback) {
            elem.onEventbertCalendarListCallbackFailure(t)
        }
        // clear queue/map
        SyncManager.clearCalendarSyncStatus()
        SyncManager.calendarSyncInProgress = false
    }
}
