/*
 * Writes calendar event headers, their content objects and event-to-content cross references with
 * REPLACE conflict handling, and reads an event by id. The wrappers run each Room call on a new
 * thread and hold the caller on a latch until the call completes.
 */
package at.fenvaria.eventbert.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import at.fenvaria.eventbert.data.ContentObject
import at.fenvaria.eventbert.data.calendar.CalendarEvent
import at.fenvaria.eventbert.data.calendar.CalendarEventContentCrossReference
import at.fenvaria.eventbert.data.calendar.CalendarEventHeader
import kotlin.concurrent.thread

@Dao
abstract class CalendarEventDao {


  @Insert(onConflict = OnConflictStrategy.REPLACE)
  abstract fun insert(calendarEventHeader: CalendarEventHeader)

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  abstract fun insert(calendarEventHeader: CalendarEventHeader, content: List<ContentObject>)

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  abstract fun insert(calendarEventContentCrossReference: CalendarEventContentCrossReference)

  @Query("SELECT * FROM calendarevent_header WHERE calendarEventId = :id")
  abstract fun getCalendarEventById(id: Long): CalendarEvent

  fun getCalendarEventByIdAsync(id: Long): CalendarEvent? {
    val countDown = java.util.concurrent.CountDownLatch(1)
    var calendarEvent: CalendarEvent? = null
    thread {
      // The assignment happens before countDown(), so after await() the caller reads the fetched
      // event.
      calendarEvent = this.getCalendarEventById(id)
      countDown.countDown()
    }
    countDown.await()
    return calendarEvent
  }

  fun insertAsync(calendarEventHeader: CalendarEventHeader, content: List<ContentObject>?) {
    val countDown = java.util.concurrent.CountDownLatch(1)
    thread {
      // Only a non-empty list uses the combined insert. Null or an empty list, for example
      // emptyList(), writes the header alone; BlogDao instead sends an empty list to its combined
      // insert.
      if (content != null && !content.isEmpty()) {
        this.insert(calendarEventHeader, content)
      } else {
        this.insert(calendarEventHeader)
      }
      countDown.countDown()
    }
    countDown.await()
  }

  fun insertCalendarEventContentRelationAsync(calendarEventContentCrossReference: CalendarEventContentCrossReference) {
    val countDown = java.util.concurrent.CountDownLatch(1)
    thread {
      this.insert(calendarEventContentCrossReference)
      countDown.countDown()
    }
    countDown.await()
  }

}
