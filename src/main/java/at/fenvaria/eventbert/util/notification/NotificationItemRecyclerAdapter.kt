package at.fenvaria.eventbert.util.notification

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Rect
import android.net.Uri
import android.text.Layout
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView

import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.Notification
import at.fenvaria.eventbert.util.DeepLinkParser

import com.bumptech.glide.Glide

import java.text.SimpleDateFormat
import java.util.Date

/**
 * Adapter for a flat list that mixes section headers and notifications. Each item's view type is a
 * RowType ordinal.
 */
class NotificationItemRecyclerAdapter(
    list: ArrayList<NotificationListViewItem>,
    val context: Context,
    val inboxFragment: DialogFragment,
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val TAG = javaClass.simpleName

    var list = ArrayList<NotificationListViewItem>()
    val inflater: LayoutInflater = LayoutInflater.from(context)
    var clickListener: NotificationItemClickListener? = null

    init {
        this.list = list
    }

    /**
     * Clearing first also empties the list object that was passed in earlier. Callers must notify
     * the adapter themselves after swapping.
     */
    fun setNewObjectList(newList: ArrayList<NotificationListViewItem>) {
        list.clear()
        this.list = newList
    }

    fun setItemClickListener(listener: NotificationItemClickListener) {
        this.clickListener = listener
    }

    /**
     * Items must return a RowType ordinal, because onCreateViewHolder and onBindViewHolder compare
     * against those ordinals.
     */
    override fun getItemViewType(position: Int): Int {
        return list[position].getViewType()
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any view type other than LIST_ITEM is inflated as a header row.
        if (viewType == NotificationItemRecyclerAdapter.RowType.LIST_ITEM.ordinal) {
            val itemView: View =
                inflater.inflate(R.layout.notification_item_cell, parent, false)
            val viewHolder = NotificationItemViewHolder(itemView)
            // Holders are never recycled, so the expanded flag and listeners set during binding
            // stay with one row.
            viewHolder.setIsRecyclable(false)
            return viewHolder
        } else {
            val itemView: View = inflater.inflate(R.layout.notification_item_header, parent, false)
            val viewHolder = NotificationHeaderViewHolder(itemView)
            viewHolder.setIsRecyclable(false)
            return viewHolder
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Reads by the holder's adapter position rather than the position argument.
        val item = list[holder.adapterPosition]

        if (holder.itemViewType == RowType.LIST_ITEM.ordinal) {
            // LIST_ITEM rows must be Notification instances, and their date must be non-null, or
            // binding throws.
            val notificationItem = item as Notification
            (holder as NotificationItemViewHolder).title.text = notificationItem.title
            holder.message.text = notificationItem.description
            val date = notificationItem.date
            val notificationTime = getNotificationTime(date!!)
            holder.timeTextView.text = notificationTime
            // The icon is hidden for every notification.
            holder.icon.visibility = View.GONE


            if (notificationItem.image.isNullOrEmpty()) {
                // The image view is nullable, so a layout without it still binds.
                holder.image?.visibility = View.GONE
            } else {
                holder.image?.visibility = View.VISIBLE
                Glide.with(context)
                    .load(notificationItem.image)
                    .centerCrop()
                    .into(holder.image!!)
            }

            if (notificationItem.buttonLink.isNullOrEmpty()) {
                holder.button.visibility = View.GONE
            } else {
                holder.button.visibility = View.VISIBLE
                // Routing needs both a current host URL and a link host. Paths containing none of
                // the three segments do nothing on click.
                holder.button.setOnClickListener {
                    val linkUri = Uri.parse(notificationItem.buttonLink)
                    val linkHost = linkUri.host
                    val currentHostUrl = SyncManager.getCurrentHostUrl(context)

                    Log.d(TAG,"onItemClick")
                    Log.d(TAG,"currentHost     : $currentHostUrl")
                    Log.d(TAG,"linkHost         : ${linkUri.toString()}")
                    if (currentHostUrl != null && linkHost != null) {
                        if (linkUri.path.toString().contains("/content/")) {
                            val contentId = DeepLinkParser.parseContentAppLink(linkUri.path.toString())
                            // -1 from the parser means no id could be read, so nothing opens and
                            // the inbox stays.
                            if (contentId != -1L) {
                                val menuItemID =
                                    DeepLinkParser.getMenuItemIdByContentId(contentId, context)
                                (inboxFragment.activity as MainActivity).navigateToAppLinkTarget(
                                    menuItemID,
                                    true
                                )
                                inboxFragment.dismiss()
                            }
                        } else if (linkUri.path.toString().contains("/quiz/")) {
                            val quizId = DeepLinkParser.parseQuizAppLink(linkUri.path.toString())
                            if (quizId != -1L) {
                                val menuItemID = DeepLinkParser.getMenuItemIdByQuizId(quizId)
                                (inboxFragment.activity as MainActivity).navigateToAppLinkTarget(
                                    menuItemID,
                                    true
                                )
                                inboxFragment.dismiss()
                            }
                        } else if (linkUri.path.toString().contains("/market_place/")) {
                            // Failures opening the external URL are printed and swallowed, so the
                            // click simply has no effect.
                            try {
                                (inboxFragment.requireActivity() as MainActivity).openExternalUrl(
                                    linkUri.toString()
                                )
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            }

            if (notificationItem.isRead) {
                holder.isReadBadge.visibility = View.GONE
            } else {
                holder.isReadBadge.visibility = View.VISIBLE
            }

            // Posted so that it runs after layout; until then the TextView has no Layout and
            // truncation cannot be measured.
            holder.message.post {
                if (isTextTruncated(holder.message.text.toString(), holder.message)) {
                    // Both the text area and the arrow toggle the same expanded state.
                    holder.textLayout.setOnClickListener {
                        if (!holder.expanded) {
                            holder.expanded = true
                            rotateImageView(holder.expandButton, holder.expanded)
                            setTextViewParams(holder.message, holder.expanded)
                        } else {
                            holder.expanded = false
                            rotateImageView(holder.expandButton, holder.expanded)
                            setTextViewParams(holder.message, holder.expanded)
                        }
                    }
                    holder.expandButton.setOnClickListener {
                        if (!holder.expanded) {
                            holder.expanded = true
                            rotateImageView(holder.expandButton, holder.expanded)
                            setTextViewParams(holder.message, holder.expanded)
                        } else {
                            holder.expanded = false
                            rotateImageView(holder.expandButton, holder.expanded)
                            setTextViewParams(holder.message, holder.expanded)
                        }
                    }
                } else {
                    // INVISIBLE rather than GONE keeps the arrow's space, so the text width stays
                    // the same.
                    holder.expandButton.visibility = View.INVISIBLE
                }
            }
        } else {
            val headerItem = item as NotificationSectionHeader
            (holder as NotificationHeaderViewHolder).headerText.text = headerItem.title
        }
    }

    /**
     * Resource names cannot contain hyphens, so "a-b" looks up "a_b". getIdentifier returns 0 when
     * no drawable matches.
     */
    private fun getIconIdByName(iconName: String): Int {
        val drawableName = iconName.replace("-", "_")
        return context.resources.getIdentifier(drawableName, "drawable", context.packageName)
    }

    /**
     * Under 1 minute shows "now", 1 to 9 minutes shows the count, and anything older shows only
     * HH:mm. For example, 330000 ms gives 5 minutes. A date in the future gives a negative count
     * and shows "now".
     */
    private fun getNotificationTime(date: Date): String {
        val now = Date().time
        val millisBetween = now - date.time
        val minutes = millisBetween / 1000 / 60

        return if (minutes < 1) {
            context.getString(R.string.notification_received_now)
        } else {
            if (minutes in 1..9) {
                val minuteString = context.getString(R.string.notification_received_minutes)
                java.lang.String.format(minuteString, *arrayOf<Any>(minutes))
            } else {
                SimpleDateFormat("HH:mm").format(date)
            }
        }
    }

    /**
     * The whole cell is clickable and reports its adapter position to clickListener.
     */
    inner class NotificationItemViewHolder(val view: View) : RecyclerView.ViewHolder(view),
        View.OnClickListener {
        val title: TextView = view.findViewById(R.id.notification_cell_title)
        val message: TextView = view.findViewById(R.id.notification_cell_description)
        val icon: ImageView = view.findViewById(R.id.notification_cell_icon)
        val expandButton: ImageView = view.findViewById(R.id.notification_cell_expand_icon)
        val timeTextView: TextView = view.findViewById(R.id.notification_cell_time)
        val button: TextView = view.findViewById(R.id.notification_button)
        val isReadBadge: ImageView = view.findViewById(R.id.notification_cell_badge)
        val image: ImageView? = view.findViewById(R.id.notification_image)
        var expanded = false
        val textLayout: ConstraintLayout = view.findViewById(R.id.notification_cell_text_layout)

        init {
            view.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            if (clickListener != null) clickListener?.onItemClick(view, adapterPosition)
        }

    }


    inner class NotificationHeaderViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val headerText: TextView = view.findViewById(R.id.notification_item_header_title)

    }

    class NotificationItemDecoration() : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            // Applied below every row, headers included.
            outRect.bottom = 20 // height of the space in pixel
        }
    }

    interface NotificationItemClickListener {
        fun onItemClick(view: View, pos: Int)
    }

    enum class RowType {
        LIST_ITEM,
        HEADER_ITEM
    }

    /**
     * Only the last line's ellipsis is checked, and it must cover more than one character. With no
     * Layout yet the result is false.
     */
    private fun isTextTruncated(text: String?, textView: TextView?): Boolean {
        if (textView == null || text == null) {
            return false
        }
        val layout: Layout? = textView.layout

        if (layout != null) {
            val lineCount = layout.lineCount
            if (lineCount > 0) {
                val ellipsisCount = layout.getEllipsisCount(lineCount - 1)
                if (ellipsisCount > 1) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Expanded turns the arrow 90 degrees about its centre. fillAfter keeps the final angle once
     * the animation ends.
     */
    private fun rotateImageView(imageView: ImageView, isExpanded: Boolean) {
        val animation: RotateAnimation
        if (isExpanded) {
            animation = RotateAnimation(
                0f, 90f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
            )
        } else {
            animation = RotateAnimation(
                90f, 0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
            )
        }
        animation.duration = 500
        animation.fillAfter = true
        imageView.startAnimation(animation)
    }

    /**
     * Animates the "maxLines" property through setMaxLines: 25 lines when expanded, 2 when
     * collapsed.
     */
    private fun setTextViewParams(textView: TextView, isExpanded: Boolean) {
        if (isExpanded) {
            val animator =
                ObjectAnimator.ofInt(textView, "maxLines", 25)
            animator.duration = 250
            animator.start()
        } else {
            val animator =
                ObjectAnimator.ofInt(textView, "maxLines", 2)
            animator.duration = 250
            animator.start()
        }
    }
}
