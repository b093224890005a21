package at.fenvaria.eventbert.data

class Hint(var id: Long,
           var title: String,
           var text: String,
           var challenge: Int)
