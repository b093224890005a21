package at.fenvaria.eventbert.data.collection

import androidx.room.Entity

@Entity(primaryKeys = ["collectionId", "quizId"])
data class CollectionQuizCrossReference(
        val collectionId: Long,
        val quizId: Long
)
