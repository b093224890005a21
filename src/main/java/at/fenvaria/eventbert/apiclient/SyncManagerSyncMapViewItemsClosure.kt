/*
 * Receives the response to a map view item request and routes the outcome. A success records the
 * sync time, clears the map view item should-sync flag and saves the returned items. A failed
 * request instead reloads the stored items into SyncManager.mapViewItemList. Two flags pick who
 * hears the outcome: when reportAsBatch is true nothing is reported; otherwise reportAsFullSync
 * sends it to the full sync handler, and when that is false each map view item callback gets it.
 * Every path that completes ends by setting waitOn to true, so whoever holds that flag can see the
 * request has finished, whatever its outcome.
 */
package at.fenvaria.eventbert.apiclient

import android.content.Context
import android.util.Log
import at.fenvaria.eventbert.apiclient.SyncManager.SyncTypes
import at.fenvaria.eventbert.data.mapviewitem.MapViewItemDto
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Calendar
import java.util.concurrent.atomic.AtomicBoolean

class SyncManagerSyncMapViewItemsClosure(
    private val context: Context,
    private val reportAsBatch: Boolean,
    private val reportAsFullSync: Boolean,
    private val waitOn: AtomicBoolean
): Callback<List<MapViewItemDto>> {
    override fun onResponse(callMapItems: Call<List<MapViewItemDto>>, response: Response<List<MapViewItemDto>>) {
        if (response.isSuccessful) {
            // set latest map sync timestamp
            SyncFlagManager.setMapSyncTimestamp(Calendar.getInstance(), context)

            SyncFlagManager.clearShouldDoSyncFlag(SyncManager.SyncTypes.MAP_VIEW_ITEMS, context);

            // The cast needs a non-null body. A null one throws here, before anything is saved and
            // before waitOn is set.
            val dtoList = response.body() as List<MapViewItemDto>

            SyncManager.saveMapViewItems(dtoList , context)

            if (!reportAsBatch) {
                if (reportAsFullSync) {
                    SyncManager.fullSyncCallBackSuccess(
                        SyncTypeObject(
                            SyncTypes.MAP_VIEW_ITEMS
                        ), response, context)
                } else {
                    for (elem in SyncManager.mapViewItemCallbacks) {
                        elem.onMapViewItemSyncSuccess(callMapItems, response)
                    }
                }
            }

        } else if (response.code() == 401) {
            // A 401 is logged but otherwise reported like any other error status, with the code as
            // the throwable message, e.g. Throwable("401"). No token renewal happens in this
            // closure.
            Log.d(SyncManager.TAG, "sync map view items errorCode: ${response.code()}")
            if (!reportAsBatch) {
                if (reportAsFullSync) {
                    SyncManager.fullSyncCallBackFailure(SyncTypeObject(SyncTypes.MAP_VIEW_ITEMS), Throwable(response.code().toString()), context)
                } else {
                    for (elem in SyncManager.mapViewItemCallbacks) {
                        elem.onMapViewItemSyncFailure(callMapItems, Throwable(response.code().toString()))
                    }
                }
            }
        } else {
            // Any other non-success status, such as 500, reaches listeners as Throwable("500").
            // Nothing is saved, and the stored timestamp and flag stay as they were.
            if (!reportAsBatch) {
                if (reportAsFullSync) {
                    SyncManager.fullSyncCallBackFailure(SyncTypeObject(SyncTypes.MAP_VIEW_ITEMS), Throwable(response.code().toString()), context)
                } else {
                    for (elem in SyncManager.mapViewItemCallbacks) {
                        elem.onMapViewItemSyncFailure(
                            callMapItems,
                            Throwable(response.code().toString())
                        )
                    }
                }
            }
        }
        // Set only after reporting, so anyone watching the flag finds the listeners already
        // notified.
        waitOn.set(true)
    }

    /**
     * A network-level failure falls back to the items stored earlier, so mapViewItemList still
     * holds data when the server could not be reached.
     */
    override fun onFailure(call: Call<List<MapViewItemDto>>, t: Throwable) {
        Log.d(SyncManager.TAG, "onMapViewItemSyncFailure")

        // read from db
        SyncManager.mapViewItemList = SyncManager.readMapViewItems(context)

        if (!reportAsBatch) {
            if (reportAsFullSync) {
                SyncManager.fullSyncCallBackFailure(
                    SyncTypeObject(
                        SyncTypes.MAP_VIEW_ITEMS
                    ), t, context)
            } else {
                for (elem in SyncManager.mapViewItemCallbacks) {
                    elem.onMapViewItemSyncFailure(call, t)
                }
            }
        }
        waitOn.set(true)
    }
}
