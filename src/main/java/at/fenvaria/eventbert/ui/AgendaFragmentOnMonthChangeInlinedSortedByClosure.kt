/*
 * Orders agenda items by their header start time, ascending. Any element that is not an AgendaItem
 * fails the cast when compared.
 */
package at.fenvaria.eventbert.ui

import at.fenvaria.eventbert.data.agendaitem.AgendaItem

import java.util.Comparator

import kotlin.comparisons.compareValues

class AgendaFragmentOnMonthChangeInlinedSortedByClosure<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int =
            compareValues((o1 as AgendaItem).agendaItemHeader.startTime, (o2 as AgendaItem).agendaItemHeader.startTime)
}
