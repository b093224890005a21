/*
 * Room join table linking calendars to calendar events; the composite key bars duplicate pairs and
 * the reversed index serves lookups by calendarEventId.
 */
package at.fenvaria.eventbert.data.calendar

import androidx.room.Entity
import androidx.room.Index

@Entity(primaryKeys = ["calendarId", "calendarEventId"],
    indices = [Index(value = ["calendarEventId", "calendarId"], name = "eventbertCalendarCalendarEventCrossRefIndex")]
)
data class EventbertCalendarCalendarEventCrossReference(val calendarId: Long,
                                                   val calendarEventId: Long)
