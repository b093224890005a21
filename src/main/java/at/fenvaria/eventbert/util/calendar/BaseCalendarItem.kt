/*
 * Base for calendar rows; the subclasses shown return a CalendarRowType ordinal as view type.
 */
package at.fenvaria.eventbert.util.calendar

abstract class BaseCalendarItem {
    enum class CalendarRowType {
        HEADER, EVENT
    }

    abstract fun getViewType(): Int
}
