/*
 * Room entity in table choice holding one choice text, an accepted flag and the owning challenge's
 * int id.
 */
package at.fenvaria.eventbert.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "choice")
class Choice(
        @PrimaryKey var id : Long,
        var choice   : String,
        var accepted : Boolean,
        var challenge: Int
) {

}
