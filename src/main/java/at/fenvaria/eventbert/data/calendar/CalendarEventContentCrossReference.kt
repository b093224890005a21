package at.fenvaria.eventbert.data.calendar

import androidx.room.Entity

@Entity(primaryKeys = ["calendarEventId", "contentId"])
data class CalendarEventContentCrossReference(var calendarEventId: Long, var contentId: Long)
