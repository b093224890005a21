/*
 * A singleton dialog button listener whose click does nothing.
 */
package at.fenvaria.eventbert.ui.quiz

import android.content.DialogInterface

@Suppress("EmptyMethod")
object QuizStartFragmentShowQuizRestartConfirmationDialogClosure : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) { }
}
