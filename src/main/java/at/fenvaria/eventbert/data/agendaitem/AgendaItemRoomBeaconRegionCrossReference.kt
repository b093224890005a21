/*
 * Link table that pairs room headers with beacon regions. Both foreign keys require the referenced
 * rows to exist.
 */
package at.fenvaria.eventbert.data.agendaitem

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/**
 * The composite key rejects duplicate pairs. The reversed index serves lookups by beaconRegionId,
 * which the key cannot serve because it leads with roomId.
 */
@Entity(primaryKeys = arrayOf("roomId", "beaconRegionId"),
        indices = [Index(value = ["beaconRegionId", "roomId"], name = "agendaItemRoomBeaconRegionCrossRefIndex")],
        foreignKeys = [ForeignKey(entity = AgendaItemRoomHeader::class, parentColumns = ["roomId"], childColumns = ["roomId"]), ForeignKey(entity = RoomBeaconRegion::class, parentColumns = ["beaconRegionId"], childColumns = ["beaconRegionId"])])
data class AgendaItemRoomBeaconRegionCrossReference(
        val roomId: Long,
        val beaconRegionId: Long
)
