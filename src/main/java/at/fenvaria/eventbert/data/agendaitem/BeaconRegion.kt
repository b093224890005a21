/*
 * Beacon region table keyed by beaconRegionId. The class is open so that RoomBeaconRegion can
 * extend it and reuse its columns.
 */
package at.fenvaria.eventbert.data.agendaitem

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "beacon_region")
open class BeaconRegion (@PrimaryKey @ColumnInfo(name = "beaconRegionId") var id: Long, var uuid: String, var major: Int,
                         var minor: Int, var distance: String)
