/*
 * Holds a map view item and its content in one flat shape. toMapViewItem splits it into the Room
 * header entity and the linked content list.
 */
package at.fenvaria.eventbert.data.mapviewitem

import at.fenvaria.eventbert.data.ContentObject

class MapViewItemDto(
    var id: Long,
    var title: String?,
    var address: String?,
    var latitude: Double,
    var longitude: Double,
    var range: Double,
    var content: ArrayList<ContentObject>,
    var onLeaveMessage: String?,
    var onEnterMessage: String?,
    var publishDate: String?,
    var unpublishDate: String?,
    var created_at: String?,
    var updated_at: String?,
    var deleted: Boolean
) {
    /**
     * Copies every scalar field into a new header and passes the same content list along. markerId
     * is not carried over.
     */
    fun toMapViewItem(): MapViewItem {
        val mapViewItemHeader = MapViewItemHeader(
            id = id,
            title = title,
            address = address,
            latitude = latitude,
            longitude = longitude,
            range = range,
            onLeaveMessage = onLeaveMessage,
            onEnterMessage = onEnterMessage,
            publishDate = publishDate,
            unpublishDate = unpublishDate,
            created_at = created_at,
            updated_at = updated_at,
            deleted = deleted
        )
        return at.fenvaria.eventbert.data.mapviewitem.MapViewItem(
            mapViewItemHeader,
            content = content
        )
    }

    /**
     * It is not a constructor parameter, so it starts as null on each new object.
     */
    var markerId: String? = null
}
