package at.fenvaria.eventbert.util.blog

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

import java.text.SimpleDateFormat
import java.util.Calendar

import jp.wasabeef.glide.transformations.RoundedCornersTransformation

import org.joda.time.format.ISODateTimeFormat

/**
 * This adapter supports a straight list of content objects, each
 * displayed as a blog list cell.
 */
class BlogListViewAdapter(var contentList: ArrayList<ContentObject>, val context: Context)
    : RecyclerView.Adapter<BlogListViewAdapter.BlogListViewHolder>() {

    var clickListener: BlogListItemClickListener? = null
    var inflater: LayoutInflater?
    val sdf = SimpleDateFormat(DATE_FORMAT)

    companion object {
        const val DATE_FORMAT = "dd.MMMM.yyyy"
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BlogListViewHolder {
        //view creation time! The inflater generates a view for the item to display in the list.
        return BlogListViewHolder(inflater!!.inflate(R.layout.blog_list_cell, parent, false));
    }

    override fun getItemCount(): Int {
        return contentList.size
    }

    fun getItem(pos: Int): ContentObject {
        return contentList[pos]
    }

    /**
     * This takes the viewholder (which was created in onCreateViewHolder) to hold the data to display.
     * Overriden here to bring the data to the holder
     */
    override fun onBindViewHolder(holder: BlogListViewHolder, position: Int) {
        val myContent = contentList[holder.adapterPosition]
        holder.textViewTitle.text = myContent.title
        // INVISIBLE keeps the date's space, so cells with and without a date have the same height.
        if (myContent.publishDate == null) {
            //no publish date: hide the date field
            holder.blogSubtitle.visibility = View.INVISIBLE
        } else {
            // Set explicitly because a reused holder may have been hidden for an earlier item.
            holder.blogSubtitle.visibility = View.VISIBLE
            //we set the date
            val formatter = ISODateTimeFormat.dateTimeNoMillis()
            val cal = Calendar.getInstance()
            // Same ISO format without milliseconds as in BlogListListAdapter; a malformed date
            // throws IllegalArgumentException here.
            cal.time = formatter.parseDateTime(myContent.publishDate).toDate()
            holder.blogSubtitle.text = sdf.format(cal.time)
        }
        val options: RequestOptions = RequestOptions()
            .transform(MultiTransformation(CenterCrop(),
                RoundedCornersTransformation(10, 0, RoundedCornersTransformation.CornerType.TOP)))

        //set the image; if none is provided, we use a placeholder.
        if (!myContent.headerImg.isNullOrEmpty()) {
            Glide.with(context)
                .load(myContent.headerImg)
                .apply(options)
                .into(holder.blogImage)
            holder.blogImage.tag = myContent.headerImg
        } else {
            Glide.with(context)
                .load(R.drawable.contentitem_placeholder)
                .apply(options)
                .into(holder.blogImage)
            // Unlike BlogListListAdapter, the placeholder tag is this literal text, not the
            // resource id; code comparing tags has to match it.
            holder.blogImage.tag = "R.drawable.contentitem_placeholder"
        }
    }

    init {
        inflater = LayoutInflater.from(context)
    }

    /***
     * allows clicks events to be caught
     * @param listener itemClickListener
     */
    fun setItemClickListener(listener: BlogListItemClickListener) {
        this.clickListener = listener
    }

    //overriding ItemDecoration to set spacing when drawing the RecylcerView.
    //Hackish way to avoid the first item to cling to the top vertically
    class BlogListItemDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // Offsets are in pixels: only the first item gets 40 on top, and every item gets 40
            // below, so the gap between cells is 40, not 80.
            if (parent.getChildLayoutPosition(view) == 0) outRect.top = 40
            outRect.bottom = 40
        }
    }

    interface BlogListItemClickListener {
        fun onItemClick(view: View, pos: Int)
    }

    /**
     * Pendant to BlogListListAdapter.getItemPositionByContentId: a method to get the position of a
     * contentObject in the backing list with the same (supplied) ID.
     * @param contentId The id of the contentObject to look for.
     * @return -1 if not found and the position in the backing list if found
     */
    fun getItemPositionByContentId(contentId: Long) : Int {
        // Stops at the first match; gives -1 for an empty list or an unknown id.
        var position = -1
        for (i in 0 until contentList.size) {
            if (contentList.get(i).id == contentId) {
                position = i
                break
            }
        }
        return position
    }

    /**
     * Creates the ViewHolder class, which holds the information necessary to display
     * a blog list cell.
     * The inner class is needed to use the click listener of the outer class (the adapter) as a callback
     */
    inner class BlogListViewHolder(val view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        val textViewTitle: TextView = view.findViewById(R.id.blog_list_cell_title)
        val blogImage: ImageView = view.findViewById(R.id.blog_cell_image)
        val blogSubtitle: TextView = view.findViewById(R.id.blog_post_date)

        init {
            view.setOnClickListener(this)
        }

        override fun onClick(p0: View?) {
            // Clicks are ignored until setItemClickListener is called. adapterPosition can be
            // RecyclerView.NO_POSITION (-1) while the item is being removed.
            if (clickListener != null) clickListener?.onItemClick(view, adapterPosition)
        }
    }

    /**
     * Ids follow positions, so inserting or removing an item shifts the ids of every item after
     * it.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Each position is its own view type, so a holder is only reused for the same position;
     * onCreateViewHolder ignores viewType.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

}
