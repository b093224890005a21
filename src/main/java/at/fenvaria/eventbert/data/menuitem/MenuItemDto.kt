/*
 * Carries a menu item in flat form, with collections as DTOs, and turns it into the Room-side
 * MenuItem.
 */
package at.fenvaria.eventbert.data.menuitem

import at.fenvaria.eventbert.data.Collection
import at.fenvaria.eventbert.data.ContentObject
import at.fenvaria.eventbert.data.Quiz
import at.fenvaria.eventbert.data.collection.CollectionDto

class MenuItemDto(
    var id: Long,
    var title: String,
    var icon: String?,
    var seqnbr: Int,
    var type: String,
    var url: String?,
    var headerImg: String?,
    var deleted: Boolean,
    var publishDate: String?,
    var unpublishDate: String?,
    var content: ArrayList<ContentObject>?,
    var quiz: ArrayList<Quiz>?,
    var collection: ArrayList<CollectionDto>?,
    var blog: ArrayList<Long>?,
    var calendar: ArrayList<Long>?
) {
    /**
     * Copies the scalar fields into a new MenuItemHeader that keeps this id. The content, quiz,
     * blog and calendar lists are passed on as the same references, not copied.
     */
    fun toMenuItem(): MenuItem {
        val menuItemHeader = MenuItemHeader(
            id = id,
            title = title,
            icon = icon,
            seqnbr = seqnbr,
            type = type,
            url = url,
            headerImg = headerImg,
            deleted = deleted,
            publishDate = publishDate,
            unpublishDate = unpublishDate
        )

        // The result's collection is never null: a null or empty DTO list becomes an empty
        // ArrayList, otherwise each CollectionDto is converted in order.
        val collectionList = arrayListOf<Collection>()
        if (!collection.isNullOrEmpty()) {
            for (c in collection!!) {
                collectionList.add(c.toCollection())
            }
        }
        return MenuItem(
            menuItemHeader = menuItemHeader,
            content = content,
            quiz = quiz,
            collection = collectionList,
            blog = blog,
            calendar = calendar
        )
    }
}
