/*
 * Fragment with no view or behaviour beyond the base class; newInstance simply constructs it
 * without arguments.
 */
package at.fenvaria.eventbert.ui.quiz

import android.os.Bundle

import androidx.fragment.app.Fragment

class LocationBasedInfoFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    companion object {
        fun newInstance(): LocationBasedInfoFragment {
            return LocationBasedInfoFragment()
        }
    }
}
