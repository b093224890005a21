/*
 * Supplies onboarding pages to a pager from a replaceable fragment list. For each position it
 * prefers a fragment that is already instantiated there over the list entry, and the page count
 * follows the list size.
 */
package at.fenvaria.eventbert.onboarding.ui.main

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import java.util.ArrayList

class OnBoardingViewPagerAdapter(private val context: Context, fm: FragmentManager) :
    SmartFragmentStatePagerAdapter(fm) {

    var fragments: ArrayList<Fragment> = ArrayList()

    override fun getItem(position: Int): Fragment {
        return if (getRegisteredFragment(position) != null) getRegisteredFragment(position)!! else fragments[position]
    }

    override fun getCount(): Int {
        return fragments.size
    }

    fun addFragments(fragments: ArrayList<Fragment>) {
        // The caller's list is stored by reference, so later changes to it change the pages and
        // count the pager sees.
        this.fragments = fragments
    }
}
