package at.fenvaria.eventbert.data.menuitem

data class MenuItemCollectionCrossReference(
    val menuItemId: Long,
    val collectionId: Long,
)
