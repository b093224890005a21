/*
 * Declares the event apps fetch hooks: success gets the call and the EventCode list response, and
 * failure gets a possibly null call and the error.
 */
package at.fenvaria.eventbert.apiclient

import at.fenvaria.eventbert.data.EventCode
import retrofit2.Call
import retrofit2.Response

interface EventAppsSyncCallback {
    abstract fun onEventAppsSyncSuccess(
        call: Call<List<EventCode>>,
        response: Response<List<EventCode>>
    )

    abstract fun onEventAppsSyncFailure(call: Call<List<EventCode>>?, t: Throwable)
}
