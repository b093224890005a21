/*
 * Declares the menu item fetch hooks: success gets the call and the list response, and failure
 * gets a possibly null call and the error.
 */
package at.fenvaria.eventbert.apiclient

import at.fenvaria.eventbert.data.menuitem.MenuItemDto
import retrofit2.Call
import retrofit2.Response

interface MenuItemSyncCallback {
  abstract fun onMenuSyncSucess(
      call: Call<List<MenuItemDto>>,
      response: Response<List<MenuItemDto>>
  )

  abstract fun onMenuSyncFailure(
      call: Call<List<MenuItemDto>>?,
      t: Throwable
  )
}
