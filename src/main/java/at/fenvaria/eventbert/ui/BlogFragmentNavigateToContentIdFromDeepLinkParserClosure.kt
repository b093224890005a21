/*
 * Simulates a tap on the list row at a given adapter position. The list must already have bound
 * that row.
 */
package at.fenvaria.eventbert.ui

import android.view.View

import androidx.recyclerview.widget.RecyclerView

internal class BlogFragmentNavigateToContentIdFromDeepLinkParserClosure(private val listView: RecyclerView, private val position: Int) :
    Runnable {

    override fun run() {
        // This is null when the row is off screen or not yet laid out, and then nothing is
        // clicked.
        val child: View? =
                listView.findViewHolderForAdapterPosition(position)?.itemView
        child?.performClick()
    }
}
