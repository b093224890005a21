/*
 * Holds the title and icon views of one menu row, looked up once when the holder is built, and
 * fills them from a menu item plus a drawable id chosen by the caller.
 */
package at.fenvaria.eventbert.util

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.data.menuitem.MenuItem

class MenuListViewHolder(val container: View) {

    val textViewTitle = container.findViewById<TextView>(R.id.menu_list_cell_title)
    val imageViewIcon = container.findViewById<ImageView>(R.id.menu_list_icon)

    fun setMenuItem(menuItem: MenuItem, iconId: Int) {
        textViewTitle.text = menuItem.menuItemHeader.title
        imageViewIcon.setImageResource(iconId)
    }
}
