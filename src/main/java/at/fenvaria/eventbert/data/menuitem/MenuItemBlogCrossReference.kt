package at.fenvaria.eventbert.data.menuitem

class MenuItemBlogCrossReference(
    val menuItemId: Long,
    val blogId: Long
)
