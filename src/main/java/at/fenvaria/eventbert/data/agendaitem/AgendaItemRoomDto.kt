/*
 * Carries room data as a flat field list and turns it into the nested AgendaItemRoom shape.
 */
package at.fenvaria.eventbert.data.agendaitem

class AgendaItemRoomDto(
        var id: Long,
        var title: String,
        var plan: String?,
        var description: String?,
        var onEnterMessage: String?,
        var onLeaveMessage: String?,
        var beacons: ArrayList<RoomBeaconRegion>?,
        var deleted: Boolean
) {
        fun toAgendaItemRoom(): AgendaItemRoom{
                // The arguments are positional, so they must follow the header constructor's
                // order. The beacons list is passed on as the same reference, not as a copy.
                val header = AgendaItemRoomHeader(id, title, plan, description,
                        onEnterMessage, onLeaveMessage, deleted)

                return AgendaItemRoom(agendaItemRoomHeader = header, beacons = beacons)
        }
}
