/*
 * Wraps a calendar event and an optional icon as an EVENT row, ordered against other event rows by
 * the event header's start date.
 */
package at.fenvaria.eventbert.util.calendar

import at.fenvaria.eventbert.data.calendar.CalendarEvent
import org.joda.time.format.DateTimeFormatter
import org.joda.time.format.ISODateTimeFormat

class CalendarEventItem (var calendarEvent: CalendarEvent, var icon: String?): BaseCalendarItem(),
    Comparable<CalendarEventItem> {
    override fun getViewType(): Int {
        return CalendarRowType.EVENT.ordinal
    }

    /**
     * A null start date sorts first: a null on this side returns -1 before the other side is
     * checked, so two nulls give -1 in both directions.
     */
    override fun compareTo(other: CalendarEventItem): Int {
        if (this.calendarEvent.calendarEventHeader.startDate == null) return -1
        if (other.calendarEvent.calendarEventHeader.startDate == null) return 1

        // Both start dates must be ISO date-times with an offset and no milliseconds, or
        // parseDateTime throws.
        val format: DateTimeFormatter = ISODateTimeFormat.dateTimeNoMillis()

        return format.parseDateTime(this.calendarEvent.calendarEventHeader.startDate).toDate()
            .compareTo(
                format.parseDateTime(other.calendarEvent.calendarEventHeader.startDate).toDate()
            )
    }
}
