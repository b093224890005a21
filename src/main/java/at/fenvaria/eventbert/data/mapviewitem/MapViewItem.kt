package at.fenvaria.eventbert.data.mapviewitem

import at.fenvaria.eventbert.data.ContentObject

data class MapViewItem(
    var mapViewItemHeader: MapViewItemHeader,
    var content: List<ContentObject>?
)
