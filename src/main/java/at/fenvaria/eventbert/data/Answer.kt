/*
 * Room entity in table answer that ties one answer text to a challenge by its id.
 */
package at.fenvaria.eventbert.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "answer")
class Answer (
        @PrimaryKey var id : Long,
        var answer         : String,
        var challenge      : Long
)
