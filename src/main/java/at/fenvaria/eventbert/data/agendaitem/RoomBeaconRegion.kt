/*
 * Beacon region stored in its own table, room_beacon_region, with the inherited columns plus
 * conference_room. Rooms link to it through the cross-reference table.
 */
package at.fenvaria.eventbert.data.agendaitem

import androidx.room.Entity

@Entity(tableName = "room_beacon_region")
class RoomBeaconRegion (id: Long, uuid: String, major: Int,
                        minor: Int, distance: String,
                        var conference_room: Int
) : BeaconRegion(id, uuid, major, minor, distance)
