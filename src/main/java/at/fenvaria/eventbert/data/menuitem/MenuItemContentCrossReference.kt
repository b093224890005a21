/*
 * Room join row that MenuItem's content relation goes through. The composite key forbids duplicate
 * pairs. Each foreign key ties a row to an existing header and content row, and since no onDelete
 * is given, removing a referenced row while links remain is refused.
 */
package at.fenvaria.eventbert.data.menuitem

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import at.fenvaria.eventbert.data.ContentObject

@Entity(primaryKeys = ["menuItemId", "contentId"],
    indices = [Index(value = ["contentId", "menuItemId"], name = "menuItemContentCrossRefIndex")],
    foreignKeys = [ForeignKey(entity = MenuItemHeader::class, parentColumns = ["menuItemId"], childColumns = ["menuItemId"]), ForeignKey(entity = ContentObject::class, parentColumns = ["contentId"], childColumns = ["contentId"])])
data class MenuItemContentCrossReference(
    val menuItemId: Long,
    val contentId: Long,
)
