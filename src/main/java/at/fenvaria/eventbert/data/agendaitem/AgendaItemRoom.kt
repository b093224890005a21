/*
 * Holds one room header row together with the beacon regions linked to its roomId through the
 * cross-reference table, loaded by Room as one result.
 */
package at.fenvaria.eventbert.data.agendaitem

import androidx.room.Embedded
import androidx.room.Junction
import androidx.room.Relation

data class AgendaItemRoom (
        @Embedded var agendaItemRoomHeader: AgendaItemRoomHeader,
        @Relation(parentColumn = "roomId", entityColumn = "beaconRegionId", associateBy = Junction(AgendaItemRoomBeaconRegionCrossReference::class))
        var beacons: List<RoomBeaconRegion>?
)
