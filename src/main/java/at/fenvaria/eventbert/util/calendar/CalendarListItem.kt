/*
 * Calendar list row wrapping one EventbertCalendar, reported as the CALENDAR view type.
 */
package at.fenvaria.eventbert.util.calendar

import at.fenvaria.eventbert.data.calendar.EventbertCalendar

class CalendarListItem (var calendar: EventbertCalendar): BaseCalendarListItem() {
    override fun getViewType(): Int {
        return CalendarListRowType.CALENDAR.ordinal
    }
}
