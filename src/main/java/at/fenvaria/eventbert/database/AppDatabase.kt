/*
 * Declares the app's Room database. The entity list fixes which tables exist, and the version ties
 * the schema to DatabaseHandler.db_version. Converters lets columns hold dates, calendars,
 * JSON-encoded lists and objects, and an enum. Room generates the concrete subclass, and callers
 * reach the tables only through the abstract DAO accessors, each of which Room implements against
 * this database instance.
 */
package at.fenvaria.eventbert.database

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

import at.fenvaria.eventbert.apiclient.ChallengeBeaconRegionDao
import at.fenvaria.eventbert.apiclient.RoomBeaconRegionDao
import at.fenvaria.eventbert.dao.AgendaItemDao
import at.fenvaria.eventbert.dao.AgendaItemRoomDao
import at.fenvaria.eventbert.dao.BeaconRegionDao
import at.fenvaria.eventbert.dao.BlogDao
import at.fenvaria.eventbert.dao.CalendarDao
import at.fenvaria.eventbert.dao.CalendarEventDao
import at.fenvaria.eventbert.dao.CollectionDao
import at.fenvaria.eventbert.dao.ContentObjectDao
import at.fenvaria.eventbert.dao.MapViewItemDao
import at.fenvaria.eventbert.dao.MenuItemDao
import at.fenvaria.eventbert.dao.NotificationDao
import at.fenvaria.eventbert.dao.QuizDao
import at.fenvaria.eventbert.dao.StylingDao
import at.fenvaria.eventbert.data.Answer
import at.fenvaria.eventbert.data.Challenge
import at.fenvaria.eventbert.data.ChallengeBeaconRegion
import at.fenvaria.eventbert.data.Choice
import at.fenvaria.eventbert.data.ContentObject
import at.fenvaria.eventbert.data.EstimationAnswer
import at.fenvaria.eventbert.data.Hint
import at.fenvaria.eventbert.data.Notification
import at.fenvaria.eventbert.data.Quiz
import at.fenvaria.eventbert.data.Region
import at.fenvaria.eventbert.data.Styling
import at.fenvaria.eventbert.data.agendaitem.AgendaItemContentCrossReference
import at.fenvaria.eventbert.data.agendaitem.AgendaItemHeader
import at.fenvaria.eventbert.data.agendaitem.AgendaItemRoomBeaconRegionCrossReference
import at.fenvaria.eventbert.data.agendaitem.AgendaItemRoomCrossReference
import at.fenvaria.eventbert.data.agendaitem.AgendaItemRoomHeader
import at.fenvaria.eventbert.data.agendaitem.BeaconRegion
import at.fenvaria.eventbert.data.agendaitem.RoomBeaconRegion
import at.fenvaria.eventbert.data.blog.BlogContentCrossReference
import at.fenvaria.eventbert.data.blog.BlogHeader
import at.fenvaria.eventbert.data.calendar.CalendarEventContentCrossReference
import at.fenvaria.eventbert.data.calendar.CalendarEventHeader
import at.fenvaria.eventbert.data.calendar.EventbertCalendarCalendarEventCrossReference
import at.fenvaria.eventbert.data.calendar.EventbertCalendarHeader
import at.fenvaria.eventbert.data.collection.CollectionHeader
import at.fenvaria.eventbert.data.collection.CollectionQuizCrossReference
import at.fenvaria.eventbert.data.mapviewitem.MapViewItemContentCrossReference
import at.fenvaria.eventbert.data.mapviewitem.MapViewItemHeader
import at.fenvaria.eventbert.data.menuitem.MenuItemBlogCrossReference
import at.fenvaria.eventbert.data.menuitem.MenuItemCalendarCrossReference
import at.fenvaria.eventbert.data.menuitem.MenuItemCollectionCrossReference
import at.fenvaria.eventbert.data.menuitem.MenuItemContentCrossReference
import at.fenvaria.eventbert.data.menuitem.MenuItemHeader
import at.fenvaria.eventbert.data.menuitem.MenuItemQuizCrossReference

/**
 * Each class listed here becomes a table, and a DAO query naming a table not listed fails Room's
 * compile-time check. Adding, removing or changing an entity alters the schema, so
 * DatabaseHandler.db_version must be raised with it. Otherwise Room throws when an existing
 * install opens the database, because the stored identity hash no longer matches. With
 * exportSchema false no schema JSON file is written.
 */
@Database(
    entities = [
        MenuItemHeader::class, MenuItemBlogCrossReference::class, MenuItemCalendarCrossReference::class,
        MenuItemCollectionCrossReference::class, MenuItemContentCrossReference::class, MenuItemQuizCrossReference::class,
        Styling::class, Notification::class, ContentObject::class,
        AgendaItemHeader::class, AgendaItemContentCrossReference::class, AgendaItemRoomCrossReference::class,
        AgendaItemRoomHeader::class, RoomBeaconRegion::class, AgendaItemRoomBeaconRegionCrossReference::class,
        BeaconRegion::class, Quiz::class, Challenge::class,
        Region::class, ChallengeBeaconRegion::class, EstimationAnswer::class,
        Choice::class, Answer::class, Hint::class,
        CollectionHeader::class, CollectionQuizCrossReference::class, EventbertCalendarHeader::class,
        EventbertCalendarCalendarEventCrossReference::class, CalendarEventHeader::class, CalendarEventContentCrossReference::class,
        BlogHeader::class, BlogContentCrossReference::class, MapViewItemHeader::class,
        MapViewItemContentCrossReference::class
    ],
    version = DatabaseHandler.db_version,
    exportSchema = false
)
/**
 * Registering Converters at database level makes its methods usable by every entity and DAO here.
 * Any field of type Date, Calendar, one of the JSON-stored list types or NotificationType is
 * stored through them.
 */
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    /**
     * Room writes the body of each accessor in the generated subclass. DAOs obtained from one
     * database instance read and write the same tables, so a change made through one is visible
     * through another.
     */
    abstract fun agendaItemDao(): AgendaItemDao
    abstract fun contentObjectDao(): ContentObjectDao
    abstract fun blogDao(): BlogDao
    abstract fun calendarDao(): CalendarDao
    abstract fun menuItemDao(): MenuItemDao
    abstract fun notificationDao(): NotificationDao
    abstract fun stylingDao(): StylingDao
    abstract fun quizDao(): QuizDao
    abstract fun collectionDao(): CollectionDao
    /**
     * roomDao returns the DAO for AgendaItemRoom rows, not anything belonging to the Room library
     * itself.
     */
    abstract fun roomDao(): AgendaItemRoomDao
    abstract fun calendarEventDao(): CalendarEventDao
    abstract fun mapViewItemDao(): MapViewItemDao
    /**
     * These two DAOs come from the apiclient package rather than dao, but are obtained the same
     * way as the others.
     */
    abstract fun roomBeaconRegionDao(): RoomBeaconRegionDao
    abstract fun challengeBeaconRegionDao(): ChallengeBeaconRegionDao
    abstract fun beaconRegionDao(): BeaconRegionDao
}
