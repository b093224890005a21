/*
 * Switches the fragment from its plain text view to the current challenge's question. It fills in
 * the title and question and shows the answer input for the challenge type, then posts a scroll
 * reset.
 */
package at.fenvaria.eventbert.ui.quiz

import android.view.View

class QuizChallengeFragmentShowQuestionClosure(val fragment: QuizChallengeFragment) : Runnable {
    override fun run() {
        fragment.titleText.text = fragment.currentChallenge!!.title
        fragment.titleText.visibility = View.VISIBLE
        fragment.text.visibility = View.GONE
        fragment.questionText.visibility = View.VISIBLE
        fragment.questionText.text = fragment.currentChallenge!!.question
        // A type string matching none of the three values shows no answer input.
        when (fragment.currentChallenge!!.type) {
            "estimation" -> {
                fragment.showEstimationAnswer()
            }
            "text" -> {
                fragment.showTextAnswer()
            }
            "multiple_choice" -> {
                fragment.showMultipleChoice()
            }
        }
        fragment.scrollView.post(ShowQuestionScrollRunnable(this))
    }
}
