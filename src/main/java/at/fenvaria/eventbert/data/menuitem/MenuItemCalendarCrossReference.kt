package at.fenvaria.eventbert.data.menuitem

data class MenuItemCalendarCrossReference(
    val menuItemId: Long,
    val calendarId: Long,
)
