/*
 * Keeps one process-wide Room database in a companion object and builds composite records from it:
 * agenda items with their rooms, calendars with their events, and menu items with their
 * collections, blog ids and calendar ids. Every read or clear path first calls createDB when
 * dbExists reports no instance, then reaches the database through getDB. The list-returning
 * methods and clearAllTables query on a worker thread and block the caller on a CountDownLatch
 * until it finishes, while the by-id lookups query on the calling thread. Child records whose
 * header is marked deleted are dropped before they are attached to their parent.
 */
package at.fenvaria.eventbert.database

import android.content.Context
import android.util.Log

import androidx.room.Room

import at.fenvaria.eventbert.data.Collection
import at.fenvaria.eventbert.data.agendaitem.AgendaItem
import at.fenvaria.eventbert.data.agendaitem.AgendaItemRoom
import at.fenvaria.eventbert.data.calendar.CalendarEvent
import at.fenvaria.eventbert.data.calendar.EventbertCalendar
import at.fenvaria.eventbert.data.menuitem.MenuItem
import at.fenvaria.eventbert.data.menuitem.MenuItemHeader

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.CountDownLatch

import kotlin.concurrent.thread

class DatabaseHandler {

    companion object {

        val db_name = "eventbert_db"
        const val db_version = 26
        /**
         * Stays null until createDB runs, so getDB must not be called before it.
         */
        private var database : AppDatabase? = null

        /**
         * The pattern has no fraction-of-second field, so a publish or unpublish string carrying
         * milliseconds fails to parse and that menu item is skipped.
         */
        val ISO_8601_DATE_FORMAT_NO_MILLIS = "yyyy-MM-dd'T'HH:mm:ssZ"

        fun createDB(context: Context){

            Log.d(this.javaClass.simpleName, "Creating DB with version: ${db_version}")
            // For an installed database at any of the versions 1 through 25 with no migration
            // path, Room drops and recreates the tables instead of failing, so all stored rows are
            // lost.
            database =
                Room.databaseBuilder(context, AppDatabase::class.java, db_name)
                    .fallbackToDestructiveMigrationFrom(1)
                    .fallbackToDestructiveMigrationFrom(2)
                    .fallbackToDestructiveMigrationFrom(3)
                    .fallbackToDestructiveMigrationFrom(4)
                    .fallbackToDestructiveMigrationFrom(5)
                    .fallbackToDestructiveMigrationFrom(6)
                    .fallbackToDestructiveMigrationFrom(7)
                    .fallbackToDestructiveMigrationFrom(8)
                    .fallbackToDestructiveMigrationFrom(9)
                    .fallbackToDestructiveMigrationFrom(10)
                    .fallbackToDestructiveMigrationFrom(11)
                    .fallbackToDestructiveMigrationFrom(12)
                    .fallbackToDestructiveMigrationFrom(13)
                    .fallbackToDestructiveMigrationFrom(14)
                    .fallbackToDestructiveMigrationFrom(15)
                    .fallbackToDestructiveMigrationFrom(16)
                    .fallbackToDestructiveMigrationFrom(17)
                    .fallbackToDestructiveMigrationFrom(18)
                    .fallbackToDestructiveMigrationFrom(19)
                    .fallbackToDestructiveMigrationFrom(20)
                    .fallbackToDestructiveMigrationFrom(21)
                    .fallbackToDestructiveMigrationFrom(22)
                    .fallbackToDestructiveMigrationFrom(23)
                    .fallbackToDestructiveMigrationFrom(24)
                    .fallbackToDestructiveMigrationFrom(25)
                    .build()

        }

        fun getDB( ) : AppDatabase {

            // Throws NullPointerException if no database has been created yet.
            return database!!

        }

        fun dbExists() = database != null

        fun clearAllTables(context: Context){

            val latch = CountDownLatch(1)

            if(!dbExists()){
                createDB(context)
            }

            // Room rejects database work on the main thread by default, so the clear runs on a
            // worker thread while this call waits on the latch.
            thread {
                getDB().clearAllTables()
                latch.countDown()
            }

            latch.await()

        }

        fun getAllAgendaItemsWithRooms(context: Context) : List<AgendaItem> {

            val latch = CountDownLatch(1)
            // Reassigned from inside the worker thread; the countDown and await pair makes the new
            // list visible to the caller before it is returned.
            var agendaItems : List<AgendaItem> = mutableListOf()

            if(!dbExists()){
                createDB(context)
            }

            thread {
                agendaItems = getDB().agendaItemDao().getAllNonDeletedAgendaItemsAsync()

                for(agendaItem in agendaItems){

                    val roomIdsForAgendaItem : List<Long> = getDB().roomDao().getRoomIdsForAgendaItem(agendaItem.agendaItemHeader.id)

                    val rooms = mutableListOf<AgendaItemRoom>()
                    for (roomId in roomIdsForAgendaItem) {
                        // Rooms are loaded one by one and deleted ones are left out; for room ids
                        // 3 and 5 where room 5 is deleted, rooms ends up holding only room 3.
                        val room: AgendaItemRoom = getDB().roomDao().getRoomByIdAsync(roomId)
                        if(!room.agendaItemRoomHeader.deleted){
                            rooms.add(room)
                        }
                    }

                    agendaItem.rooms = rooms

                }

                latch.countDown()
            }

            latch.await()

            return agendaItems

        }

        /**
         * Unlike the list methods, this queries on the caller's thread with no latch, and the
         * builder does not allow main-thread queries, so callers must already be off the main
         * thread.
         */
        fun getAgendaItemWithRoomsById(agendaItemId: Long, context: Context) : AgendaItem {

            if(!dbExists()){
                createDB(context)
            }

            val agendaItem : AgendaItem = getDB().agendaItemDao().getAgendaItemByIdAsync(agendaItemId)

            val roomIds : List<Long>? = getDB().roomDao().getRoomIdsForAgendaItemAsync(agendaItemId)

            val rooms = mutableListOf<AgendaItemRoom>()

            // When the DAO returns no id list, the item keeps whatever rooms it was loaded with
            // rather than an empty list.
            if(roomIds != null) {
                for(roomId in roomIds){
                    val room = getDB().roomDao().getRoomByIdAsync(roomId)
                    if(!room.agendaItemRoomHeader.deleted) {
                        rooms.add(room)
                    }
                }

                agendaItem.rooms = rooms
            }

            return agendaItem

        }

        fun getCalendarWithEventsById(calendarId: Long, context: Context) : EventbertCalendar? {

            if(!dbExists()){
                createDB(context)
            }

            // The calendar may be null; event ids are still queried, and the safe call below then
            // discards the collected events.
            val calendar : EventbertCalendar? = getDB().calendarDao().getCalendarByIdAsync(calendarId)

            val calendarEventIds : List<Long>? = getDB().calendarDao().getCalendarEventIdsForCalendarItemAsync(calendarId)

            val calendarEvents = mutableListOf<CalendarEvent>()

            if(calendarEventIds != null) {
                for(calendarEventId in calendarEventIds){
                    val calendarEvent = getDB().calendarEventDao().getCalendarEventByIdAsync(calendarEventId)
                    // Missing events and events marked deleted are both skipped.
                    if(calendarEvent != null && !calendarEvent.calendarEventHeader.deleted){
                        calendarEvents.add(calendarEvent)
                    }
                }

                calendar?.calendarEvents = calendarEvents
            }

            return calendar

        }

        fun getCompleteMenuItems(context: Context) : List<MenuItem> {

            val latch = CountDownLatch(1)

            var menuItems = ArrayList<MenuItem>()

            if(!dbExists()){
                createDB(context)
            }

            thread {

                val rawMenuItems = getDB().menuItemDao().getAllNonDeletedMenuItemsAsync()

                for (menuItem in rawMenuItems) {
                    val menuItemHeader: MenuItemHeader = menuItem.menuItemHeader

                    // items with a publish window are only kept while the current time lies inside it
                    if (menuItemHeader.publishDate != null && menuItemHeader.unpublishDate != null) {

                        // Taken anew for each item, so later items are compared against a slightly
                        // later moment.
                        val currentDate: Calendar = Calendar.getInstance()

                        val publishDate: Calendar = Calendar.getInstance()
                        val publishDateFormat =
                            SimpleDateFormat(ISO_8601_DATE_FORMAT_NO_MILLIS, Locale.getDefault())
                        // A ParseException skips this menu item entirely through continue instead
                        // of treating it as always published.
                        publishDate.time = try {
                            publishDateFormat.parse(menuItemHeader.publishDate!!)!!
                        } catch (e: ParseException) {
                            Log.w(this.javaClass.simpleName, "Skipping menu item with unparseable publish date", e)
                            continue
                        }

                        val unpublishDate: Calendar = Calendar.getInstance()
                        val unpublishDateFormat = SimpleDateFormat(
                            ISO_8601_DATE_FORMAT_NO_MILLIS,
                            Locale.getDefault()
                        )
                        unpublishDate.time = try {
                            unpublishDateFormat.parse(menuItemHeader.unpublishDate!!)!!
                        } catch (e: ParseException) {
                            Log.w(this.javaClass.simpleName, "Skipping menu item with unparseable unpublish date", e)
                            continue
                        }

                        // Both comparisons are strict: with publish at 10:00 and unpublish at
                        // 12:00, an item is kept at 11:00 but dropped at exactly 10:00 or 12:00.
                        if (publishDate.before(currentDate) && unpublishDate.after(currentDate)) {
                            menuItems.add(menuItem)
                        }

                    } else {
                        // Items lacking either date are kept unconditionally, including those that
                        // have only one of the two set.
                        menuItems.add(menuItem)
                    }
                }

                // Relations are loaded only after filtering, so no queries are spent on items that
                // fall outside their publish window.
                for (menuItem in menuItems) {

                    val menuItemId: Long = menuItem.menuItemHeader.id

                    val collectionids = getDB().menuItemDao().getCollectionIdsForMenuItem(menuItemId)
                    val menuItemCollections = arrayListOf<Collection>()
                    for(collectionid in collectionids){
                        val collection : Collection = getDB().collectionDao().getCollectionByIdAsync(collectionid)
                        // Collections are resolved to full records and filtered on their deleted
                        // flag, while blogs and calendars below are attached only as id lists with
                        // no deleted check.
                        if(!collection.collectionHeader.deleted) {
                            menuItemCollections.add(collection)
                        }
                    }
                    menuItem.collection = menuItemCollections

                    val blogIds = getDB().menuItemDao().getBlogIdsForMenuItem(menuItemId)
                    // The DAO result is copied into a new ArrayList before it is assigned to the
                    // item.
                    menuItem.blog = ArrayList(blogIds)

                    val calendarIds = getDB().menuItemDao().getCalendarIdsForMenuItem(menuItemId)
                    menuItem.calendar = ArrayList(calendarIds)

                }

                latch.countDown()

            }

            // Blocks until the worker has both filtered the items and attached their relations, so
            // the list returned below is complete.
            latch.await()

            return menuItems

        }

    }

}
