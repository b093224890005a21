/*
 * Shows EventCode entries as clickable cells with a title and an optional Glide-loaded logo, and
 * marks one entry as chosen. A click passes the row position from the view holder to the
 * registered EventCodeListClickListener. The caller sets selectedPosition and refreshes the rows,
 * because the adapter only reads that field while binding. A nested item decoration adds fixed
 * spacing around the cells.
 */
package at.fenvaria.eventbert.util

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.data.EventCode

import com.bumptech.glide.Glide

class EventChooserListAdapter(
    var eventCodeList: ArrayList<EventCode>,
    var context: Context): RecyclerView.Adapter<EventChooserListAdapter.EventChooserListViewHolder>(){
    var inflater: LayoutInflater? = LayoutInflater.from(context)


    var clickListener: EventCodeListClickListener? = null
    /**
     * NO_POSITION means nothing is chosen; any other value must be a valid index into
     * eventCodeList, because getSelectedItem indexes with it directly.
     */
    var  selectedPosition= RecyclerView.NO_POSITION

    inner class EventChooserListViewHolder(val view: View) : RecyclerView.ViewHolder(view), View.OnClickListener{
        val textView: TextView = view.findViewById(R.id.eventCodeCellText)
        val imageView: ImageView= view.findViewById(R.id.eventCodeCellImage)
        override fun onClick(v: View?) {
            // Reports the holder's current adapter position, which RecyclerView gives as
            // NO_POSITION while the item is being removed or a data change awaits layout.
            if (clickListener!=null) clickListener?.onItemClick(view, adapterPosition)
        }

        init {
            view.setOnClickListener(this)
        }

    }

    override fun getItemCount(): Int = eventCodeList.size


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EventChooserListAdapter.EventChooserListViewHolder {
        val view: View = inflater!!.inflate(R.layout.event_code_recycler_view_cell, parent, false)
        return EventChooserListViewHolder(view)
    }

    override fun onBindViewHolder(holder: EventChooserListAdapter.EventChooserListViewHolder, position: Int) {
        val item = eventCodeList[holder.adapterPosition]
        holder.textView.text = item.title

        if (!item.logoImg.isNullOrEmpty()) {
            Glide.with(context).load(item.logoImg).into(holder.imageView)
        }

        // Three looks: the selected row gets the selected background, white text and full opacity;
        // with no selection every row gets the plain background; otherwise the other rows get the
        // deselected background at 0.65 alpha. Example: selectedPosition 2 highlights row 2 and
        // dims rows 0, 1 and 3.
        if (position == selectedPosition)
        {
            holder.view.background = context.getDrawable(R.drawable.layout_bg_rounded_corners_event_code_selected)
            holder.view.findViewById<TextView>(R.id.eventCodeCellText).setTextColor(Color.parseColor("#ffffff"))
            holder.view.alpha = 1.0F
        } else if (selectedPosition == RecyclerView.NO_POSITION) {
            holder.view.background = context.getDrawable(R.drawable.layout_bg_rounded_corners_event_code)
            holder.view.findViewById<TextView>(R.id.eventCodeCellText).setTextColor(Color.parseColor("#d9000000"))
            holder.view.alpha = 1.0F
        } else {
            holder.view.background = context.getDrawable(R.drawable.layout_bg_rounded_corners_event_code_deselected)
            holder.view.findViewById<TextView>(R.id.eventCodeCellText).setTextColor(Color.parseColor("#d9000000"))
            holder.view.alpha = 0.65F
        }
    }

    fun getSelectedItem(): EventCode? {
        return if (selectedPosition != RecyclerView.NO_POSITION) {
            eventCodeList[selectedPosition]
        } else {
            null
        }
    }

    /**
     * Using the position as view type gives every row its own type, so RecyclerView reuses a
     * holder only for the same position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    fun setItemClickListener(listener: EventCodeListClickListener){
        this.clickListener = listener
    }

    interface EventCodeListClickListener{
        fun onItemClick(view: View, pos: Int)
    }

    /**
     * Offsets are raw pixels: positions 0 and 1 get 10 on top, even positions 0, 2, 4 get 10 on
     * the right, and every cell gets 10 at the bottom.
     */
    class EventChooserListItemDecoration : RecyclerView.ItemDecoration()
    {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            if(parent.getChildLayoutPosition(view) == 0 || parent.getChildLayoutPosition(view) == 1)
            {
                outRect.top = 10
            }

            if(parent.getChildLayoutPosition(view) % 2 == 0)
            {
                outRect.right = 10
            }
            outRect.bottom = 10

        }
    }
}
