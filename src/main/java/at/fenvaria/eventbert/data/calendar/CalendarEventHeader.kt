package at.fenvaria.eventbert.data.calendar

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class CalendarEventHeader(
    @PrimaryKey(autoGenerate = false)
    val id: Long,
    var title: String,
    var startDate: String?,
    var endDate: String?,
    var allDay: Boolean,

    @ColumnInfo(name = "is_deleted")
    var deleted: Boolean = false
)
