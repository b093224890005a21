/*
 * Feeds a RecyclerView with one agenda cell per ContentObject, showing its title and header image.
 * onCreateViewHolder inflates the cell layout, and onBindViewHolder fills it from contentList by
 * position. The holder forwards clicks to the listener set through setItemClickListener. The
 * nested decoration spaces the cells of a two-column grid from their layout position alone.
 */
package at.fenvaria.eventbert.util.content

import android.content.Context
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.data.ContentObject
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import jp.wasabeef.glide.transformations.RoundedCornersTransformation

class ContentAgendaListAdapter(var contentList: ArrayList<ContentObject>, val context: Context) : RecyclerView.Adapter<ContentAgendaListAdapter.ContentAgendaListViewHolder>(){
    var clickListener: AgendaListItemClickListener? = null
    /**
     * Kept non-null for onCreateViewHolder, which dereferences it with !!.
     */
    var inflater : LayoutInflater? = LayoutInflater.from(context)

    inner class ContentAgendaListViewHolder(val view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        val cellTitle: TextView = view.findViewById(R.id.contentAgendaListCellTitle)
        val cellImage: ImageView = view.findViewById(R.id.contentAgendaListCellImage)
        init {
            view.setOnClickListener(this)
        }
        override fun onClick(v: View?) {
            if (clickListener != null)
                // Passes adapterPosition, which is RecyclerView.NO_POSITION when the holder is no
                // longer tied to an item.
                clickListener?.onItemClick(view, adapterPosition)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContentAgendaListAdapter.ContentAgendaListViewHolder {
        var view : View = inflater!!.inflate(R.layout.content_agenda_list_cell, parent, false)
        return ContentAgendaListViewHolder(view)
    }

    override fun getItemCount(): Int {
        return contentList.size
    }

    fun getItem(pos: Int) : ContentObject{
        return contentList[pos]
    }

    override fun onBindViewHolder(holder: ContentAgendaListViewHolder, position: Int) {
        // position indexes contentList directly, so the list and the adapter's notifications must
        // stay in step.
        holder.cellTitle.text = contentList[position].title

        // Center-crops the image, then rounds only the top corners with radius 10 and no margin.
        val options = RequestOptions()
            .transform(
                MultiTransformation(
                    CenterCrop(),
                    RoundedCornersTransformation(10,0, RoundedCornersTransformation.CornerType.TOP)
                )
            )
        Glide.with(context)
            .load(contentList[position].headerImg)
            .placeholder(R.drawable.agendaitem_placeholder)
            .apply(options)
            .into(holder.cellImage)
        // Clips the image to the view's outline.
        holder.cellImage.clipToOutline = true
    }

    interface AgendaListItemClickListener{
        fun onItemClick(view: View, pos: Int)
    }

    fun setItemClickListener(listener: AgendaListItemClickListener){
        clickListener = listener
    }

    // two-column grid spacing: even positions get the outer space on the right, first row gets a top offset
    class ContentAgendaListItemDecoration(var space: Int) : RecyclerView.ItemDecoration(){
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            // Positions 0 and 1 form the first row. With space = 20, position 4 gets left 4, right
            // 20, bottom 20 and no top offset, while position 5 gets right 4 and bottom 20.
            if (parent.getChildLayoutPosition(view) == 0 || parent.getChildLayoutPosition(view) == 1){
                outRect.top = 4
            }
            if (parent.getChildLayoutPosition(view) % 2 == 0){
                outRect.right = space
                outRect.left = 4
            } else {
                outRect.right = 4
            }
            outRect.bottom = space
        }
    }
}
