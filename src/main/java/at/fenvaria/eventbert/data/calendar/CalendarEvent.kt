/*
 * Pairs a calendar event header with its content objects, loaded by Room through the event/content
 * cross reference, and orders events by start date.
 */
package at.fenvaria.eventbert.data.calendar

import androidx.room.Embedded
import androidx.room.Junction
import androidx.room.Relation
import at.fenvaria.eventbert.data.ContentObject
import org.joda.time.format.ISODateTimeFormat

data class CalendarEvent(@Embedded var calendarEventHeader: CalendarEventHeader,
                         @Relation(
                             parentColumn = "calendarEventId",
                             entityColumn = "contentId",
                             associateBy = Junction(
                                 value = CalendarEventContentCrossReference::class,
                                 parentColumn = "calendarEventId",
                                 entityColumn = "contentId"
                             )
                         )
                         var content: List<ContentObject>?): Comparable<CalendarEvent> {
    override fun compareTo(other: CalendarEvent): Int {
        val dateString = this.calendarEventHeader.startDate
        val otherDateString = other.calendarEventHeader.startDate

        // Tested before the other's date, so an event with no start date returns -1 even against
        // another event without one.
        if (dateString == null)
            return -1
        if (otherDateString == null)
            return 1

        // Start dates must be ISO form without milliseconds (date, T, time to the second and an
        // offset); otherwise parseDateTime throws IllegalArgumentException.
        val dtf = ISODateTimeFormat.dateTimeNoMillis()
        return dtf.parseDateTime(dateString).toDate().compareTo((dtf.parseDateTime(otherDateString).toDate()))
    }
}
