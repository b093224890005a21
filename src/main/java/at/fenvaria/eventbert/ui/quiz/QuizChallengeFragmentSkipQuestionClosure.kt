package at.fenvaria.eventbert.ui.quiz

import android.content.DialogInterface

/**
 * A single shared instance, since the listener holds no state.
 */
internal object QuizChallengeFragmentSkipQuestionClosure : DialogInterface.OnClickListener {
    public override fun onClick(dialog: DialogInterface, which: Int) {
        // Nothing to do; the dialog just closes
    }
}
