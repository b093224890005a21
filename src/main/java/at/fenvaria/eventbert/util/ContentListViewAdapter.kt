/*
 * Supplies list rows that show each ContentObject's title. getView takes the item at the given
 * position from the same list that ArrayAdapter was given, binds it through a new
 * ContentListViewHolder and returns that holder's view.
 */
package at.fenvaria.eventbert.util

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.data.ContentObject

class ContentListViewAdapter(context: Context, resource: Int, list: ArrayList<ContentObject>) :
    ArrayAdapter<ContentObject>(context, resource, list) {

    val contentList: ArrayList<ContentObject> = list

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val contentObject = contentList[position]

        // A recycled row is filled again as it is, and the cell layout is inflated only when no
        // row is offered.
        if (convertView == null) {
            val newView = LayoutInflater.from(context).inflate(R.layout.content_list_cell, parent, false)
            val holder = ContentListViewHolder(newView)
            holder.setContentObject(contentObject)

            return holder.container
        }

        val holder = ContentListViewHolder(convertView)
        holder.setContentObject(contentObject)

        return holder.container
    }
}
