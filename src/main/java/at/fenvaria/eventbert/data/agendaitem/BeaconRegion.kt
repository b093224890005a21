package at.fenvaria.eventbert.data.agendaitem

open class BeaconRegion (var id: Long, var uuid: String, var major: Int,
                         var minor: Int, var distance: String)
