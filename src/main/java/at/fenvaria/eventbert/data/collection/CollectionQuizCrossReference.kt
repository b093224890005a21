/*
 * Room join table pairing collections with quizzes. The composite key stores each pair once, and
 * both ids must reference existing parent rows.
 */
package at.fenvaria.eventbert.data.collection

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import at.fenvaria.eventbert.data.Quiz

/**
 * The reversed index serves lookups by quizId, which the primary key, led by collectionId, cannot.
 */
@Entity(primaryKeys = ["collectionId", "quizId"],
    indices = [Index(value = ["quizId", "collectionId"], name = "collectionQuizCrossRefIndex")],
    foreignKeys = [ForeignKey(entity = CollectionHeader::class, parentColumns = ["collectionId"], childColumns = ["collectionId"]), ForeignKey(entity = Quiz::class, parentColumns = ["quizId"], childColumns = ["quizId"])])
data class CollectionQuizCrossReference(
        val collectionId: Long,
        val quizId: Long
)
