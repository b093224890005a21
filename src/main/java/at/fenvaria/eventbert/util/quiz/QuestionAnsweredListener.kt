/*
 * Callback interface that reports the Int challenge index of a question once it has been answered.
 */
package at.fenvaria.eventbert.util.quiz

interface QuestionAnsweredListener {
    fun onQuestionAnswered(challengeIndex: Int)
}
