/*
 * Subscribe tap callback that receives the tapped view and a row position.
 */
package at.fenvaria.eventbert.util.calendar

import android.view.View

interface OnSubscribeClickListener {
    fun onItemClick(view: View?, pos: Int)
}
