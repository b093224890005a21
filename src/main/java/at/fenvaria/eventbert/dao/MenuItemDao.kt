/*
 * Room data access for menu items: header rows, their content and quiz rows, and the
 * cross-reference rows that link a menu item to content, quizzes, calendars, collections and
 * blogs. Room implements the abstract methods. The helpers below each start a new thread for one
 * of these calls and block the caller on a CountDownLatch until it finishes. insertAsync chooses
 * an insert overload from whether the content and quiz lists hold any items. The id lookups read
 * cross-reference tables directly and return bare ids without loading the linked objects.
 */
package at.fenvaria.eventbert.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import at.fenvaria.eventbert.data.ContentObject
import at.fenvaria.eventbert.data.Quiz
import at.fenvaria.eventbert.data.menuitem.MenuItem
import at.fenvaria.eventbert.data.menuitem.MenuItemBlogCrossReference
import at.fenvaria.eventbert.data.menuitem.MenuItemCalendarCrossReference
import at.fenvaria.eventbert.data.menuitem.MenuItemCollectionCrossReference
import at.fenvaria.eventbert.data.menuitem.MenuItemContentCrossReference
import at.fenvaria.eventbert.data.menuitem.MenuItemHeader
import at.fenvaria.eventbert.data.menuitem.MenuItemQuizCrossReference
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

@Dao
abstract class MenuItemDao {

    @Transaction
    @Query("SELECT * FROM menuitem_header")
    abstract fun getAllMenuItems() : List<MenuItem>

    @Transaction
    @Query("SELECT * FROM menuitem_header")
    abstract fun getAllNonDeletedMenuItems() : List<MenuItem>

    @Transaction
    @Query("SELECT * FROM menuitem_header WHERE menuItemId = :id")
    abstract fun getMenuItemById(id: Long): MenuItem

    /**
     * All inserts use REPLACE, so a row whose primary key already exists is overwritten rather
     * than causing a conflict error.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(menuItemHeader: MenuItemHeader)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(menuItemHeader: MenuItemHeader, content: ArrayList<ContentObject>)

    /**
     * Writes the header, each content object and each quiz from a single call.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(menuItemHeader: MenuItemHeader, content: ArrayList<ContentObject>, quiz: ArrayList<Quiz>)

    /**
     * Quiz list comes first so this signature differs from the header-plus-content overload; it
     * stores the quizzes and the header.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(quiz: ArrayList<Quiz>, menuItemHeader: MenuItemHeader)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertMenuItemContentRelation(menuItemContentCrossReference: MenuItemContentCrossReference)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertMenuItemQuizRelation(menuItemQuizCrossReference: MenuItemQuizCrossReference)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertMenuItemCalendarRelation(menuItemCalendarCrossReference: MenuItemCalendarCrossReference)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertMenuItemCollectionRelation(menuItemCollectionCrossReference: MenuItemCollectionCrossReference)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertMenuItemBlogRelation(menuItemBlogCrossReference: MenuItemBlogCrossReference)

    /**
     * Deletes every row of menuitem_header in one statement; this statement touches no
     * cross-reference table.
     */
    @Query("DELETE FROM menuitem_header")
    abstract fun deleteAllMenuItems()

    /**
     * Returns the blogId of every link row for the given menu item, or an empty list when it has
     * none.
     */
    @Query("SELECT blogId FROM MenuItemBlogCrossReference WHERE menuItemId = :id")
    abstract fun getBlogIdsForMenuItem(id: Long ): List<Long>

    @Query("SELECT collectionId FROM MenuItemCollectionCrossReference WHERE menuItemId = :id")
    abstract fun getCollectionIdsForMenuItem(id: Long ): List<Long>

    @Query("SELECT calendarId FROM MenuItemCalendarCrossReference WHERE menuItemId = :id")
    abstract fun getCalendarIdsForMenuItem(id: Long ): List<Long>

