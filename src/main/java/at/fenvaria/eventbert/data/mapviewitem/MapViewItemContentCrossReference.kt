/*
 * A join table row that links one map view item to one content object.
 */
package at.fenvaria.eventbert.data.mapviewitem

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import at.fenvaria.eventbert.data.ContentObject

/**
 * The composite key rejects duplicate pairs. The reversed index serves lookups by contentId, and
 * the foreign keys require both referenced rows to exist.
 */
@Entity(primaryKeys = ["mapViewItemId", "contentId"],
    indices = [Index(value = ["contentId", "mapViewItemId"], name = "mapViewItemContentCrossRefIndex")],
    foreignKeys = [ForeignKey(entity = MapViewItemHeader::class, parentColumns = ["mapViewItemId"], childColumns = ["mapViewItemId"]), ForeignKey(entity = ContentObject::class, parentColumns = ["contentId"], childColumns = ["contentId"])])
data class MapViewItemContentCrossReference(
    val mapViewItemId: Long,
    val contentId: Long
)
