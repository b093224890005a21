/*
 * Room relation result rather than a table: the header's columns are embedded directly.
 */
package at.fenvaria.eventbert.data

import androidx.room.Embedded
import androidx.room.Junction
import androidx.room.Relation
import at.fenvaria.eventbert.data.collection.CollectionHeader
import at.fenvaria.eventbert.data.collection.CollectionQuizCrossReference

/**
 * The quiz is found through the CollectionQuizCrossReference junction, matching the header's
 * collectionId to quizId, and is nullable.
 */
data class Collection(
        @Embedded var collectionHeader : CollectionHeader,
        @Relation(parentColumn = "collectionId", entityColumn = "quizId", associateBy = Junction(CollectionQuizCrossReference::class))
        var quiz                    : Quiz?
)
