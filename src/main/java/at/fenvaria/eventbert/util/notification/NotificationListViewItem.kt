/*
 * Notification list rows report a view type and build or reuse their view.
 */
package at.fenvaria.eventbert.util.notification

import android.view.LayoutInflater
import android.view.View

interface NotificationListViewItem {
    fun getViewType(): Int
    fun getView(inflater: LayoutInflater, convertView: View?): View?

}
