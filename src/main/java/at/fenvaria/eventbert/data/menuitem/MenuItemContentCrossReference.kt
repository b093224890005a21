package at.fenvaria.eventbert.data.menuitem

data class MenuItemContentCrossReference(
    val menuItemId: Long,
    val contentId: Long,
)
