/*
 * Represents a quiz score entry and builds one from a finished quiz result, stamping the end time
 * in a fixed pattern and recording the elapsed whole seconds.
 */
package at.fenvaria.eventbert.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class Highscore(
    var id: Long,
    var user: String,
    quizId: Long,
    var completionTimeStamp: String?,
    var completionDuration: Double,
    var points: Int,
    var meta_data: String?,
    var purpose: String?,
    var private: Boolean?,
    var deviceId: String?,
    var votes: Int
) {

    companion object {
        val dateFormatString = "dd.MM.yyyy HH:mm:ss"

        private fun getDurationFromDates(startDate: Date?, endDate: Date?) : Double {
            if(startDate != null && endDate != null) {
                val difference = endDate.getTime() - startDate.getTime()
                // The long division runs before the conversion, so 2,500 ms gives 2.0, not 2.5.
                return (difference / 1000).toDouble()
            } else {
                return 0.0
            }
        }

        fun highscoreFromQuizResult(quizResult: QuizResult) : Highscore {
            val high = Highscore()
            high.user = "anonymous"
            high.quiz = quizResult.quiz_id
            val simpleDateFormat = SimpleDateFormat(dateFormatString, Locale.getDefault())
            // Without an end date, the current time is stamped, while the duration comes out as
            // 0.0.
            high.completionTimeStamp = simpleDateFormat.format(quizResult.endDate ?: Date())
            high.completionDuration = getDurationFromDates(quizResult.startDate, quizResult.endDate)
            high.points = quizResult.reachedPoints
            high.purpose = null
            high.private = null
            high.deviceId = null
            high.votes = 0
            return high
        }
    }

    /**
     * Defaults used by the factory, which leaves id and meta_data at 0 and null.
     */
    constructor()
            : this(0, "anonymous", 0, null, 0.0, 0, null, null, null, null, 0)

    /**
     * A mutable property copied from the constructor parameter quizId, which is not itself stored.
     */
    var quiz = quizId
}
