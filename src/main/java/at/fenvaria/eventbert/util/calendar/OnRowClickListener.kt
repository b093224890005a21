/*
 * Row tap callback that receives the tapped view and its adapter position.
 */
package at.fenvaria.eventbert.util.calendar

import android.view.View

interface OnRowClickListener {
    fun onItemClick(view: View?, pos: Int)
}
