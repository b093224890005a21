package at.fenvaria.eventbert.util.blog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.data.ContentObject
import at.fenvaria.eventbert.data.blog.Blog

import com.bumptech.glide.Glide

import java.text.SimpleDateFormat
import java.util.Calendar

import org.joda.time.format.ISODateTimeFormat

/**
 * This creates a ListView that holds a visual representation of
 * a blog list item.
 */
class BlogListListAdapter(context: Context, resource: Int, list: ArrayList<Blog>)
    : ArrayAdapter<Blog?>(context, resource, list) {

    val blogList: ArrayList<Blog> = list

    val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        // get the blog object and build an adequate view.
        val blog = blogList[position]
        // A recycled convertView gets a fresh holder every time and every field is rebound, so
        // nothing from the previous blog carries over.
        return if (convertView == null) {
            val container = inflater.inflate(R.layout.blog_list_list_cell, parent, false)
            val holder = BlogListListViewHolder(container, context)
            holder.setBlogCell(blog)
            holder.container
        } else {
            val holder = BlogListListViewHolder(convertView, context)
            holder.setBlogCell(blog)
            holder.container
        }
    }

    /**
     * Pendant to BlogListViewAdapter.getItemPositionByContentId: a method to get the position of the blog
     * which contains a contentObject with the same (supplied) ID.
     * @param contentId The id of the contentObject to look for.
     * @return -1 if not found and the position in the backing list if found
     */
    fun getItemPositionByContentId(contentId : Long) : Int {
        //iterate the backing list
        for (i in 0 until blogList.size) {
            //get the content list for this blog object
            if (blogList[i].content != null) {
                // Returns the first blog holding that content id; blogs with null content are
                // skipped.
                for (j in 0 until blogList[i].content!!.size) {
                    if (blogList[i].content!![j].id == contentId)
                        return i
                }
            }
        }
        return -1
    }

    /**
     * ViewHolder: each instance of this class represents a cell in the listview.
     */
    inner class BlogListListViewHolder(val container: View, val context: Context) {
        /**
         * Day, full month name in the default locale and year, joined by dots, with no time part.
         */
        val DATE_FORMAT = "dd.MMMM.yyyy"
        val sdf = SimpleDateFormat(DATE_FORMAT)
        val textViewTitle: TextView
        val blogImage: ImageView
        val textViewLastEntry: TextView
        val textViewNumberOfEntries: TextView
        val lastEntryLabel: TextView

        fun setBlogCell(blog: Blog) {
            textViewTitle.text = blog.blogHeader.title
            if (blog.blogHeader.headerImg != null) {
                Glide.with(context)
                        .load(blog.blogHeader.headerImg)
                        .centerCrop()
                        .into(blogImage)
                // The tag records what was requested: the header image as a string, or the
                // placeholder's resource id as digits.
                blogImage.tag = blog.blogHeader.headerImg.toString()
            } else {
                Glide.with(context)
                        .load(R.drawable.blog_placeholder)
                        .centerCrop()
                        .into(blogImage)
                blogImage.tag = R.drawable.blog_placeholder.toString()
            }
            textViewLastEntry.text = getLastEntryDateString(blog)
            // Null and empty content look the same: the count shows "0" and the no-entries label
            // is shown.
            if (blog.content == null || blog.content!!.isEmpty()) {
                textViewNumberOfEntries.text = "0"
                lastEntryLabel.text = context.getString(R.string.blog_no_entries)
                lastEntryLabel.visibility = View.VISIBLE
            } else {
                textViewNumberOfEntries.text = blog.content?.size.toString()
                lastEntryLabel.visibility = View.GONE
            }
        }

        private fun getLastEntryDateString(blog: Blog): String {
            var ret = ""
            var lastEntry: ContentObject? = null
            if (blog.content != null && !blog.content!!.isEmpty()) {
                // Relies on ContentObject's natural ordering; the greatest element counts as the
                // last entry. sortedWith builds a new list, so the blog's own list keeps its
                // order.
                lastEntry = blog.content!!
                        .sortedWith(reverseOrder())
                        .first()
            }
            // If that entry has no publishDate the result is an empty string, even when other
            // entries carry dates.
            if (lastEntry?.publishDate != null) {
                val formatter = ISODateTimeFormat.dateTimeNoMillis()
                val cal = Calendar.getInstance()
                // The string must match yyyy-MM-dd'T'HH:mm:ssZZ with no milliseconds; anything
                // else throws IllegalArgumentException, which is not caught here.
                cal.time = formatter.parseDateTime(lastEntry.publishDate).toDate()
                ret = sdf.format(cal.time)
            }
            return ret
        }

        /**
         * Runs last, after sdf is created, so every view is looked up once per holder.
         */
        init {
            textViewTitle = container.findViewById(R.id.textViewBlogTitle)
            blogImage = container.findViewById(R.id.blog_list_image)
            textViewLastEntry = container.findViewById(R.id.textViewLastEntry)
            textViewNumberOfEntries = container.findViewById(R.id.textViewBlogPages)
            lastEntryLabel = container.findViewById(R.id.blog_list_last_entry_label)
        }
    }
}
