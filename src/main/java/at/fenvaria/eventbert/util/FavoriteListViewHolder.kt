/*
 * Holds the views of one favorite cell and fills them from a FavoriteReference with its title,
 * formatted start time and location.
 */
package at.fenvaria.eventbert.util

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.data.FavoriteReference

import java.text.SimpleDateFormat
import java.util.Date

class FavoriteListViewHolder(val container: View) {
    /**
     * Weekday abbreviation, then day.month.two-digit year and 24-hour time; weekday names follow
     * the default locale.
     */
    val dateFormatString = "EEE dd.MM.yy HH:mm"

    val textViewTitle: TextView = container.findViewById(R.id.favorite_cell_title)
    val textViewDate: TextView = container.findViewById(R.id.favorite_cell_date)
    val textViewLocation: TextView = container.findViewById(R.id.favorite_cell_location)

    val checkBox: CheckBox = container.findViewById(R.id.favorite_list_cell_item_selected)
    val checkBoxLayout: LinearLayout = container.findViewById(R.id.deleteCheckBoxLayout)
    val deleteButton: ImageView = container.findViewById(R.id.deleteButton)


    /**
     * Requires agendaItem, at least one content entry and a header start time, and the non-null
     * assertions throw if any is missing. The title comes only from the first content entry, and a
     * null location leaves that text empty.
     */
    fun setFavorite(favoriteReference: FavoriteReference) {
        val formatter = SimpleDateFormat(dateFormatString)
        textViewTitle.text = favoriteReference.agendaItem?.content!!.get(0).title
        textViewDate.text = formatter.format(Date(favoriteReference.agendaItem?.agendaItemHeader?.startTime!!.timeInMillis))
        textViewLocation.text = favoriteReference.agendaItem?.agendaItemHeader?.location

    }
}
