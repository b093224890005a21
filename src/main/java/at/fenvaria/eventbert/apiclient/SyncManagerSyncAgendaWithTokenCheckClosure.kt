/*
 * Fetches the agenda with a token check and retries once on a 401. On success it records the sync
 * time, clears the agenda flag, saves the items and notifies every agenda listener. On a first 401
 * it asks SyncManager.getToken for a new token, stores it and calls syncAgendaWithTokenCheck again
 * with isRetry set to true. A second 401 then ends in a "failed after retry" report instead of
 * another token request. Other status codes and network failures go straight to the listeners.
 */
package at.fenvaria.eventbert.apiclient

import android.content.Context
import android.util.Log
import at.fenvaria.eventbert.data.agendaitem.AgendaItemDto

import java.util.Calendar

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * reportAsBatch is checked only in the token-refresh branches. The success report, the after-retry
 * failure, other codes and network failures all reach agendaCallbacks whatever its value.
 */
class SyncManagerSyncAgendaWithTokenCheckClosure(
    private val context: Context,
    private val isRetry: Boolean,
    private val reportAsBatch: Boolean
) : Callback<List<AgendaItemDto>> {
    override fun onResponse(call: Call<List<AgendaItemDto>>, response: Response<List<AgendaItemDto>>) {
        // This logs on every reply, including unsuccessful ones, before the success check.
        Log.d(SyncManager.TAG, "agenda sync onSuccess")
        if (response.isSuccessful) {
            SyncFlagManager.setAgendaSyncTimestamp(Calendar.getInstance(), context)
            SyncFlagManager.clearShouldDoSyncFlag(SyncManager.SyncTypes.AGENDA_ITEMS, context)
            val agendaItems: List<AgendaItemDto> = response.body()!!
            SyncManager.saveAgendaItems(agendaItems, context)
            SyncManager.agendaCallbacks.forEach { callback ->
                callback.onAgendaSyncSuccess(call, response)
            }
        } else {
            if (response.code() == 401) {
                // isRetry limits the refresh to one. The first 401 arrives with isRetry false, so
                // the token is refreshed and the fetch reruns with true. A 401 on that rerun takes
                // the else branch below.
                if (!isRetry) {
                    // token rejected: fetch a new one and retry once
                    Log.d(SyncManager.TAG, "retry Agenda sync...")
                    // Inside this callback the parameters call, response and context shadow the
                    // outer ones, so response here means the token reply, not the agenda reply.
                    SyncManager.getToken(object : AccessTokenCallback {
                        override fun onAccessTokenSuccess(
                            call: Call<AccessTokenResponse>,
                            response: Response<AccessTokenResponse>,
                            context: Context
                        ) {
                            Log.d(
                                SyncManager.TAG,
                                "onAccessTokenSuccess"
                            )
                            if (response.isSuccessful) {
                                SyncManager.storeToken(
                                    context, AccessToken(
                                        response.body()?.tokenType!!,
                                        response.body()?.accessToken!!,
                                        response.body()?.expiresIn!!
                                    )
                                )
                                // The rerun keeps the same reportAsBatch and passes true as the
                                // retry flag.
                                SyncManager.syncAgendaWithTokenCheck(reportAsBatch, context, true)
                            } else {
                                if (!reportAsBatch) {
                                    SyncManager.agendaCallbacks.forEach { callback ->
                                        callback.onAgendaSyncFailure(null, Throwable(response.code().toString()))
                                    }
                                }
                            }
                        }

                        override fun onAccessTokenFailure(
                            call: Call<AccessTokenResponse>,
                            t: Throwable,
                            context: Context
                        ) {
                            if (!reportAsBatch) {
                                SyncManager.agendaCallbacks.forEach { callback ->
                                    callback.onAgendaSyncFailure(null, t)
                                }
                            }
                        }
                    }, context)
                } else {
                    SyncManager.agendaCallbacks.forEach { callback ->
                        callback.onAgendaSyncFailure(call,
                            Throwable("AgendaSync failed after retry")
                        )
                    }
                }
            } else {
                // Any other code, for example 500, is reported once with the message "500" and is
                // never retried.
                SyncManager.agendaCallbacks.forEach { callback ->
                    callback.onAgendaSyncFailure(call, Throwable(response.code().toString()))
                }
            }
        }
    }

    /**
     * A network failure is neither retried nor filtered by reportAsBatch.
     */
    override fun onFailure(call: Call<List<AgendaItemDto>>, t: Throwable) {
        Log.d(SyncManager.TAG, "agenda sync onFailure")
        SyncManager.agendaCallbacks.forEach { callback ->
            callback.onAgendaSyncFailure(call, t)
        }
    }
}
