package at.fenvaria.eventbert.data.agendaitem

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(primaryKeys = arrayOf("roomId", "beaconRegionId"),
        tableName = "AgendaItemRoom_BeaconRegion_CrossRef")
data class AgendaItemRoomBeaconRegionCrossReference(
        val roomId: Long,
        @ColumnInfo(index = true)
        val beaconRegionId: Long
)
