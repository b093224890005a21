/*
 * Builds one favourite entry row showing time, title and room. The row's time bar is coloured by
 * whether the linked agenda item is running, already over or still ahead of the current time. The
 * now, past and future checks each read the item's start and end times and the current clock on
 * their own. getView tries them in that fixed order, so the first match decides the colour.
 * toFavoriteReference turns the row back into its two ids.
 */
package at.fenvaria.eventbert.util.favorites

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.FavoriteReference
import at.fenvaria.eventbert.data.agendaitem.AgendaItem
import java.util.Date

class FavouriteSectionItem(
    var title: String?,
    var roomName: String?,
    var timeString: String?,
    var agendaItemId: Long,
    var contentId: Long,
    var agendaItem: AgendaItem?
) : FavouriteListItem {

    companion object {
        /**
         * Hex colour strings parsed with Color.parseColor each time a row is bound.
         */
        val PAST_TEXT_COLOR = "#878787"
        val PAST_BAR_COLOR = "#f1f1f1"
        val FUTURE_BAR_COLOR = "#d8d8d8"
    }

    override val viewType: Int
        get() = FavouriteSectionListAdapter.RowType.LIST_ITEM.ordinal

    override fun getView(inflater: LayoutInflater, convertView: View?): View? {
        var convertView = convertView
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.favourite_cell_entry, null)
        }
        val timeTV: TextView? = convertView?.findViewById(R.id.favourite_cell_time)
        val titleTV: TextView? = convertView?.findViewById(R.id.favourite_cell_title)
        val roomTV: TextView? = convertView?.findViewById(R.id.favourite_cell_room)
        val timeSlotView: View? = convertView?.findViewById(R.id.time_slot_view)

        timeTV?.text = timeString
        titleTV?.text = title
        roomTV?.text = roomName

        // Here, null or an empty room name hides the subtitle. For example, null gives null !=
        // false, which is true, so the subtitle is hidden; "A" gives false != false, which is
        // false, so it is shown. The subtitle's visibility is set explicitly in both branches
        // because a recycled view may still carry the previous row's state.
        if (roomName?.isEmpty() != false) {
            convertView?.findViewById<RelativeLayout>(R.id.favourite_cell_subtitle)?.let {
                it.visibility = View.GONE
            }
        } else {
            convertView?.findViewById<RelativeLayout>(R.id.favourite_cell_subtitle)?.let {
                it.visibility = View.VISIBLE
            }
        }

        // When start or end is missing, or the current time equals the start or the end exactly,
        // none of the three branches matches. For example, with start 1000 and end 2000, a current
        // time of 2000 is neither running nor past. The bar then keeps whatever colour the reused
        // view already had.
        if (checkIfNow()) {
            timeSlotView?.setBackgroundColor(
                Color.parseColor(
                    SyncManager.getStyling()?.navBarBackgroundColor
                )
            )
        } else if (checkIfInPast()) {
            timeSlotView?.setBackgroundColor(Color.parseColor(PAST_BAR_COLOR))
            titleTV?.setTextColor(Color.parseColor(PAST_TEXT_COLOR))
        } else if (checkIfInFuture()) {
            timeSlotView?.setBackgroundColor(Color.parseColor(FUTURE_BAR_COLOR))
        }
        return convertView
    }

    /**
     * Only the two ids are carried over; the title, room and time text are dropped.
     */
    fun toFavoriteReference(): FavoriteReference {
        return FavoriteReference(
            contentId = contentId,
            agendaItemId = agendaItemId
        )
    }

    /**
     * An item counts as running only when the current time, in epoch milliseconds, is strictly
     * between start and end. For example, with start 1000, end 2000 and now 1500, the result is
     * true. A missing item, header or either time gives false.
     */
    private fun checkIfNow(): Boolean {
        val startTime = agendaItem?.agendaItemHeader?.startTime?.timeInMillis
        val endTime = agendaItem?.agendaItemHeader?.endTime?.timeInMillis
        val nowTime = Date().time

        return startTime != null &&
                endTime != null &&
                nowTime > startTime && nowTime < endTime
    }

    /**
     * Also needs a start time, even though only the end time is compared.
     */
    private fun checkIfInPast(): Boolean {
        val startTime = agendaItem?.agendaItemHeader?.startTime?.timeInMillis
        val endTime = agendaItem?.agendaItemHeader?.endTime?.timeInMillis
        val nowTime = Date().time

        return startTime != null &&
                endTime != null &&
                nowTime > endTime
    }

    /**
     * Also needs an end time, even though only the start time is compared.
     */
    private fun checkIfInFuture(): Boolean {
        val startTime = agendaItem?.agendaItemHeader?.startTime?.timeInMillis
        val endTime = agendaItem?.agendaItemHeader?.endTime?.timeInMillis
        val nowTime = Date().time

        return startTime != null &&
                endTime != null &&
                nowTime < startTime
    }
}
