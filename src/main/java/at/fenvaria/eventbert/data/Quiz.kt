package at.fenvaria.eventbert.data

class Quiz(var id: Long,
           var title: String,
           var text: String,
           var image: String?,
           var challenges: ArrayList<Challenge>?,
           var deleted: Boolean) {

}
