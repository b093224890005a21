/*
 * Packs a map item's header fields into a broadcast PendingIntent aimed at ProximityReceiver,
 * keyed by the item's marker id.
 */
package at.fenvaria.eventbert.notification

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import at.fenvaria.eventbert.data.mapviewitem.MapViewItem

class ProximityNotificationUtils {
    companion object {
        /**
         * build notification for given mapViewItem
         */
        fun buildNotification(mapViewItem: MapViewItem, context: Context) : PendingIntent {
            val intent = Intent(context.applicationContext, ProximityReceiver::class.java)
            // The extras copy the header's id, title and enter/leave messages under fixed keys,
            // which the reader must use by the same names.
            intent.putExtra("map_item_id", mapViewItem.mapViewItemHeader.id)
            intent.putExtra("location_title", mapViewItem.mapViewItemHeader.title)
            intent.putExtra("entering_message", mapViewItem.mapViewItemHeader.onEnterMessage)
            intent.putExtra("leaving_message", mapViewItem.mapViewItemHeader.onLeaveMessage)
            val id = mapViewItem.mapViewItemHeader.markerId
            // markerId must be non-null and numeric, or this throws; as the request code, equal
            // ids share one PendingIntent, whose extras FLAG_UPDATE_CURRENT overwrites.
            return PendingIntent.getBroadcast(context, Integer.parseInt(id!!), intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }
    }
}
