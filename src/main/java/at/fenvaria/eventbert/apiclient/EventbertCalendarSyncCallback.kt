/*
 * Declares the hooks for fetching a single calendar: success gets the call and its response, and
 * failure gets a possibly null call and the error.
 */
package at.fenvaria.eventbert.apiclient

import at.fenvaria.eventbert.data.calendar.EventbertCalendarDto
import retrofit2.Call
import retrofit2.Response

interface EventbertCalendarSyncCallback {
  abstract fun onEventbertCalendarSyncSuccess(
      call: Call<EventbertCalendarDto>,
      response: Response<EventbertCalendarDto>
  )

  abstract fun onEventbertCalendarSyncFailure(call: Call<EventbertCalendarDto>?, t: Throwable)
}
