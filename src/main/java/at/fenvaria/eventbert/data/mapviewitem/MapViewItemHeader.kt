package at.fenvaria.eventbert.data.mapviewitem

data class MapViewItemHeader(
    var id: Long,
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
    var markerId: String? = null
}
