package at.fenvaria.eventbert.data.mapviewitem

data class MapViewItemContentCrossReference(
    val mapViewItemId: Long,
    val contentId: Long
)
