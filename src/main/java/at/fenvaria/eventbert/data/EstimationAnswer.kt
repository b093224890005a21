/*
 * Room entity stored in estimation_answer: a min-max value range, its points and the id of its
 * challenge.
 */
package at.fenvaria.eventbert.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "estimation_answer")
class EstimationAnswer(
        @PrimaryKey var id : Long,
        var minValue       : Double,
        var maxValue       : Double,
        var points         : Int,
        var challenge      : Long
)
