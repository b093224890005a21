/*
 * Converts a transferred collection into the Collection model. toCollection copies the scalar
 * fields into a CollectionHeader and passes the quiz, which may be null, along with it unchanged;
 * numPages defaults to 0.
 */
package at.fenvaria.eventbert.data.collection

import at.fenvaria.eventbert.data.Collection
import at.fenvaria.eventbert.data.Quiz

class CollectionDto(
    var id: Long,
    var title : String,
    var contentCollectionUrl : String,
    var headerImg : String?,
    var numPages : Int = 0,
    var deleted: Boolean,
    var quiz: Quiz?
){

    fun toCollection (): Collection {
        val header = CollectionHeader(
                id,
                title,
                contentCollectionUrl,
                headerImg,
                numPages,
                deleted
        )

        return Collection(
                header,
                quiz
        )
    }
}
