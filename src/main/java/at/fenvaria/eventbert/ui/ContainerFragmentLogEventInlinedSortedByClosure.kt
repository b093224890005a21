/*
 * Orders items by menuItemHeader.seqnbr, ascending; every item is cast to MenuItem, so other types
 * throw ClassCastException.
 */
package at.fenvaria.eventbert.ui

import at.fenvaria.eventbert.data.menuitem.MenuItem

class ContainerFragmentLogEventInlinedSortedByClosure<T> : Comparator<T> {
    override fun compare(item0: T, item1: T): Int {
        return compareValues(
            (item0 as MenuItem).menuItemHeader.seqnbr,
            (item1 as MenuItem).menuItemHeader.seqnbr
        )
    }
}
