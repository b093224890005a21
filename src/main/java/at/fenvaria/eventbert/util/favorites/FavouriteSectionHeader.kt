/*
 * Builds the header row of the favourites list, which shows a section title. Its view type is the
 * adapter's HEADER_ITEM ordinal.
 */
package at.fenvaria.eventbert.util.favorites

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import at.fenvaria.eventbert.R

class FavouriteSectionHeader(val title: String) : FavouriteListItem {

    override val viewType: Int
        get() = FavouriteSectionListAdapter.RowType.HEADER_ITEM.ordinal

    override fun getView(inflater: LayoutInflater, convertView: View?): View? {
        var convertView = convertView
        // A recycled view is reused unchanged apart from its title. Only a null view is inflated,
        // and it is inflated without a parent.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.favourite_section_header, null)
        }
        convertView?.findViewById<TextView>(R.id.favourite_section_header_title)?.let {
            it.text = title
        }
        return convertView
    }

}
