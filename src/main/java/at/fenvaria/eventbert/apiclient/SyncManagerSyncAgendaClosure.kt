/*
 * Takes the agenda list fetched during a batch or full sync and never retries. A successful reply
 * records the sync time, clears the agenda's should-sync flag and saves the items. Any failure is
 * only reported. reportAsBatch suppresses all reporting. When it is false, reportAsFullSync
 * decides whether the full-sync aggregator or the agenda listeners hear of the outcome. Every path
 * ends by setting waitOn to true, after any callbacks have run.
 */
package at.fenvaria.eventbert.apiclient

import android.content.Context
import android.util.Log
import at.fenvaria.eventbert.data.agendaitem.AgendaItemDto

import at.fenvaria.eventbert.database.DatabaseHandler

import java.util.Calendar
import java.util.concurrent.atomic.AtomicBoolean

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * reportAsFullSync matters only when reportAsBatch is false. waitOn is the flag set once the reply
 * has been handled.
 */
class SyncManagerSyncAgendaClosure(
        private val context: Context,
        private val reportAsBatch: Boolean,
        private val reportAsFullSync: Boolean,
        private val waitOn: AtomicBoolean
) : Callback<List<AgendaItemDto>> {
    override fun onFailure(call: Call<List<AgendaItemDto>>, t: Throwable) {
        Log.d(SyncManager.TAG, "onSyncAgendaFailure")
        // On a network failure the shared agendaItemList is reloaded from the local database, so
        // it holds the stored rooms and items even though the fetch failed.
        SyncManager.agendaItemList = DatabaseHandler.getAllAgendaItemsWithRooms(context)
        if (!reportAsBatch) {
            if (reportAsFullSync) {
                SyncManager.fullSyncCallBackFailure(
                    SyncTypeObject(SyncManager.SyncTypes.AGENDA_ITEMS),
                        t,
                        context
                )
            } else {
                SyncManager.agendaCallbacks.forEach { callback ->
                    callback.onAgendaSyncFailure(call, t)
                }
            }
        }
        waitOn.set(true)
    }

    override fun onResponse(callAgendaItem: Call<List<AgendaItemDto>>, response: Response<List<AgendaItemDto>>) {
        if (response.isSuccessful) {
            // The timestamp and flag change only on a successful reply, so on any failure the
            // agenda's should-sync flag stays as it was.
            SyncFlagManager.setAgendaSyncTimestamp(Calendar.getInstance(), context)
            SyncFlagManager.clearShouldDoSyncFlag(SyncManager.SyncTypes.AGENDA_ITEMS, context)
            val agendaItems: List<AgendaItemDto> = response.body()!!
            SyncManager.saveAgendaItems(agendaItems, context)
            if (!reportAsBatch) {
                if (reportAsFullSync) {
                    SyncManager.fullSyncCallBackSuccess(SyncTypeObject(SyncManager.SyncTypes.AGENDA_ITEMS), response, context)
                } else {
                    SyncManager.agendaCallbacks.forEach { callback ->
                        callback.onAgendaSyncSuccess(callAgendaItem, response)
                    }
                }
            }
        } else {
            // A 401 differs from other codes only by the log line. Both branches report a
            // Throwable whose message is the code, for example "401".
            if (response.code() == 401) {
                Log.d(SyncManager.TAG, "sync agenda errorCode: " + response.code())
                if (!reportAsBatch) {
                    if (reportAsFullSync) {
                        SyncManager.fullSyncCallBackFailure(SyncTypeObject(SyncManager.SyncTypes.AGENDA_ITEMS), Throwable(response.code().toString()), context)
                    } else {
                        SyncManager.agendaCallbacks.forEach { callback ->
                            callback.onAgendaSyncFailure(callAgendaItem, Throwable(response.code().toString()))
                        }
                    }
                }
            } else {
                if (!reportAsBatch) {
                    if (reportAsFullSync) {
                        SyncManager.fullSyncCallBackFailure(SyncTypeObject(SyncManager.SyncTypes.AGENDA_ITEMS), Throwable(response.code().toString()), context)
                    } else {
                        SyncManager.agendaCallbacks.forEach { callback ->
                            callback.onAgendaSyncFailure(callAgendaItem, Throwable(response.code().toString()))
                        }
                    }
                }
            }
        }
        // This runs last on every response path, so a caller watching waitOn sees true only after
        // saving and reporting are done.
        waitOn.set(true)
    }
}
