/*
 * A singleton dialog button listener that only dismisses the dialog.
 */
package at.fenvaria.eventbert.ui.quiz

import android.content.DialogInterface

object QuizStartFragmentShowBluetoothWarningClosure: DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

}
