/*
 * Relays every pre-IME key event to an optional observer before normal handling. The back key is
 * then consumed by returning true, so the input method and default handling never receive it. All
 * other keys continue through the standard pre-IME dispatch.
 */
package at.fenvaria.eventbert.util.edittext

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.KeyEvent
import androidx.appcompat.widget.AppCompatEditText

class CustomEditText : AppCompatEditText {

    var keyEventObserver: DispatchKeyEventListener? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet)

    constructor(context: Context,
                attributeSet: AttributeSet?,
                defStyleAttr: Int
    ) : super(context, attributeSet, defStyleAttr)

    override fun dispatchKeyEventPreIme(event: KeyEvent?): Boolean {
        Log.d(javaClass.simpleName, "dispatchKeyEvent")
        Log.d(javaClass.simpleName, "action: ${event?.action}")
        Log.d(javaClass.simpleName, "keyCode: ${event?.keyCode}")
        // The observer is called before the back check, so it also sees back presses, both down
        // and up, even though they are consumed afterwards.
        keyEventObserver?.onDispatchKeyEvent(event)
        if(event?.keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.dispatchKeyEventPreIme(event)
    }
}
