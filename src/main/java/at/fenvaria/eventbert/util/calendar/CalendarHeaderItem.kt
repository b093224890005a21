/*
 * Header row with a title plus optional header image and icon strings, reported as the HEADER view
 * type.
 */
package at.fenvaria.eventbert.util.calendar

class CalendarHeaderItem (title: String, headerImg: String?,icon: String?): BaseCalendarItem() {

    var title: String
    var headerImg: String?
    var icon: String?
    
    init {
        this.title = title
        this.headerImg = headerImg
        this.icon = icon
    }

    override fun getViewType(): Int {
        return CalendarRowType.HEADER.ordinal
    }

}