    /**
     * The new thread runs the query while await holds the caller; countDown after the assignment,
     * with the latch's ordering, makes the result visible once await returns.
     */
    fun getAllNonDeletedMenuItemsAsync() : List<MenuItem> {
        val cl = CountDownLatch(1)
        var menuItemList : List<MenuItem> = ArrayList()
        thread {
            menuItemList = getAllNonDeletedMenuItems()
            cl.countDown()
        }
        cl.await()
        return menuItemList
    }

    fun getAllMenuItemsAsync() : List<MenuItem> {
        val cl = CountDownLatch(1)
        var menuItemList : List<MenuItem> = ArrayList()
        thread {
            menuItemList = getAllMenuItems()
            cl.countDown()
        }
        cl.await()
        return menuItemList
    }

    /**
     * Blocks until the worker has run the single-row lookup, then returns its result through !!.
     */
    fun getMenuItemByIdAsync(id: Long): MenuItem {
        val cl = CountDownLatch(1)
        var menuItem : MenuItem? = null
        thread {
            menuItem = getMenuItemById(id)
                cl.countDown()
        }
        cl.await()
        return menuItem!!
    }

    fun deleteAllMenuItemsAsync() {
        val cl = CountDownLatch(1)
        thread {
                deleteAllMenuItems()
                cl.countDown()
        }
        cl.await()
    }

    /**
     * Each null or empty list is treated as having no items, and the branches below pick the
     * overload that receives only the non-empty lists.
     */
    fun insertAsync(menuItemHeader : MenuItemHeader, content: ArrayList<ContentObject>?, quiz : ArrayList<Quiz>?) {
        val cl = CountDownLatch(1)
        thread {
            // Example: content = null and quiz = [] are both null-or-empty, so only the header is
            // inserted.
            if (content.isNullOrEmpty() && quiz.isNullOrEmpty())  {
                insert(menuItemHeader)
            } else if (content.isNullOrEmpty() == false && quiz.isNullOrEmpty() == false) {
                insert(menuItemHeader, content, quiz)
            } else if (content.isNullOrEmpty())  {
                // Reached only when content is empty and quiz is not, which also means quiz is
                // non-null, so !! holds.
                insert(quiz!!, menuItemHeader)
            } else {
                // Remaining case: content has items and quiz is null or empty, e.g. content = [c1]
                // with quiz = null.
                insert(menuItemHeader, content)
            }
            cl.countDown()
        }
        cl.await()
    }

    /**
     * Each relation helper below writes one cross-reference row on a new thread and returns after
     * that insert completes.
     */
    fun insertMenuItemContentRelationAsync(menuItemContentCrossReference: MenuItemContentCrossReference) {
        val cl = CountDownLatch(1)
        thread {
            insertMenuItemContentRelation(menuItemContentCrossReference)
            cl.countDown()
        }
        cl.await()
    }

    fun insertMenuItemQuizRelationAsync(menuItemQuizCrossReference: MenuItemQuizCrossReference) {
        val cl = CountDownLatch(1)
        thread {
            insertMenuItemQuizRelation(menuItemQuizCrossReference)
            cl.countDown()
        }
        cl.await()
    }

    fun insertMenuItemCalendarRelationAsync(menuItemCalendarCrossReference: MenuItemCalendarCrossReference) {
        val cl = CountDownLatch(1)
        thread {
            insertMenuItemCalendarRelation(menuItemCalendarCrossReference)
            cl.countDown()
        }
        cl.await()
    }

    fun insertMenuItemCollectionRelationAsync(menuItemCollectionCrossReference: MenuItemCollectionCrossReference) {
        val cl = CountDownLatch(1)
        thread {
            insertMenuItemCollectionRelation(menuItemCollectionCrossReference)
            cl.countDown()
        }
        cl.await()
    }

    /**
     * Stores a single menu item to blog link; getBlogIdsForMenuItem reads back the blog ids linked
     * to a menu item.
     */
    fun insertMenuItemBlogRelationAsync(menuItemBlogCrossReference: MenuItemBlogCrossReference) {
        val cl = CountDownLatch(1)
        thread {
            insertMenuItemBlogRelation(menuItemBlogCrossReference)
            cl.countDown()
        }
        cl.await()
    }

}
