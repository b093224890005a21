package at.fenvaria.eventbert.database

import androidx.room.RoomDatabase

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

abstract class AppDatabase : RoomDatabase() {
    abstract fun agendaItemDao(): AgendaItemDao
    abstract fun contentObjectDao(): ContentObjectDao
    abstract fun blogDao(): BlogDao
    abstract fun calendarDao(): CalendarDao
    abstract fun menuItemDao(): MenuItemDao
    abstract fun notificationDao(): NotificationDao
    abstract fun stylingDao(): StylingDao
    abstract fun quizDao(): QuizDao
    abstract fun collectionDao(): CollectionDao
    abstract fun roomDao(): AgendaItemRoomDao
    abstract fun calendarEventDao(): CalendarEventDao
    abstract fun mapViewItemDao(): MapViewItemDao
    abstract fun roomBeaconRegionDao(): RoomBeaconRegionDao
    abstract fun challengeBeaconRegionDao(): ChallengeBeaconRegionDao
    abstract fun beaconRegionDao(): BeaconRegionDao
}
