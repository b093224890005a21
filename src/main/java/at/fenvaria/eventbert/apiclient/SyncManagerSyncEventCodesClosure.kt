package at.fenvaria.eventbert.apiclient

import android.util.Log
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SyncManagerSyncEventCodesClosure() : Callback<Any> {
    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        Log.d(SyncManager.TAG, "getEventCodes - onResponse Code: " + response.code())
        Log.d(SyncManager.TAG, "call: " + call.request().url())
        if (response.isSuccessful) {
            for (onEventAppsListedListener in SyncManager.eventAppsCallbacks) {
                onEventAppsListedListener.onEventAppsSyncSuccess(call, response)
            }
        } else {
            for (onEventAppsListedListener in SyncManager.eventAppsCallbacks) {
                onEventAppsListedListener.onEventAppsSyncFailure(
                    call,
                    Throwable(response.code().toString())
                )
            }
        }
    }

    override fun onFailure(call: Call<Any>, t: Throwable) {
        Log.d(SyncManager.TAG, "getEventCodes - onFailure Code: " + t.message)
        Log.d(SyncManager.TAG, "call: " + call.request().url())
        for (onEventAppsListedListener in SyncManager.eventAppsCallbacks) {
            onEventAppsListedListener.onEventAppsSyncFailure(call, t)
        }
    }

}
