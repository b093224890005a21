/*
 * A Room entity for the mapviewitem_header table that holds a map view item's own fields, without
 * its content.
 */
package at.fenvaria.eventbert.data.mapviewitem

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

@Entity(tableName = "mapviewitem_header")
data class MapViewItemHeader(
    @PrimaryKey @ColumnInfo(name = "mapViewItemId") var id: Long,
    var title: String?,
    var address: String?,
    var latitude: Double,
    var longitude: Double,
    var range: Double,
    var onLeaveMessage: String?,
    var onEnterMessage: String?,
    var publishDate: String?,
    var unpublishDate: String?,
    var created_at: String?,
    var updated_at: String?,
    var deleted: Boolean = false,
) {
    @Ignore var markerId: String? = null
}
