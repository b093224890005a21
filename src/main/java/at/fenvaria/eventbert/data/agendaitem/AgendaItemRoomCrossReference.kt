package at.fenvaria.eventbert.data.agendaitem

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(primaryKeys = arrayOf("agendaItemId", "roomId"), tableName = "agendaitem_room_crossref")
data class AgendaItemRoomCrossReference (
        @ColumnInfo(index = true)
        val agendaItemId: Long,
        val roomId : Long
)
