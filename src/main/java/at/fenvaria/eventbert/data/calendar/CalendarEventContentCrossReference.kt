/*
 * Room join table linking calendar events to content objects; CalendarEvent's relation names its
 * columns explicitly when reading it.
 */
package at.fenvaria.eventbert.data.calendar

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import at.fenvaria.eventbert.data.ContentObject

/**
 * The composite key bars duplicate pairs, the contentId-first index serves lookups from the
 * content side, and foreign keys tie rows to event headers and content objects.
 */
@Entity(primaryKeys = ["calendarEventId", "contentId"],
    indices = [Index(value = ["contentId", "calendarEventId"], name = "calendarEventContentCrossRefIndex")],
    foreignKeys = [ForeignKey(entity = CalendarEventHeader::class, parentColumns = ["calendarEventId"], childColumns = ["calendarEventId"]), ForeignKey(entity = ContentObject::class, parentColumns = ["contentId"], childColumns = ["contentId"])])
data class CalendarEventContentCrossReference(var calendarEventId: Long, var contentId: Long)
