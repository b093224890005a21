package at.fenvaria.eventbert.data.agendaitem

data class AgendaItemRoom (
        var agendaItemRoomHeader: AgendaItemRoomHeader,
        var beacons: List<RoomBeaconRegion>?
)
