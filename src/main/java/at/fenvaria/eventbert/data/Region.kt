package at.fenvaria.eventbert.data

class Region(var id: Long,
             var latitude: Double,
             var longitude: Double,
             var range: Double,
             var address: String,
             var challenge: Long)
