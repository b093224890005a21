/*
 * Simulates a tap on one list row, building that row's view from the adapter and firing the list's
 * item click listener.
 */
package at.fenvaria.eventbert.ui

import android.widget.ListView

internal class MoreFragmentNavigateToMenuItemIdFromArgumentsClosure(val listView: ListView, val position: Int) : Runnable {
    override fun run() {
        val view = listView.adapter.getView(position, null, listView)
        listView.performItemClick(view, position, listView.getItemIdAtPosition(position))
    }
}
