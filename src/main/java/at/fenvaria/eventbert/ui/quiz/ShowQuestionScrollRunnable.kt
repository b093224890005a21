/*
 * Resets the question's scroll view to the top. It then shows the floating scroll button only when
 * the fragment reports that the view is scrollable, and hides the button otherwise.
 */
package at.fenvaria.eventbert.ui.quiz

import android.util.Log
import android.view.View

internal class ShowQuestionScrollRunnable(val outer: QuizChallengeFragmentShowQuestionClosure) : Runnable {
    override fun run() {
        Log.d(outer.fragment.TAG, "scrollViewPost")
        outer.fragment.scrollView.scrollTo(0, 0)
        if (outer.fragment.isScrollViewScrollable()) {
            Log.d(outer.fragment.TAG, "FAB visible")
            outer.fragment.floatingScrollButton.visibility = View.VISIBLE
        } else {
            Log.d(outer.fragment.TAG, "FAB gone")
            outer.fragment.floatingScrollButton.visibility = View.GONE
        }
    }
}
