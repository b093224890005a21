package at.fenvaria.eventbert

import androidx.fragment.app.Fragment

/**
 * Interface for adding Fragment views to another navhost
 */
interface NavControllerInterface {
    /**
     * Implementers place the fragment in their own nav host.
     */
    fun addChildFragment(fragment: Fragment)
}
