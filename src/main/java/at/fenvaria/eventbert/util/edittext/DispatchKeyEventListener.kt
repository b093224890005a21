/*
 * Callback for key events relayed by CustomEditText; the event may be null.
 */
package at.fenvaria.eventbert.util.edittext

import android.view.KeyEvent

interface DispatchKeyEventListener {

    fun onDispatchKeyEvent(keyEvent: KeyEvent?)
}
