package at.fenvaria.eventbert.data

class Answer (
        var id             : Long,
        var answer         : String,
        var challenge      : Long
)
