/*
 * A notification stored with Room that also renders itself as a list row. It sorts by date,
 * reports the list-item row type to the adapter, and fills a recycled or freshly inflated cell
 * with the time, title, description and icon visibility.
 */
package at.fenvaria.eventbert.data

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.room.Entity
import androidx.room.PrimaryKey
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.util.notification.NotificationItemRecyclerAdapter
import at.fenvaria.eventbert.util.notification.NotificationListViewItem
import at.fenvaria.eventbert.util.notification.NotificationType
import java.text.SimpleDateFormat
import java.util.Date

@Entity(tableName = "notification")
class Notification(@PrimaryKey(autoGenerate = true) var id: Long,
                    date: Date,
                    var title: String?,
                    var description: String?,
                    var icon: String?,
                    var buttonLink: String?,
                    var image: String?,
                    var type: NotificationType) : Comparable<Notification>, NotificationListViewItem {

    /**
     * Kept as a nullable property, even though the constructor takes a non-null date.
     */
    var date: Date? = date

    /**
     * Each new instance starts as unread.
     */
    var isRead: Boolean = false

    override fun compareTo(other: Notification): Int {
        // Throws if this notification has no date.
        return date?.compareTo(other.date)!!
    }

    override fun getViewType(): Int {
        return NotificationItemRecyclerAdapter.RowType.LIST_ITEM.ordinal
    }

    override fun getView(inflater: LayoutInflater, convertView: View?): View? {
        // Reuses the passed view when present and inflates the cell layout only when none is
        // given.
        var convertView = convertView

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.notification_item_cell, null)
        }

        val time = convertView?.findViewById(R.id.notification_cell_time) as TextView?
        val title = convertView?.findViewById(R.id.notification_cell_title) as TextView?
        val description = convertView?.findViewById(R.id.notification_cell_description) as TextView?
        val icon = convertView?.findViewById(R.id.notification_cell_icon) as ImageView?

        val formatter = SimpleDateFormat("HH:mm")
        // Shows only hours and minutes, for example 14:05, formatted with the default locale.
        time?.text = formatter.format(date!!)

        title?.text = this.title

        description?.text = this.description

        // Only the icon view's visibility depends on the icon string; no image is loaded here.
        if (this.icon.isNullOrEmpty()) {
            icon?.visibility = View.GONE
        } else {
            icon?.visibility = View.VISIBLE
        }


        return convertView
    }
}
