/*
 * A Room table of hints, each tied to a challenge number.
 */
package at.fenvaria.eventbert.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "hint")
class Hint(@PrimaryKey var id: Long,
           var title: String,
           var text: String,
           var challenge: Int)
