/*
 * Base for calendar list rows; the subclasses shown return a CalendarListRowType ordinal as view
 * type.
 */
package at.fenvaria.eventbert.util.calendar

abstract class BaseCalendarListItem {
    enum class CalendarListRowType {
        TITLE, HEADER, UPCOMING_EVENT, CALENDAR, EMPTY_STATE
    }
    abstract fun getViewType(): Int
}
