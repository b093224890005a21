/*
 * Handles the reply to fetching one calendar by id and, on an HTTP 401, refreshes the access token
 * once and repeats the request. A success saves the calendar and updates the sync timestamp and
 * pending flag. Unless reportAsBatch is set, it also re-subscribes a subscribed calendar and
 * notifies every listener in SyncManager.eventbertCalendarCallbacks. The isRetry flag bounds the
 * loop: the first 401 starts a token refresh that calls syncCalendarByIdWithTokenCheck with
 * isRetry true, and a 401 on that second attempt is reported as a failure instead of refreshing
 * again.
 */
package at.fenvaria.eventbert.apiclient

import android.content.Context
import android.util.Log
import at.fenvaria.eventbert.data.calendar.EventbertCalendarDto
import at.fenvaria.eventbert.util.PreferenceHelper
import java.net.UnknownHostException
import java.util.Calendar
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * reportAsBatch silences listener notifications only on success and on token-refresh errors.
 * Failures after a retry, other HTTP errors and transport failures are broadcast either way.
 */
class SyncManagerSyncCalendarByIdWithTokenCheckClosure(
    private val id: Long,
    private val context: Context,
    private val reportAsBatch: Boolean,
    private val isRetry: Boolean
) : Callback<EventbertCalendarDto> {
    override fun onResponse(
        call: Call<EventbertCalendarDto>,
        response: Response<EventbertCalendarDto>
    ) {
        Log.d(SyncManager.TAG, "onCalendarById onResponse")
        if (response.isSuccessful) {
            SyncFlagManager.setCalendarSyncTimestamp(id, Calendar.getInstance(), context)
            SyncFlagManager.clearShouldDoSyncFlag(SyncManager.SyncTypes.CALENDAR, context, id)
            Log.d(SyncManager.TAG, "onCalendarById response successful")
            response.body()?.let { SyncManager.saveCalendarItem(it, context) }
            if (!reportAsBatch) {
                // This requires a body with an id, since the !! throws on null. A subscribed
                // calendar is unsubscribed and subscribed again with a freshly built
                // EventbertCalendar, so its subscription is rebuilt from the downloaded data.
                if (PreferenceHelper.isCalendarSubscribed(response.body()?.id!!, context)) {
                    Log.d(
                        SyncManager.TAG,
                        "Resubscribing while single CalendarSync for calendar: ${response.body()?.title}/${response.body()?.id}"
                    )
                    PreferenceHelper.unsubscribeToCalendar(
                        response.body()!!.toEventbertCalendar(),
                        context
                    )
                    PreferenceHelper.subscribeToCalendar(
                        response.body()!!.toEventbertCalendar(),
                        context
                    )
                }
                for (onEventbertCalendarListedListener in SyncManager.eventbertCalendarCallbacks)
                    onEventbertCalendarListedListener.onEventbertCalendarSyncSuccess(call, response)
            }
        } else {
            Log.d(SyncManager.TAG, "onCalendarById response not successful")
            if (response.code() == 401) {
                Log.d(SyncManager.TAG, "invalid token")
                if (!isRetry) {
                    Log.d(SyncManager.TAG, "retry")
                    // A token refresh starts only when this call was not already a retry. Inside
                    // the callback, call, response and context are the token request's own
                    // parameters and shadow the outer ones.
                    SyncManager.getToken(object : AccessTokenCallback {
                        override fun onAccessTokenSuccess(
                            call: Call<AccessTokenResponse>,
                            response: Response<AccessTokenResponse>,
                            context: Context
                        ) {
                            if (response.isSuccessful) {
                                Log.d(SyncManager.TAG, "token refresh successful")

                                // Every token field is forced with !!, so a successful token
                                // response that lacks any of them throws instead of storing a
                                // partial token.
                                val token = AccessToken(
                                    response.body()?.tokenType!!,
                                    response.body()?.accessToken!!,
                                    response.body()?.expiresIn!!
                                )
                                // The token is stored first, and then the request is repeated with
                                // isRetry true. A further 401 on that repeat ends in the
                                // after-retry failure below.
                                SyncManager.storeToken(
                                    context,
                                    token
                                )
                                SyncManager.syncCalendarByIdWithTokenCheck(
                                    id,
                                    reportAsBatch,
                                    context,
                                    true
                                )
                            } else {
                                Log.d(SyncManager.TAG, "token refresh response unsuccessful")
                                if (!reportAsBatch) {
                                    for (onEventbertCalendarItemListedListener in SyncManager.eventbertCalendarCallbacks)
                                        // Null is passed as the call, and the message is the
                                        // status code of the token request, not of the calendar
                                        // request.
                                        onEventbertCalendarItemListedListener.onEventbertCalendarSyncFailure(
                                            null,
                                            Throwable(response.code().toString())
                                        )
                                }
                            }
                        }

                        override fun onAccessTokenFailure(
                            call: Call<AccessTokenResponse>,
                            t: Throwable,
                            context: Context
                        ) {
                            Log.d(SyncManager.TAG, "token refresh failed")
                            if (!reportAsBatch) {
                                for (onEventbertCalendarListedListener in SyncManager.eventbertCalendarCallbacks)
                                    onEventbertCalendarListedListener.onEventbertCalendarSyncFailure(
                                        null,
                                        t
                                    )
                            }
                        }

                    }, context)
                } else {
                    // Example: the first attempt gets a 401 with isRetry false, which triggers a
                    // refresh. The repeat runs with isRetry true, and if it also gets a 401 it
                    // lands here with this fixed message.
                    for (onEventbertCalendarItemListedListener in SyncManager.eventbertCalendarCallbacks)
                        onEventbertCalendarItemListedListener.onEventbertCalendarSyncFailure(
                            call,
                            Throwable("CalendarSync failed after retry")
                        )
                }
            } else {
                for (onEventbertCalendarListedListener in SyncManager.eventbertCalendarCallbacks)
                    onEventbertCalendarListedListener.onEventbertCalendarSyncFailure(
                        call,
                        Throwable(response.code().toString())
                    )
            }
        }
    }

    override fun onFailure(call: Call<EventbertCalendarDto>, t: Throwable) {
        Log.d(SyncManager.TAG, "onCalendarSyncById Failure: ${t.message}")
        for (onEventbertCalendarListedListener in SyncManager.eventbertCalendarCallbacks) {
            // Here the throwable itself is tested, not its cause. An UnknownHostException becomes
            // the fixed "10" message, and anything else is forwarded unchanged to each listener.
            if (t is UnknownHostException) {
                onEventbertCalendarListedListener.onEventbertCalendarSyncFailure(
                    call,
                    Throwable("10")
                )
            } else {
                onEventbertCalendarListedListener.onEventbertCalendarSyncFailure(call, t)
            }
        }
    }

}
