/*
 * Room join row pairing a menu item id with a collection id; the reversed index serves lookups by
 * collectionId.
 */
package at.fenvaria.eventbert.data.menuitem

import androidx.room.Entity
import androidx.room.Index

@Entity(primaryKeys = ["menuItemId", "collectionId"],
    indices = [Index(value = ["collectionId", "menuItemId"], name = "menuItemCollectionCrossRefIndex")])
data class MenuItemCollectionCrossReference(
    val menuItemId: Long,
    val collectionId: Long,
)
