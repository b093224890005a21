/*
 * Pairs agenda item ids with room ids. The composite key forbids duplicate pairs, and no foreign
 * keys are declared.
 */
package at.fenvaria.eventbert.data.agendaitem

import androidx.room.Entity
import androidx.room.Index

@Entity(primaryKeys = arrayOf("agendaItemId", "roomId"), indices = [Index(value = ["roomId", "agendaItemId"], name = "agendaItemRoomCrossRefIndex")])
data class AgendaItemRoomCrossReference (
        val agendaItemId: Long,
        val roomId : Long
)
