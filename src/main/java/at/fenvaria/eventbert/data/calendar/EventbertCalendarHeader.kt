package at.fenvaria.eventbert.data.calendar

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "eventbert_calendar_header")
data class EventbertCalendarHeader(
        @PrimaryKey(autoGenerate = true) var id: Long,
        var title: String,
        var headerImg: String?,
        var icon : String?,
        var seqnbr : Int = -1,
        var deleted : Boolean = false
)
