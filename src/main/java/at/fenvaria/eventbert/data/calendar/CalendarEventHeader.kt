/*
 * Stored header row for a calendar event, with its id in the calendarEventId column that both
 * cross reference tables use.
 */
package at.fenvaria.eventbert.data.calendar

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "calendarevent_header")
data class CalendarEventHeader(
    @PrimaryKey(autoGenerate = false)
    @ColumnInfo(name = "calendarEventId")
    val id: Long,
    var title: String,
    var startDate: String?,
    var endDate: String?,
    var allDay: Boolean,

    @ColumnInfo(name = "deleted")
    var deleted: Boolean = false
)
