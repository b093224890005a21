/*
 * Holds one menu item as Room loads it: the header row, plus content and quiz lists joined through
 * their cross-reference tables. Collection, blog and calendar are not mapped by Room and stay null
 * unless the caller sets them. The counting methods check content, quiz and collections in memory.
 * Blog and calendar ids are each looked up through DatabaseHandler, so those counts run one query
 * per id.
 */
package at.fenvaria.eventbert.data.menuitem

import androidx.room.Embedded
import androidx.room.Ignore
import androidx.room.Junction
import androidx.room.Relation
import at.fenvaria.eventbert.data.Collection
import at.fenvaria.eventbert.data.ContentObject
import at.fenvaria.eventbert.data.Quiz
import at.fenvaria.eventbert.database.DatabaseHandler

class MenuItem @JvmOverloads constructor(
    @Embedded var menuItemHeader: MenuItemHeader,
    @Relation(parentColumn = "menuItemId", entityColumn = "contentId", associateBy = Junction(MenuItemContentCrossReference::class))
    var content: List<ContentObject>?,
    @Relation(parentColumn = "menuItemId", entityColumn = "quizId", associateBy = Junction(MenuItemQuizCrossReference::class))
    var quiz: List<Quiz>?,
    @Ignore var collection: ArrayList<Collection>? = null,
    @Ignore var blog: ArrayList<Long>? = null,
    @Ignore var calendar: ArrayList<Long>? = null
) {
    /**
     * Builds an item with no linked lists, through MenuItemHeader's short constructor, so the
     * header id is -1.
     */
    constructor(
        title: String,
        icon: String,
        type: String,
        seqnbr: Int
    ) : this(
        menuItemHeader = MenuItemHeader(
            title = title,
            icon = icon,
            type = type,
            seqnbr = seqnbr
        ),
        content = null,
        quiz = null,
        collection = null,
        blog = null,
        calendar = null
    )

    fun getNumberOfUndeletedContents(): Int {
        var ctr = 0
        // A null or empty list gives 0; content [a deleted, b, c] gives 2.
        if(content.isNullOrEmpty()) return 0
        for (c in content!!) {
            if (!c.deleted) {
                ctr++
            }
        }
        return ctr
    }

    fun getNumberOfUndeletedQuiz(): Int {
        var ctr = 0
        if(quiz.isNullOrEmpty()) return 0
        for (q in quiz!!) {
            if (!q.deleted) {
                ctr++
            }
        }
        return ctr
    }

    fun getNumberOfUndeletedCollections(): Int {
        var ctr = 0
        // Deletion is read from each collection's header, not from the collection object.
        if(collection.isNullOrEmpty()) return 0
        for (c in collection!!) {
            if (!c.collectionHeader.deleted) {
                ctr++
            }
        }
        return ctr
    }

    // Blog entries missing from the database are counted as undeleted
    fun getNumberOfUndeletedBlog(): Int {
        var ctr = 0
        if(blog.isNullOrEmpty()) return 0
        for (b in blog!!) {
            // With blog [1, 2, 3] where only entry 2 is flagged deleted, this runs three queries
            // and returns 2.
            val blog = DatabaseHandler.getDB().blogDao().getBlogByIdAsync(b)
            if(blog?.blogHeader?.deleted == true) continue
            ctr++
        }
        return ctr
    }

    // Calendars missing from the database are counted as undeleted
    fun getNumberOfUndeletedCalendar(): Int {
        var ctr = 0
        if(calendar.isNullOrEmpty()) return 0
        for (c in calendar!!) {
            val cal = DatabaseHandler.getDB().calendarDao().getCalendarByIdAsync(c)
            if(cal?.calendarHeader?.deleted == true) continue
            ctr++
        }
        return ctr
    }

    fun getNumberOfUndeletedMapViewItems(): Int {
        // This item's own lists play no part, so every MenuItem returns the size of the same DAO
        // result.
        val mapViewItems = DatabaseHandler.getDB().mapViewItemDao().getAllNonDeletedMapViewItemsAsync()
        return mapViewItems.size
    }

    fun getNumberOfUndeletedAgendaItems(): Int {
        // Like the map-view count, this is independent of the item's own lists.
        val agendaItems = DatabaseHandler.getDB().agendaItemDao().getAllNonDeletedAgendaItemsAsync()
        return agendaItems.size
    }
}
