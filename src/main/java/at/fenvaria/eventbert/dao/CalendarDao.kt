/*
 * Room data-access object for calendar headers and their links to calendar events: Room generates
 * the abstract query and insert methods, and each wrapper runs one of them on a new thread. The
 * wrapper then blocks its caller on a one-count latch until that thread finishes, so results come
 * back synchronously.
 */
package at.fenvaria.eventbert.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import at.fenvaria.eventbert.data.calendar.EventbertCalendar
import at.fenvaria.eventbert.data.calendar.EventbertCalendarCalendarEventCrossReference
import at.fenvaria.eventbert.data.calendar.EventbertCalendarHeader
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

@Dao
abstract class CalendarDao {

  /**
   * REPLACE means inserting a header whose primary key already exists overwrites that row instead
   * of failing.
   */
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  abstract fun insert(eventbertCalendarHeader: EventbertCalendarHeader)

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  abstract fun insert(eventbertCalendarCalendarEventCrossReference: EventbertCalendarCalendarEventCrossReference)

  @Query("SELECT * FROM eventbertcalendar_header WHERE calendarId = :id")
  abstract fun getCalendarById(id: Long): EventbertCalendar

  /**
   * Reads the cross-reference table, returning the event ids linked to the given calendar.
   */
  @Query("SELECT calendarEventId FROM EventbertCalendarCalendarEventCrossReference WHERE calendarId = :id")
  abstract fun getCalendarEventIdsForCalendarItem(id: Long): List<Long>?

  fun getCalendarByIdAsync(id: Long): EventbertCalendar? {
    // The latch starts at one, so await returns as soon as the worker calls countDown once.
    val countDown = CountDownLatch(1)
    var eventbertCalendar: EventbertCalendar? = null
    thread {
      eventbertCalendar = this.getCalendarById(id)
      countDown.countDown()
    }
    // Besides blocking, the countDown/await pair guarantees the worker's write to the captured
    // variable is visible here.
    countDown.await()
    return eventbertCalendar
  }

  /**
   * Rows flagged deleted stay in the table and are only filtered out here.
   */
  @Query("SELECT * FROM eventbertcalendar_header WHERE deleted = 0")
  abstract fun getAllNonDeletedCalendar(): List<EventbertCalendar>

  /**
   * Declared for Java callers because await can be interrupted.
   */
  @Throws(InterruptedException::class)
  fun getAllNonDeletedCalendarAsync(): List<EventbertCalendar> {
    val countDown = CountDownLatch(1)
    // Starts as an empty list and is replaced by the query result.
    var eventbertCalendarList: List<EventbertCalendar> = ArrayList()
    thread {
      eventbertCalendarList = this.getAllNonDeletedCalendar()
      countDown.countDown()
    }
    countDown.await()
    return eventbertCalendarList
  }

  fun getCalendarEventIdsForCalendarItemAsync(id: Long): List<Long>? {
    val countDown = CountDownLatch(1)
    var calendarEventIdList: List<Long>? = null
    thread {
      calendarEventIdList = this.getCalendarEventIdsForCalendarItem(id)
      countDown.countDown()
    }
    countDown.await()
    return calendarEventIdList
  }

  fun insertAsync(eventbertCalendarHeader: EventbertCalendarHeader) {
    val countDown = CountDownLatch(1)
    thread {
      this.insert(eventbertCalendarHeader)
      countDown.countDown()
    }
    countDown.await()
  }

  fun insertEventbertCalendarCalendarEventRelation(eventbertCalendarCalendarEventCrossReference: EventbertCalendarCalendarEventCrossReference) {
    val countDown = CountDownLatch(1)
    thread {
      this.insert(eventbertCalendarCalendarEventCrossReference)
      countDown.countDown()
    }
    countDown.await()
  }
}
