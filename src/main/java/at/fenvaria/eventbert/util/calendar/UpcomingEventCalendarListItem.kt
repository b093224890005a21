/*
 * Wraps a calendar event with its icon, header image and first/last flags for the upcoming-events
 * list, reported under the UPCOMING_EVENT view type, and orders items by event start.
 */
package at.fenvaria.eventbert.util.calendar

import at.fenvaria.eventbert.data.calendar.CalendarEvent

import org.joda.time.format.ISODateTimeFormat

class UpcomingEventCalendarListItem (var calendarEvent: CalendarEvent, var icon: String?, var calendarHeaderImage: String?, var isFirst: Boolean = false, var isLast: Boolean = false) : BaseCalendarListItem(), Comparable<UpcomingEventCalendarListItem>{
    override fun getViewType(): Int {
        return CalendarListRowType.UPCOMING_EVENT.ordinal
    }

    /**
     * A null start on this item sorts before the other item; otherwise a null start on the other
     * item sorts after this one.
     */
    override fun compareTo(other: UpcomingEventCalendarListItem): Int {

        if(calendarEvent.calendarEventHeader.startDate == null) {
            return -1
        }

        if(other.calendarEvent.calendarEventHeader.startDate == null) {
            return 1
        }

        // Both ISO start strings are parsed on each comparison and compared as instants, so a
        // malformed string throws while sorting.
        val formatter = ISODateTimeFormat.dateTimeNoMillis()
        return formatter.parseDateTime(calendarEvent.calendarEventHeader.startDate).toDate().compareTo(formatter.parseDateTime(other.calendarEvent.calendarEventHeader.startDate).toDate())
    }

}
