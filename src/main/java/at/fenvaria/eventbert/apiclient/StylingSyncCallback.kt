/*
 * Declares the styling fetch hooks: success gets the call and the list response, and failure gets
 * a possibly null call and the error.
 */
package at.fenvaria.eventbert.apiclient

import at.fenvaria.eventbert.data.Styling
import retrofit2.Call
import retrofit2.Response

interface StylingSyncCallback {
  abstract fun onStylingSyncSucess(
      call: Call<List<Styling>>,
      response: Response<List<Styling>>
  )

  abstract fun onStylingSyncFailure(
      call: Call<List<Styling>>?,
      t: Throwable
  )
}
