/*
 * Handles the reply to one calendar request made during a full sync and reports the result to
 * SyncManager's full-sync handling as a CALENDAR SyncTypeObject with the requested id. A
 * successful reply updates the timestamp and pending flag, saves the calendar and rebuilds the
 * subscription if the calendar is subscribed. Only after that does it report success. HTTP errors
 * and transport failures are reported as failures.
 */
package at.fenvaria.eventbert.apiclient

import android.content.Context
import android.util.Log
import at.fenvaria.eventbert.data.calendar.EventbertCalendarDto
import at.fenvaria.eventbert.util.PreferenceHelper
import java.util.Calendar
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SyncManagerSyncCalendarFromMenuItemInFullSyncClosure(private val id: Long, private val context: Context) :
    Callback<EventbertCalendarDto> {
    override fun onResponse(
        call: Call<EventbertCalendarDto>,
        response: Response<EventbertCalendarDto>
    ) {
        if (response.isSuccessful) {
            SyncFlagManager.setCalendarSyncTimestamp(id, Calendar.getInstance(), context)
            // The flag is cleared with the body's id, while the timestamp uses the constructor id.
            // The !! throws on a successful response that has no body.
            SyncFlagManager.clearShouldDoSyncFlag(
                SyncManager.SyncTypes.CALENDAR,
                context,
                response.body()?.id!!
            )
            response.body()?.let { SyncManager.saveCalendarItem(it, context) }
            // Only calendars that are already subscribed are unsubscribed and subscribed again,
            // each time with a fresh EventbertCalendar converted from the body.
            if (PreferenceHelper.isCalendarSubscribed(response.body()?.id!!, context)) {
                Log.d(
                    SyncManager.TAG,
                    "Resubscribing while Calendar sync in FullSync: ${response.body()?.title}/${response.body()?.id}"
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
            SyncManager.fullSyncCallBackSuccess(
                SyncTypeObject(SyncManager.SyncTypes.CALENDAR, id),
                response,
                context
            )
        } else if (response.code() == 401) {
            Log.d(
                SyncManager.TAG,
                "calendarFromMenuItemFailure: - calendarId:" + id + " / responseCode: " + response.code()
            )
            // The status code becomes the Throwable message, so a 401 reply reports "401" to the
            // full-sync side.
            SyncManager.fullSyncCallBackFailure(
                SyncTypeObject(SyncManager.SyncTypes.CALENDAR, id),
                Throwable(response.code().toString()),
                context
            )
        } else {
            Log.d(
                SyncManager.TAG,
                "calendarFromMenuItemFailure: - calendarId:" + id + " / responseCode: " + response.code()
            )
            SyncManager.fullSyncCallBackFailure(
                SyncTypeObject(SyncManager.SyncTypes.CALENDAR, id),
                Throwable(response.code().toString()),
                context
            )
        }
    }

    override fun onFailure(call: Call<EventbertCalendarDto>, t: Throwable) {
        Log.d(SyncManager.TAG, "syncCalendarFromMenuItemInFullSync failure")
        SyncManager.fullSyncCallBackFailure(
            SyncTypeObject(SyncManager.SyncTypes.CALENDAR, id),
            t,
            context
        )
    }
}
