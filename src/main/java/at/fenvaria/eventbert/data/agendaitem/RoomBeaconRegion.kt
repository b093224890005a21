package at.fenvaria.eventbert.data.agendaitem

import androidx.room.Entity

@Entity(tableName = "roombeaconregion_table")
class RoomBeaconRegion (id: Long, uuid: String, major: Int,
                        minor: Int, distance: String,
                        var conference_room: Int
) : BeaconRegion(id, uuid, major, minor, distance)
