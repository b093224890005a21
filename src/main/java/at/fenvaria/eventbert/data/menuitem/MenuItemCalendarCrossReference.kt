/*
 * Room join row pairing a menu item id with a calendar id; the reversed index serves lookups by
 * calendarId.
 */
package at.fenvaria.eventbert.data.menuitem

import androidx.room.Entity
import androidx.room.Index

@Entity(primaryKeys = ["menuItemId", "calendarId"],
    indices = [Index(value = ["calendarId", "menuItemId"], name = "menuItemCalendarCrossRefIndex")])
data class MenuItemCalendarCrossReference(
    val menuItemId: Long,
    val calendarId: Long,
)
