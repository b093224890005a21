/*
 * Turns a list of menu items into list rows that each show a title and a drawable icon. getView
 * either inflates a new row or reuses the recycled one, wraps it in a MenuListViewHolder and has
 * that fill in the title and icon, while the other overrides read straight from menuItemList.
 */
package at.fenvaria.eventbert.util

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.data.menuitem.MenuItem

class MenuListViewAdapter(context: Context, resource: Int, val menuItemList: ArrayList<MenuItem>) :
    ArrayAdapter<MenuItem>(context, resource, menuItemList) {


    override fun getView(pos: Int, convertView: View?, parent: ViewGroup): View {

        val item = menuItemList[pos]
        val container: View


        if (convertView == null) {
            // Check if an existing view is being reused, otherwise inflate the view
            val newView = LayoutInflater.from(context)
                .inflate(R.layout.more_fragment_list_cell, parent, false)
            val listViewHolder = MenuListViewHolder(newView)
            // Hyphens in the icon name become underscores before the drawable lookup, so
            // "info-circle" is looked up as info_circle. getIdentifier gives 0 when no such
            // drawable exists, and that 0 is passed on. A title equal to "Feedbackr", ignoring
            // case, makes takeIf yield null, so the elvis picks R.drawable.feedbackr.
            listViewHolder.setMenuItem(
                item,
                context.resources.getIdentifier(item.menuItemHeader.icon?.replace("-", "_"), "drawable", context.packageName)
                        .takeIf { item.menuItemHeader.title.toLowerCase() != "Feedbackr".toLowerCase() } ?:  R.drawable.feedbackr)
            container = listViewHolder.container
        } else {
            // The holder is not kept on the view, so a recycled row gets a fresh holder and its
            // child views are looked up again.
            val listViewHolder = MenuListViewHolder(convertView)
            listViewHolder.setMenuItem(
                item,
                context.resources.getIdentifier(item.menuItemHeader.icon?.replace("-", "_"), "drawable", context.packageName)
                    .takeIf { item.menuItemHeader.title.toLowerCase() != "Feedbackr".toLowerCase() } ?:  R.drawable.feedbackr)
            container = listViewHolder.container
        }
        return container
    }

    override fun getItem(position: Int): MenuItem {
        return menuItemList[position]
    }


    override fun getCount(): Int {
        return menuItemList.size
    }

    /**
     * Ids equal positions, so they shift when items are inserted or removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Returns the position of the specified menu item
     *
     * @param menuItemId
     * @return position of the menu item, or -1 if it is not in the list
     */
    fun getItemPositionByMenuItemId(menuItemId: Long): Int {
        // Linear scan; with duplicate ids the lowest index wins.
        for (i in menuItemList.indices) {
            if (menuItemList[i].menuItemHeader.id == menuItemId) {
                return i
            }
        }
        return -1
    }

}
