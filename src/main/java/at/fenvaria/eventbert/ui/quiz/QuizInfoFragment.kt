/*
 * Shows a full-screen translucent dialog that explains either a location-based quiz or a beacon
 * quiz, choosing the layout from the "type" argument that newInstance stores. The layout's button
 * closes the dialog. When the fragment is destroyed, it notifies the dismiss listener, if one is
 * set; callers attach or clear that listener with setDismissListener and removeDismissListener.
 */
package at.fenvaria.eventbert.ui.quiz

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import at.fenvaria.eventbert.R

class QuizInfoFragment : DialogFragment() {
    interface InfoFragmentDismissListener {
        fun onDismissInfoFragment()
    }

    companion object {
        val TYPE = "type"
        val TYPE_LOCATION = "type_location"
        val TYPE_BEACON = "type_beacon"


        fun newInstance(
            type: String
        ): QuizInfoFragment {
            val fragment = QuizInfoFragment()
            val args = Bundle()
            args.putString(TYPE, type)
            fragment.arguments = args

            return fragment
        }


    }

    val TAG = this::class.java.simpleName
    /**
     * Called from onDestroy, so it fires on every destruction of the fragment, not only when the
     * button dismisses it.
     */
    var myDismissListener: InfoFragmentDismissListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(
            DialogFragment.STYLE_NO_FRAME,
            android.R.style.Theme_Translucent_NoTitleBar_Fullscreen
        )
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        var view: View? = null
        var button: TextView? = null
        // A missing or unknown type matches neither branch, so view stays null, nothing is
        // inflated and no button is wired.
        if (arguments?.getString(TYPE)?.equals(TYPE_LOCATION) == true) {
            view = inflater.inflate(R.layout.quiz_location_based_info_screen, container, false)
        } else if (arguments?.getString(TYPE)?.equals(TYPE_BEACON) == true) {
            view = inflater.inflate(R.layout.quiz_beacon_info_screen, container, false)
        }

        button = if (arguments?.getString(TYPE)?.equals(TYPE_LOCATION) == true) {
            view?.findViewById(R.id.quiz_location_info_button)
        } else if (arguments?.getString(TYPE)?.equals(TYPE_BEACON) == true) {
            view?.findViewById(R.id.quiz_beacon_info_button)
        } else {
            null
        }

        button?.let { button ->
            button.setOnClickListener() {
                dismiss()
            }
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        // Sizes the dialog window to fill the screen in both directions; this is done at resume
        // time, when the dialog window exists.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    fun setDismissListener(listener: InfoFragmentDismissListener) {
        myDismissListener = listener
    }
    fun removeDismissListener() {
        myDismissListener = null
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy")
        // Notified before super.onDestroy runs; if no listener is set, nothing is called.
        myDismissListener?.onDismissInfoFragment()
        super.onDestroy()
    }

    /**
     * Returns the same theme that onCreate passes to setStyle.
     */
    override fun getTheme(): Int {
        return android.R.style.Theme_Translucent_NoTitleBar_Fullscreen
    }
}
