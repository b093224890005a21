/*
 * Title row item carrying a text, reported under the TITLE view type.
 */
package at.fenvaria.eventbert.util.calendar

class TitleCalendarListItem (var title:String) : BaseCalendarListItem() {

    override fun getViewType(): Int {
        return CalendarListRowType.TITLE.ordinal
    }
}
