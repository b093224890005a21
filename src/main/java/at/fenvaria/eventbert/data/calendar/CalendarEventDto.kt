/*
 * Flat, mutable calendar event record. toCalendarEvent splits it into a CalendarEventHeader
 * holding the scalar fields, plus the content list, which may be null.
 */
package at.fenvaria.eventbert.data.calendar

import at.fenvaria.eventbert.data.ContentObject

class CalendarEventDto(
    var id: Long,
    var title: String,
    var startDate: String?,
    var endDate: String?,
    var allDay: Boolean,
    var deleted: Boolean,
    var content: ArrayList<ContentObject>?
) {
    fun toCalendarEvent(): CalendarEvent {
        val header = CalendarEventHeader(id, title, startDate, endDate, allDay, deleted)
        return CalendarEvent(header, content)
    }
}
