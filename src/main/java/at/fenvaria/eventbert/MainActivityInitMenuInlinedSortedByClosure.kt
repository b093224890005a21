/*
 * Orders MenuItem elements ascending by menuItemHeader.seqnbr; an element without a header throws.
 */
package at.fenvaria.eventbert

import at.fenvaria.eventbert.data.menuitem.MenuItem

class MainActivityInitMenuInlinedSortedByClosure<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues((o1 as MenuItem).menuItemHeader!!.seqnbr, (o2 as MenuItem).menuItemHeader!!.seqnbr)
    }
}
