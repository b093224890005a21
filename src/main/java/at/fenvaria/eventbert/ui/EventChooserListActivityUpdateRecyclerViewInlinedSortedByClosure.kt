/*
 * Orders event codes by ascending seqnbr; a non-EventCode element throws ClassCastException.
 */
package at.fenvaria.eventbert.ui

import at.fenvaria.eventbert.data.EventCode

class EventChooserListActivityUpdateRecyclerViewInlinedSortedByClosure<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as EventCode).seqnbr, (b as EventCode).seqnbr)
}
