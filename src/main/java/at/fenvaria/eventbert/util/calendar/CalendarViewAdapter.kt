/*
 * Binds a list of calendar rows to a RecyclerView: one kind of row shows the calendar's title,
 * images and a subscribe toggle, and the other shows an event's date, time and an in-progress
 * marker. getItemViewType asks each item for its view type. onCreateViewHolder inflates the header
 * layout for the HEADER ordinal and the event layout for anything else. onBindViewHolder then
 * casts the item and holder to the matching types and fills them. Tapping the favourite icon flips
 * the calendar's subscription through PreferenceHelper and calls notifyDataSetChanged, so every
 * row is bound again and the icon tint follows the new state.
 */
package at.fenvaria.eventbert.util.calendar

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.util.PreferenceHelper

import com.bumptech.glide.Glide

import java.text.SimpleDateFormat
import java.util.Calendar

import org.joda.time.format.DateTimeFormatter
import org.joda.time.format.ISODateTimeFormat

class CalendarViewAdapter constructor(
    val list: ArrayList<BaseCalendarItem>,
    val calendarId: Long,
    val subscribeClickListener: OnSubscribeClickListener,
    val rowClickListener: OnRowClickListener,
    val context: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val TAG = javaClass.simpleName

    val sdfDay = SimpleDateFormat(DAY_FORMAT)
    val sdfMonth = SimpleDateFormat(MONTH_FORMAT)
    val sdfTime = SimpleDateFormat(TIME_FORMAT)
    /**
     * Parses ISO timestamps with date, time to the second and a zone offset, and no fraction; a
     * start or end string in another shape makes parseDateTime throw during bind.
     */
    val dtf: DateTimeFormatter = ISODateTimeFormat.dateTimeNoMillis()

    val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Both holder kinds are marked non-recyclable, so RecyclerView never puts them in its recycled
     * pool for reuse at other positions.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == BaseCalendarItem.CalendarRowType.HEADER.ordinal) {
            val header = inflater.inflate(R.layout.calendar_header_cell, parent, false)
            val viewHolder = CalendarHeaderViewHolder(header)
            viewHolder.setIsRecyclable(false)
            viewHolder
        } else {
            val eventView = inflater.inflate(R.layout.calendar_event_cell, parent, false)
            val viewHolder = CalendarEventViewHolder(eventView)
            viewHolder.setIsRecyclable(false)
            viewHolder
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The item is read at holder.adapterPosition, while the row click listener below captures
        // the position parameter.
        val item = list[holder.adapterPosition]
        when {
            // The casts assume the item at this position reports the same view type as its class;
            // a mismatch throws ClassCastException.
            holder.getItemViewType() == BaseCalendarItem.CalendarRowType.HEADER.ordinal -> {
                item as CalendarHeaderItem
                val calendarHeaderVH = holder as CalendarHeaderViewHolder
                calendarHeaderVH.headerTitle.text = item.title

                // Favorite Icon Functionality
                val isAlreadySubscribed = PreferenceHelper.isCalendarSubscribed(calendarId, context)
                if (isAlreadySubscribed) {
                    calendarHeaderVH.headerFavoriteIcon.clearColorFilter()
                } else {
                    // A grey tint marks an unsubscribed calendar; clearing the filter shows the
                    // drawable in its own colours.
                    calendarHeaderVH.headerFavoriteIcon.setColorFilter(Color.parseColor("#c7c7cc"))
                }
                calendarHeaderVH.headerFavoriteIcon.setOnClickListener(View.OnClickListener {
                    Log.d(TAG, "onSubscribeClick")
                    // The calendar is loaded again from the database on every tap; if it is not
                    // found, the tap changes nothing and no rebind happens.
                    val calendarWithEventsAndContent = DatabaseHandler.getCalendarWithEventsById(this.calendarId, context = context)
                    if (calendarWithEventsAndContent != null) {
                        if(isAlreadySubscribed) {
                            PreferenceHelper.unsubscribeToCalendar(calendarWithEventsAndContent, context)
                            notifyDataSetChanged()
                        } else {
                            PreferenceHelper.subscribeToCalendar(calendarWithEventsAndContent, context)
                            notifyDataSetChanged()
                        }
                    }
                })


                // With no header image, the image view keeps whatever its layout defines.
                if (!item.headerImg.isNullOrEmpty()){
                    Glide.with(context).load(item.headerImg).into(calendarHeaderVH.headerImage)
                }

                if (!item.icon.isNullOrEmpty()){
                    Glide.with(context).load(item.icon).into(calendarHeaderVH.headerIcon)
                } else {
                    calendarHeaderVH.headerIcon.visibility = View.GONE
                }
            }
            holder.getItemViewType() == BaseCalendarItem.CalendarRowType.EVENT.ordinal -> {
                item as CalendarEventItem
                val calendarEventVH = holder as CalendarEventViewHolder

                // All-day events, which show no time line, allow two title lines; timed events
                // allow one.
                if (item.calendarEvent.calendarEventHeader.allDay) {
                    calendarEventVH.eventTitle.maxLines = 2
                } else {
                    calendarEventVH.eventTitle.maxLines = 1
                }

                calendarEventVH.eventTitle.text = item.calendarEvent.calendarEventHeader.title

                val startDateTime = dtf.parseDateTime(item.calendarEvent.calendarEventHeader.startDate)
                val endDateTime = dtf.parseDateTime(item.calendarEvent.calendarEventHeader.endDate)

                // The marker shows only while start < now < end. For example, with start 10:00 and
                // end 12:00, it shows at 11:00 and is hidden at 12:30; a start exactly at now also
                // keeps it hidden.
                if(startDateTime.isBeforeNow) {
                    if(endDateTime.isAfterNow) {
                        calendarEventVH.isNowIndicator.visibility = View.VISIBLE
                    } else {
                        calendarEventVH.isNowIndicator.visibility = View.INVISIBLE
                    }
                } else {
                    calendarEventVH.isNowIndicator.visibility = View.INVISIBLE
                }


                // The Calendar only carries the parsed instant to the formatters, which render it
                // in the device's default time zone and locale. MONTH_FORMAT gives an abbreviated
                // month name, and DAY_FORMAT gives two digits, so day 5 shows as "05".
                val calStartDate = Calendar.getInstance()
                calStartDate.time = dtf.parseDateTime(item.calendarEvent.calendarEventHeader.startDate).toDate()
                calendarEventVH.textMonth.text = sdfMonth.format(calStartDate.time)

                calStartDate.time = dtf.parseDateTime(item.calendarEvent.calendarEventHeader.startDate).toDate()
                calendarEventVH.textDay.text = sdfDay.format(calStartDate.time)

                if (item.calendarEvent.calendarEventHeader.allDay) {
                    calendarEventVH.eventTime.visibility = View.GONE
                } else {
                    calStartDate.time = dtf.parseDateTime(item.calendarEvent.calendarEventHeader.startDate).toDate()
                    // Uses 24-hour time with a suffix, so a start at half past six in the evening
                    // shows as "18:30 Uhr".
                    calendarEventVH.eventTime.text = sdfTime.format(calStartDate.time) + " Uhr"
                }

                // Only events with content get the details icon and a row click listener; rows
                // without content have no click handler set here.
                if (item.calendarEvent.content.isNullOrEmpty()) {
                    calendarEventVH.detailsIcon.visibility = View.GONE
                } else {
                    calendarEventVH.detailsIcon.visibility = View.VISIBLE
                    calendarEventVH.itemView.setOnClickListener { v: View -> rowClickListener.onItemClick(v, position) }
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return list.size;
    }

    /**
     * Returns the same element as getItem; a position outside 0 until getItemCount throws
     * IndexOutOfBoundsException.
     */
    fun getItemByPosition(pos: Int): BaseCalendarItem {
        return list[pos]
    }

    fun getItem(pos: Int) : BaseCalendarItem {
        return list[pos]
    }

    override fun getItemViewType(position: Int): Int {
        return list[position].getViewType();
    }

    /**
     * The id equals the position, so it changes whenever rows are inserted or removed before an
     * item.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
    /**
     * Looks up the header row's views once, when the holder is created.
     */
    private class CalendarHeaderViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val headerImage: ImageView = itemView.findViewById(R.id.calendar_header_image)
        val headerTitle: TextView = itemView.findViewById(R.id.calendar_header_title)
        val headerIcon: ImageView = itemView.findViewById(R.id.calendar_header_icon)
        val headerFavoriteIcon: ImageView = itemView.findViewById(R.id.calendar_header_favorite_icon)
    }

    /**
     * Looks up the event row's views once, when the holder is created.
     */
    private class CalendarEventViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textMonth: TextView = itemView.findViewById(R.id.calendar_event_month_text)
        val textDay: TextView = itemView.findViewById(R.id.calendar_event_day_text)

        val eventIcon: ImageView = itemView.findViewById(R.id.calendar_event_icon)
        val eventTitle: TextView = itemView.findViewById(R.id.calendar_event_title)
        val eventTime: TextView = itemView.findViewById(R.id.calendar_event_time)
        val detailsIcon: ImageView = itemView.findViewById(R.id.calendar_event_details_icon)
        val separator: LinearLayout = itemView.findViewById(R.id.calendar_event_seperator)

        val isNowIndicator: ConstraintLayout = itemView.findViewById(R.id.calendar_event_now_indicator)
    }

    /**
     * Looks up each child's adapter position and the view type the adapter reports there. For both
     * header and event rows, outRect stays as passed in.
     */
    class CalendarItemDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val itemPosition = parent.getChildAdapterPosition(view)
            val viewType: Int? = parent.getAdapter()?.getItemViewType(itemPosition)
            if (viewType != null && viewType == BaseCalendarItem.CalendarRowType.HEADER.ordinal) {
            } else if (viewType != null && viewType == BaseCalendarItem.CalendarRowType.EVENT.ordinal) {
            }
        }
    }

    /**
     * These are the SimpleDateFormat patterns: two-digit day of month, abbreviated month name, and
     * 24-hour hours and minutes.
     */
    companion object {
        const val DAY_FORMAT = "dd"
        const val MONTH_FORMAT = "MMM"
        const val TIME_FORMAT = "HH:mm"
    }

}
