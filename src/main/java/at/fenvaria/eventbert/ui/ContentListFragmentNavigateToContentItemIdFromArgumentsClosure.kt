/*
 * Simulates a tap on the list row at a given adapter position; nothing happens if that row has no
 * view holder yet.
 */
package at.fenvaria.eventbert.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

internal class ContentListFragmentNavigateToContentItemIdFromArgumentsClosure(private var listView: RecyclerView, private var position: Int) : Runnable {
        override fun run() {
            val targetItemView: View? = listView.findViewHolderForAdapterPosition(position)?.itemView
            targetItemView?.performClick()
        }
    }
