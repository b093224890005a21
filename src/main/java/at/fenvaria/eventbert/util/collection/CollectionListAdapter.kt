/*
 * Feeds a RecyclerView with one cell per Collection, showing its header title, header image and a
 * reading progress bar. onCreateViewHolder inflates the cell, and the holder registers itself as
 * the cell's click handler. onBindViewHolder fills the cell from collectionList by position.
 * Clicks go to whatever listener was set through setItemClickListener. The nested decoration
 * computes offsets for a two-column grid from layout positions alone and does not read the
 * adapter's data.
 */
package at.fenvaria.eventbert.util.collection

import android.content.Context
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.data.Collection
import at.fenvaria.eventbert.util.MyCookieHandler
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import jp.wasabeef.glide.transformations.RoundedCornersTransformation

/**
 * collectionList is read directly by position, so any change to it must be followed by the
 * matching notify call before the next layout pass.
 */
class CollectionListAdapter(var collectionList: ArrayList<Collection>, val context: Context) : RecyclerView.Adapter<CollectionListAdapter.CollectionListRedesignedViewHolder>(){

    var clickListener: CollectionListItemClickListener? = null
    /**
     * Must stay non-null, because onCreateViewHolder dereferences it with !!.
     */
    var inflater : LayoutInflater? = LayoutInflater.from(context)

    inner class CollectionListRedesignedViewHolder(val view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        val cellImage: ImageView = view.findViewById(R.id.collectionListCellImage)
        val cellTitle: TextView = view.findViewById(R.id.collectionListCellTitle)
        val progressBar: ProgressBar = view.findViewById(R.id.collection_progress_bar)
        init {
            view.setOnClickListener(this)
        }
        override fun onClick(v: View?) {
            // adapterPosition is RecyclerView.NO_POSITION when the holder has no current position,
            // so the listener can receive -1 then. With no listener set, the click is ignored.
            clickListener?.onItemClick(view, adapterPosition)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CollectionListAdapter.CollectionListRedesignedViewHolder {
        val view : View = inflater!!.inflate(R.layout.collection_list_redesigned_cell, parent, false)
        return CollectionListRedesignedViewHolder(view)
    }

    override fun getItemCount(): Int {
        return collectionList.size
    }

    fun getItem(pos: Int) : Collection{
        return collectionList[pos]
    }

    override fun onBindViewHolder(holder: CollectionListRedesignedViewHolder, position: Int) {
        // Every item must have a non-null collectionHeader, or binding throws.
        holder.cellTitle.text = collectionList[position].collectionHeader!!.title
        holder.progressBar!!.max = collectionList[position].collectionHeader!!.numPages
        // The page that MyCookieHandler returns for this header's id and contentCollectionUrl
        // becomes the progress against numPages. For example, page 3 of 12 fills a quarter of the
        // bar.
        var currentPageOfCollectionFromCookie = MyCookieHandler.getCurrentPageOfCollectionFromCookie(collectionList[position].collectionHeader!!.id, collectionList[position].collectionHeader!!.contentCollectionUrl, context)
        holder.progressBar.setProgress(currentPageOfCollectionFromCookie)

        // Crops the image to fill the view first, then rounds only the two top corners with radius
        // 10 and no margin.
        val options = RequestOptions()
            .transform(
                MultiTransformation(
                    CenterCrop(),
                    RoundedCornersTransformation(10,0, RoundedCornersTransformation.CornerType.TOP)
                )
            )
        Glide.with(context)
            .load(collectionList[position].collectionHeader!!.headerImg)
            .placeholder(R.drawable.contentcollectionitem_placeholder)
            .apply(options)
            .into(holder.cellImage)
        // Clips drawing to the view's outline so the image follows the cell's shape.
        holder.cellImage.clipToOutline = true

    }

    interface CollectionListItemClickListener{
        fun onItemClick(view: View, pos: Int)
    }

    fun setItemClickListener(listener: CollectionListItemClickListener){
        clickListener = listener
    }

    // two-column grid spacing: even positions get the outer space on the right, first row gets a top offset
    class CollectionListItemDecoration(var space: Int) : RecyclerView.ItemDecoration(){
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            // Example with space = 16: position 0 gets top 4, left 4, right 16 and bottom 16.
            // Position 1 gets top 4, right 4 and bottom 16. Position 3 gets only right 4 and
            // bottom 16. All offsets are in pixels.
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
