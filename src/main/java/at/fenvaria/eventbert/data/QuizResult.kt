/*
 * Tracks one quiz attempt: its answers, counts, points, start and end times, which info prompts
 * have been shown, and whether the attempt has been uploaded.
 */
package at.fenvaria.eventbert.data

import java.util.Date

class QuizResult(var quiz_id: Long, count: Int)
{
    var answers: ArrayList<QuizAnswer> = ArrayList()
    var questionCount: Int = 0
    var correctAnswers: Int = 0
    var alreadyAskedForPermission: Boolean = false
    var beaconInfoShown: Boolean = false
    var locationInfoShown: Boolean = false
    var startDate : Date? = null
    var endDate: Date? = null

    var synced: Boolean = false
    var reachedPoints: Int = 0
    var maxPoints: Int = 0

    init {
        // Replaces the zero initializer with the count passed to the constructor.
        questionCount = count
    }

    fun markAsUploaded() {
        synced = true
    }
}
