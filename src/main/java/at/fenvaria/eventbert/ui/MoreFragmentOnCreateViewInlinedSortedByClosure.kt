/*
 * Sorts menu items by header seqnbr, ascending; compareValues ranks null before any value.
 */
package at.fenvaria.eventbert.ui

import at.fenvaria.eventbert.data.menuitem.MenuItem

class MoreFragmentOnCreateViewInlinedSortedByClosure<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as MenuItem).menuItemHeader.seqnbr, (b as MenuItem).menuItemHeader.seqnbr)
}
