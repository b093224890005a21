/*
 * Handles a map view item response and, on a 401, renews the access token once and repeats the
 * request. A success does the same work as the plain map item sync: it records the sync time,
 * clears the should-sync flag, saves the items and reports according to reportAsBatch and
 * reportAsFullSync. On the first 401 it asks SyncManager.getToken for a new token through an
 * inline callback. When that succeeds, the token is stored and syncMapViewItemsWithTokenCheck runs
 * again with the retry argument true, so a second 401 ends in failure rather than another renewal.
 * No failure path here reports to the full sync handler; failures go to the map view item
 * callbacks.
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

class SyncManagerSyncMapViewItemsWithTokenCheckClosure(
    private val context: Context,
    private val reportAsBatch: Boolean,
    private val reportAsFullSync: Boolean,
    private val isRetry: Boolean
) : Callback<List<MapViewItemDto>> {
    override fun onResponse(call: Call<List<MapViewItemDto>>, response: Response<List<MapViewItemDto>>) {
        Log.d(SyncManager.TAG, "map items sync onSuccess")
        if (response.isSuccessful) {
            // set latest map sync timestamp
            SyncFlagManager.setMapSyncTimestamp(Calendar.getInstance(), context)

            SyncFlagManager.clearShouldDoSyncFlag(SyncManager.SyncTypes.MAP_VIEW_ITEMS, context);

            // The cast throws on a null body, before the items are saved.
            val dtoList = response.body() as List<MapViewItemDto>

            SyncManager.saveMapViewItems(dtoList, context)

            if (!reportAsBatch) {
                if (reportAsFullSync) {
                    SyncManager.fullSyncCallBackSuccess(
                        SyncTypeObject(
                            SyncTypes.MAP_VIEW_ITEMS
                        ), response, context
                    )
                } else {
                    for (elem in SyncManager.mapViewItemCallbacks) {
                        elem.onMapViewItemSyncSuccess(call, response)
                    }
                }
            }

        } else if (response.code() == 401) {
            // check if already retried
            if (!isRetry) {
                Log.d(SyncManager.TAG, "retry MapViewItem sync...")
                // The object's parameters shadow the outer call, response and context. It reads
                // only reportAsBatch from the enclosing closure.
                val accessTokenCallback: AccessTokenCallback = object : AccessTokenCallback {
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
                            // store token
                            val token = AccessToken(
                                tokenType = response.body()!!.tokenType!!,
                                token = response.body()!!.accessToken!!,
                                expiresIn = response.body()!!.expiresIn!!
                            )
                            // The new token is stored first. The third argument, true, marks the
                            // repeated request as a retry, so a 401 on it takes the branch below
                            // that reports failure instead of renewing again.
                            SyncManager.storeToken(context, token)
                            // now sync old request again with new token
                            SyncManager.syncMapViewItemsWithTokenCheck(
                                reportAsBatch = reportAsBatch,
                                context = context,
                                true
                            )

                        } else {
                            // notify map view item callbacks of failure
                            if (!reportAsBatch) {
                                for (elem in SyncManager.mapViewItemCallbacks) {
                                    // The token step has no map item Call to pass on, so listeners
                                    // receive null as the call.
                                    elem.onMapViewItemSyncFailure(
                                        null,
                                        Throwable(response.code().toString())
                                    )
                                }
                            }
                        }

                    }

                    // The token request failed outright. Listeners get its throwable, and only
                    // when reportAsBatch is false.
                    override fun onAccessTokenFailure(
                        call: Call<AccessTokenResponse>,
                        t: Throwable,
                        context: Context
                    ) {
                        // notify map view item callbacks of failure
                        if (!reportAsBatch) {
                            for (elem in SyncManager.mapViewItemCallbacks) {
                                elem.onMapViewItemSyncFailure(null, t)
                            }
                        }
                    }
                }
                // This only starts the token request. The outcome arrives later in the callback
                // above, and nothing is reported from this branch directly.
                SyncManager.getToken(accessTokenCallback, context)
            } else {
                // Reached when the repeated request also returned 401. The message is fixed rather
                // than the status code, and it is sent regardless of reportAsBatch.
                for (elem in SyncManager.mapViewItemCallbacks) {
                    elem.onMapViewItemSyncFailure(
                        call,
                        Throwable("MapSync failed after retry")
                    )
                }
            }
        } else {
            // Other error statuses, e.g. 500 as Throwable("500"), reach the callbacks even when
            // reportAsBatch is true.
            for (elem in SyncManager.mapViewItemCallbacks) {
                elem.onMapViewItemSyncFailure(
                    call,
                    Throwable(response.code().toString())
                )
            }
        }
    }

    override fun onFailure(call: Call<List<MapViewItemDto>>, t: Throwable) {
        Log.d(SyncManager.TAG, "map items sync onFailure")
        // Unlike the plain map item closure, a network failure here neither reloads stored items
        // nor checks reportAsBatch.
        for (elem in SyncManager.mapViewItemCallbacks) {
            elem.onMapViewItemSyncFailure(call, t)
        }
    }
}
