/*
 * Forwards the result of the event-code list request to every listener in
 * SyncManager.eventAppsCallbacks, after logging the status or error and the request URL. The class
 * holds no state of its own.
 */
package at.fenvaria.eventbert.apiclient

import android.util.Log
import at.fenvaria.eventbert.data.EventCode
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SyncManagerSyncEventCodesClosure() : Callback<List<EventCode>> {
    override fun onResponse(call: Call<List<EventCode>>, response: Response<List<EventCode>>) {
        Log.d(SyncManager.TAG, "getEventCodes - onResponse Code: " + response.code())
        Log.d(SyncManager.TAG, "call: " + call.request().url())
        if (response.isSuccessful) {
            for (onEventAppsListedListener in SyncManager.eventAppsCallbacks) {
                onEventAppsListedListener.onEventAppsSyncSuccess(call, response)
            }
        } else {
            // A reply that is not successful is reported as a failure whose message is the HTTP
            // status code, and no body is read on that path.
            for (onEventAppsListedListener in SyncManager.eventAppsCallbacks) {
                onEventAppsListedListener.onEventAppsSyncFailure(
                    call,
                    Throwable(response.code().toString())
                )
            }
        }
    }

    override fun onFailure(call: Call<List<EventCode>>, t: Throwable) {
        Log.d(SyncManager.TAG, "getEventCodes - onFailure Code: " + t.message)
        Log.d(SyncManager.TAG, "call: " + call.request().url())
        for (onEventAppsListedListener in SyncManager.eventAppsCallbacks) {
            onEventAppsListedListener.onEventAppsSyncFailure(call, t)
        }
    }

}
