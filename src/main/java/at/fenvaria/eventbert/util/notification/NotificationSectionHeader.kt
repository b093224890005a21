/*
 * A notification list row that shows a section title as a header.
 */
package at.fenvaria.eventbert.util.notification

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import at.fenvaria.eventbert.R

class NotificationSectionHeader(notificationRowHead: String) : NotificationListViewItem {
    val title: String
    /**
     * Uses the header constant's ordinal, so it matches the adapter's row types.
     */
    override fun getViewType(): Int {
        return NotificationItemRecyclerAdapter.RowType.HEADER_ITEM.ordinal
    }

    override fun getView(inflater: LayoutInflater, view: View?): View? {
        // Reuses the passed view when present; otherwise inflates the header layout without a
        // parent.
        val rowView: View? = view ?: inflater.inflate(R.layout.notification_item_header, null)
        val sectionTitle = rowView?.findViewById<TextView>(R.id.notification_item_header_title)
        sectionTitle?.text = title
        return rowView
    }

    init {
        title = notificationRowHead
    }
}
