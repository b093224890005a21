/*
 * Groups a stored map view item header with the content objects linked to it.
 */
package at.fenvaria.eventbert.data.mapviewitem

import androidx.room.Embedded
import androidx.room.Junction
import androidx.room.Relation
import at.fenvaria.eventbert.data.ContentObject

/**
 * Room fills content by matching the header's mapViewItemId to contentId through the
 * cross-reference rows.
 */
data class MapViewItem(
    @Embedded var mapViewItemHeader: MapViewItemHeader,
    @Relation(parentColumn = "mapViewItemId", entityColumn = "contentId", associateBy = Junction(MapViewItemContentCrossReference::class))
    var content: List<ContentObject>?
)
