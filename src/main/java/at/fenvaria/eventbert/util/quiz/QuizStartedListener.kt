/*
 * Callback receiving the index of the challenge whose quiz started.
 */
package at.fenvaria.eventbert.util.quiz

interface QuizStartedListener {
    fun onQuizStarted(challengeIndex: Int)
}
