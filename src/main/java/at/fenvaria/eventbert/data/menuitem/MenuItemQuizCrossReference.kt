/*
 * Room join row that MenuItem's quiz relation goes through. The composite key forbids duplicate
 * pairs. The foreign keys, with no onDelete given, require an existing header and quiz for each
 * row.
 */
package at.fenvaria.eventbert.data.menuitem

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import at.fenvaria.eventbert.data.Quiz

@Entity(primaryKeys = ["menuItemId", "quizId"],
    indices = [Index(value = ["quizId", "menuItemId"], name = "menuItemQuizCrossRefIndex")],
    foreignKeys = [ForeignKey(entity = MenuItemHeader::class, parentColumns = ["menuItemId"], childColumns = ["menuItemId"]), ForeignKey(entity = Quiz::class, parentColumns = ["quizId"], childColumns = ["quizId"])])
data class MenuItemQuizCrossReference(
    val menuItemId: Long,
    val quizId: Long,
)
