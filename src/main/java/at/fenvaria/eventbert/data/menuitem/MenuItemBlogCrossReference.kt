/*
 * Room join row pairing a menu item id with a blog id; the composite key forbids duplicate pairs.
 */
package at.fenvaria.eventbert.data.menuitem

import androidx.room.Entity
import androidx.room.Index

@Entity(primaryKeys = ["menuItemId", "blogId"],
    indices = [Index(value = ["blogId", "menuItemId"], name = "menuItemBlogCrossRefIndex")])
class MenuItemBlogCrossReference(
    val menuItemId: Long,
    val blogId: Long
)
