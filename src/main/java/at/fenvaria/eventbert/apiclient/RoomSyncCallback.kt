/*
 * Declares the conference room fetch hooks: success gets the call and the list response, and
 * failure gets a possibly null call and the error.
 */
package at.fenvaria.eventbert.apiclient

import at.fenvaria.eventbert.data.agendaitem.AgendaItemRoomDto
import retrofit2.Call
import retrofit2.Response

interface RoomSyncCallback {
    abstract fun onRoomSyncSuccess(
        call: Call<List<AgendaItemRoomDto>>,
        response: Response<List<AgendaItemRoomDto>>
    )

    abstract fun onRoomSyncFailure(call: Call<List<AgendaItemRoomDto>>?, t: Throwable)
}
