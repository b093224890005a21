/*
 * Shared row contract for the favourites list: an adapter view-type index plus view building.
 */
package at.fenvaria.eventbert.util.favorites

import android.view.LayoutInflater
import android.view.View

interface FavouriteListItem {
    val viewType: Int
    fun getView(inflater: LayoutInflater, convertView: View?): View?
}
