/*
 * Handles the reply to fetching one calendar by id. On success it stamps the sync time, clears the
 * CALENDAR pending-sync flag, stores the body if one is present and reports success to
 * SyncManager. Every other outcome goes to SyncManager's calendar-list failure handler with the
 * same id.
 */
package at.fenvaria.eventbert.apiclient

import android.content.Context
import at.fenvaria.eventbert.data.calendar.EventbertCalendarDto
import java.net.UnknownHostException
import java.util.Calendar
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SyncManagerSyncCalendarByIdClosure(private val id: Long, private val context: Context) :
    Callback<EventbertCalendarDto> {

    override fun onFailure(call: Call<EventbertCalendarDto>, t: Throwable) {
        // Only the cause is checked, so an UnknownHostException thrown directly falls to the else
        // branch. When the cause matches, the original throwable is replaced by one with the fixed
        // message "10".
        if (t.cause is UnknownHostException) {
            //error will be thrown when device is offline
            SyncManager.onListCalendarItemsSyncFailure(
                id,
                Throwable("10"),
                context
            )
        } else {
            SyncManager.onListCalendarItemsSyncFailure(id, t, context)
        }
    }

    override fun onResponse(
        call: Call<EventbertCalendarDto>,
        response: Response<EventbertCalendarDto>
    ) {
        if (response.isSuccessful) {
            SyncFlagManager.setCalendarSyncTimestamp(id, Calendar.getInstance(), context)
            SyncFlagManager.clearShouldDoSyncFlag(
                SyncManager.SyncTypes.CALENDAR,
                context,
                id
            )
            if (response.body() != null)
                SyncManager.saveCalendarItem(response.body()!!, context)

            SyncManager.onListCalendarItemsSyncSuccess(id, response, context)
        } else {
            SyncManager.onListCalendarItemsSyncFailure(
                id,
                Throwable(response.code().toString()),
                context
            )
        }
    }

}
