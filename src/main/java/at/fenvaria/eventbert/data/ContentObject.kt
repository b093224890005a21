/*
 * Room entity in table content for one published content item, with a natural order by publish
 * date.
 */
package at.fenvaria.eventbert.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

import org.joda.time.format.DateTimeFormatter
import org.joda.time.format.ISODateTimeFormat

@Entity(tableName = "content")
class ContentObject(
        @PrimaryKey @ColumnInfo(name = "contentId") var id : Long,
        var title          : String,
        var contentUrl     : String,
        var publishDate    : String?,
        var unpublishDate  : String?,
        var category       : String,
        var headerImg      : String?,
        var deleted        : Boolean
) : Comparable<ContentObject> {

    /**
     * Parses both publish dates as ISO date-times without milliseconds and compares them as Dates,
     * so earlier items sort first.
     */
    override fun compareTo(other: ContentObject): Int {

        // A missing date on this side always sorts first. If both dates are null this returns -1
        // whichever side is asked, so the order isn't symmetric.
        if (this.publishDate == null) {
            return -1
        }

        if (other.publishDate == null ) {
            return 1
        }

        // Joda throws on a string that doesn't fit this format, so a malformed publishDate fails
        // the sort.
        val fmt: DateTimeFormatter = ISODateTimeFormat.dateTimeNoMillis()
        val tD1 = fmt.parseDateTime(this.publishDate)
        val tD2 = fmt.parseDateTime(other.publishDate)

        return tD1.toDate().compareTo(tD2.toDate())
    }
}
