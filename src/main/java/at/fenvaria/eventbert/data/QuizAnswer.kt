/*
 * One challenge answer with its points, holding choice flags, text or an estimate, plus the answer
 * time.
 */
package at.fenvaria.eventbert.data

import java.util.Date

class QuizAnswer(var challenge_id: Long, var type: String, var points: Int) {
    var choices : ArrayList<Boolean>? = null
    var textAnswer: String? = null
    var estimationAnswer: Double? = null
    var answerTime: Date? = null
}
