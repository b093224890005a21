/*
 * Declares the agenda item fetch hooks: success gets the call and its list response, and failure
 * gets a possibly null call and the error.
 */
package at.fenvaria.eventbert.apiclient

import at.fenvaria.eventbert.data.agendaitem.AgendaItemDto
import retrofit2.Call
import retrofit2.Response

interface AgendaItemSyncCallback {
    abstract fun onAgendaSyncSuccess(
        call: Call<List<AgendaItemDto>>,
        response: Response<List<AgendaItemDto>>
    )

    abstract fun onAgendaSyncFailure(call: Call<List<AgendaItemDto>>?, t: Throwable)
}
