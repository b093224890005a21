/*
 * Header row item carrying a title, reported under the HEADER view type.
 */
package at.fenvaria.eventbert.util.calendar

class HeaderCalendarListItem (var title:String) : BaseCalendarListItem() {

    override fun getViewType(): Int {
        return CalendarListRowType.HEADER.ordinal
    }
}
