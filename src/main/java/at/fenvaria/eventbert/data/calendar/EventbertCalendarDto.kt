/*
 * Converts a transferred calendar and its events into the EventbertCalendar model.
 * toEventbertCalendar copies the scalar fields into an EventbertCalendarHeader and turns each
 * CalendarEventDto into a CalendarEvent through toCalendarEvent.
 */
package at.fenvaria.eventbert.data.calendar

class EventbertCalendarDto(
    var id : Long,
    var title : String,
    var headerImg : String?,
    var icon: String?,
    segnbr: Int,
    var deleted: Boolean,
    calendarEvents: ArrayList<CalendarEventDto>
){
    var seqnbr: Int = -1

    init {
        seqnbr = segnbr
    }

    var calendarEvents: ArrayList<CalendarEventDto>? = calendarEvents

    fun toEventbertCalendar(): EventbertCalendar {
        val header = EventbertCalendarHeader(
                id,
                title,
                headerImg,
                icon,
                seqnbr,
                deleted)
        val calendarEvents = ArrayList<CalendarEvent>()
        // The property is nullable and can be set to null after construction; in that case the
        // result gets an empty event list instead of failing.
        if (this.calendarEvents != null) {
            for (c: CalendarEventDto in this.calendarEvents!!){
                calendarEvents.add(c.toCalendarEvent())
            }
        }
        return EventbertCalendar(
                header,
                calendarEvents)
    }
}
