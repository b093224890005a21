/*
 * Declares the map view item fetch hooks: success gets the call and the list response, and failure
 * gets a possibly null call and the error.
 */
package at.fenvaria.eventbert.apiclient

import at.fenvaria.eventbert.data.mapviewitem.MapViewItemDto
import retrofit2.Call
import retrofit2.Response

interface MapViewItemSyncCallback {
    abstract fun onMapViewItemSyncSuccess(
        call: Call<List<MapViewItemDto>>,
        response: Response<List<MapViewItemDto>>
    )

    abstract fun onMapViewItemSyncFailure(call: Call<List<MapViewItemDto>>?, t: Throwable)
}
