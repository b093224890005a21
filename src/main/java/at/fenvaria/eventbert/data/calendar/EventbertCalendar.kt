/*
 * Groups a calendar header with its events, each a full CalendarEvent with its content, loaded
 * through the calendar/event cross reference, and orders calendars by sequence number or title.
 */
package at.fenvaria.eventbert.data.calendar

import androidx.room.Embedded
import androidx.room.Junction
import androidx.room.Relation

class EventbertCalendar(@Embedded var calendarHeader: EventbertCalendarHeader,
                        @Relation(entity = CalendarEventHeader::class, parentColumn = "calendarId",
                            entityColumn = "calendarEventId",
                         associateBy = Junction(EventbertCalendarCalendarEventCrossReference::class,
                             parentColumn = "calendarId",
                             entityColumn = "calendarEventId"))
                        var calendarEvents: List<CalendarEvent>?): Comparable<EventbertCalendar>{


    override fun compareTo(other: EventbertCalendar): Int {
        // A seqnbr of -1 on either side, or equal numbers, falls back to title order; for example
        // 3 vs -1 compares titles, while 2 vs 5 gives a negative result.
        if (this.calendarHeader.seqnbr == -1 || other.calendarHeader.seqnbr == -1 || this.calendarHeader.seqnbr == other.calendarHeader.seqnbr) {
            return this.calendarHeader.title.compareTo(other.calendarHeader.title)
        }
        return this.calendarHeader.seqnbr.compareTo(other.calendarHeader.seqnbr)
    }
}
