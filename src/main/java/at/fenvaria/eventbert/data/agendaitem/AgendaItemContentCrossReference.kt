/*
 * Join table for the many-to-many link between agenda item headers and content objects. The
 * composite key rejects duplicate pairs, the reversed index serves lookups by contentId, and both
 * referenced rows must exist before a link row is inserted.
 */
package at.fenvaria.eventbert.data.agendaitem

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import at.fenvaria.eventbert.data.ContentObject

@Entity(primaryKeys = ["agendaItemId", "contentId"],
    indices = [Index(value = ["contentId", "agendaItemId"], name = "agendaItemContentCrossRefIndex")],
    foreignKeys = [ForeignKey(entity = AgendaItemHeader::class, parentColumns = ["agendaItemId"], childColumns = ["agendaItemId"]), ForeignKey(entity = ContentObject::class, parentColumns = ["contentId"], childColumns = ["contentId"])])
data class AgendaItemContentCrossReference (
    val agendaItemId: Long,
    val contentId: Long
)
