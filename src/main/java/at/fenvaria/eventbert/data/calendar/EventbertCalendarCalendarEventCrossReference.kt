package at.fenvaria.eventbert.data.calendar

import androidx.room.Entity

@Entity(primaryKeys = ["calendarId", "calendarEventId"],

)
data class EventbertCalendarCalendarEventCrossReference(val calendarId: Long,
                                                   val calendarEventId: Long)
