/*
 * Room entity stored in eventbertcalendar_header, keyed by id in column calendarId. When omitted,
 * seqnbr defaults to -1 and deleted to false.
 */
package at.fenvaria.eventbert.data.calendar

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "eventbertcalendar_header")
data class EventbertCalendarHeader(
        @PrimaryKey @ColumnInfo(name = "calendarId") var id: Long,
        var title: String,
        var headerImg: String?,
        var icon : String?,
        var seqnbr : Int = -1,
        var deleted : Boolean = false
)
