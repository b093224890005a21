/*
 * A Room table of quizzes whose id is stored in a column named quizId; each quiz may carry a list
 * of challenges.
 */
package at.fenvaria.eventbert.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "quiz")
class Quiz(@PrimaryKey @ColumnInfo(name = "quizId") var id: Long,
           var title: String,
           var text: String,
           var image: String?,
           var challenges: ArrayList<Challenge>?,
           var deleted: Boolean) {

}
