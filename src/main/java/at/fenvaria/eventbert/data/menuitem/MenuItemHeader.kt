/*
 * Room entity for the menuitem_header table, keyed by id stored in column menuItemId, the column
 * the cross-reference tables join on.
 */
package at.fenvaria.eventbert.data.menuitem

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "menuitem_header")
class MenuItemHeader(
    @PrimaryKey @ColumnInfo(name = "menuItemId") val id: Long,
    var title: String,
    var icon: String?,
    var seqnbr: Int,
    var type: String,
    var url: String?,
    var headerImg: String?,
    var deleted: Boolean = false,
    var publishDate: String?,
    var unpublishDate: String?
) {
    /**
     * Fixes id at -1 and sets url, header image and both dates to null with deleted false; because
     * id is the primary key, any two headers built this way share key -1.
     */
    constructor(
        title: String,
        icon: String?,
        type: String,
        seqnbr: Int
    ) : this(
        id = -1L,
        title = title,
        icon = icon,
        seqnbr = seqnbr,
        type = type,
        url = null,
        headerImg = null,
        deleted = false,
        publishDate = null,
        unpublishDate = null
    )
}
