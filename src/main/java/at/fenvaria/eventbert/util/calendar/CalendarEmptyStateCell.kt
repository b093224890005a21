/*
 * Calendar list row that carries no data and reports the EMPTY_STATE view type.
 */
package at.fenvaria.eventbert.util.calendar

class CalendarEmptyStateCell: BaseCalendarListItem() {
    override fun getViewType(): Int {
        return CalendarListRowType.EMPTY_STATE.ordinal
    }
}
