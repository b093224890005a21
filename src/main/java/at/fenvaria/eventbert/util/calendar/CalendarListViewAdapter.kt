/*
 * Feeds a RecyclerView with a mixed calendar list of title rows, section headers, upcoming-event
 * rows, an empty-state row and calendar rows. getItemViewType returns each item's own view type,
 * onCreateViewHolder inflates the layout whose CalendarListRowType ordinal matches it, and
 * onBindViewHolder casts both the item and the holder to the matching subtype before filling its
 * views. Upcoming-event rows parse ISO timestamps with the shared Joda formatter to show month,
 * day, start time and a "now" marker. Calendar rows read subscription state from PreferenceHelper.
 * Both row kinds pass clicks, with the bound position, to the two listener interfaces. The nested
 * item decoration adds spacing by view type.
 */
package at.fenvaria.eventbert.util.calendar

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.data.calendar.EventbertCalendar
import at.fenvaria.eventbert.util.PreferenceHelper
import at.fenvaria.eventbert.util.calendar.BaseCalendarListItem.CalendarListRowType
import com.bumptech.glide.Glide
import org.joda.time.format.DateTimeFormatter
import org.joda.time.format.ISODateTimeFormat
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * The adapter only reads list by index and never changes it, so a change to the list shows only
 * after the usual RecyclerView notify calls.
 */
class CalendarListViewAdapter(val list: ArrayList<BaseCalendarListItem>, val subscribeClickListener: OnSubscribeClickListener, val rowClickListener: OnRowClickListener, val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val TAG = this::class.java.simpleName
    /**
     * These SimpleDateFormat instances use the default locale and time zone and are shared across
     * all binds; "dd" gives a zero-padded day such as 05 and "MMM" an abbreviated month name.
     */
    val sdfDay = SimpleDateFormat(DAY_FORMAT)
    val sdfMonth = SimpleDateFormat(MONTH_FORMAT)
    val sdfTime = SimpleDateFormat(TIME_FORMAT)
    /**
     * Parses timestamps of the form yyyy-MM-ddTHH:mm:ss plus a zone offset, without milliseconds;
     * a string in any other form makes parseDateTime throw IllegalArgumentException while binding.
     */
    val dtf: DateTimeFormatter = ISODateTimeFormat.dateTimeNoMillis()
    val inflater: LayoutInflater

    companion object {
        const val DAY_FORMAT = "dd"
        const val MONTH_FORMAT = "MMM"
        const val TIME_FORMAT = "HH:mm"
    }

    init {
        this.inflater = LayoutInflater.from(context)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any view type that matches none of the four checked ordinals falls through to the plain
        // calendar cell.
        if (viewType == CalendarListRowType.TITLE.ordinal) {
            val itemView: View = inflater.inflate(R.layout.calendar_list_title_cell, parent, false)
            val holder = CalendarTitleViewHolder(itemView)
            // Every holder is made non-recyclable. State set during binding is never reset, such
            // as GONE visibility, rounded backgrounds and click listeners, and because holders are
            // not reused this state cannot carry over to another item.
            holder.setIsRecyclable(false)
            return holder
        } else if (viewType == CalendarListRowType.HEADER.ordinal) {
            val itemView: View = inflater.inflate(R.layout.calendar_list_header_cell, parent, false)
            val holder = SectionHeaderViewHolder(itemView)
            holder.setIsRecyclable(false)
            return holder
        } else if (viewType == CalendarListRowType.UPCOMING_EVENT.ordinal) {
            val itemView: View = inflater.inflate(R.layout.calendar_list_upcoming_event_cell, parent, false)
            val holder = UpcomingEventViewHolder(itemView)
            holder.setIsRecyclable(false)
            return holder
        } else if (viewType == CalendarListRowType.EMPTY_STATE.ordinal) {
            val itemView: View = inflater.inflate(R.layout.calendar_list_empty_state, parent, false)
            val holder = CalendarEmptyStateViewHolder(itemView)
            holder.setIsRecyclable(false)
            return holder
        } else {
            val itemView: View = inflater.inflate(R.layout.calendar_list_cell, parent, false)
            val holder = CalendarViewHolder(itemView)
            holder.setIsRecyclable(false)
            return holder
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The item is looked up by holder.adapterPosition, while the click listeners below capture
        // the position parameter of this call.
        var listItem = list[holder.adapterPosition]

        if (holder.itemViewType == CalendarListRowType.TITLE.ordinal) {
            // The cast throws ClassCastException unless an item that reports a given view type is
            // also of the matching item class.
            val item = listItem as TitleCalendarListItem

            var titleHolder: CalendarTitleViewHolder = holder as CalendarTitleViewHolder
            titleHolder.title.text = item.title
        } else if (holder.itemViewType == CalendarListRowType.HEADER.ordinal) {
            val item = listItem as HeaderCalendarListItem

            var headerHolder: SectionHeaderViewHolder = holder as SectionHeaderViewHolder
            headerHolder.headerTitle.text = item.title
        } else if (holder.itemViewType == CalendarListRowType.UPCOMING_EVENT.ordinal) {
            val item = listItem as UpcomingEventCalendarListItem

            var upcomingEventHolder: UpcomingEventViewHolder = holder as UpcomingEventViewHolder

            // If an item is both first and last, the bottom-rounded drawable below replaces the
            // top one, because it is assigned second.
            if (item.isFirst) {
                upcomingEventHolder.itemView.background = ContextCompat.getDrawable(context, R.drawable.layout_bg_calendarlistview_rounded_corners_top)
            }

            if (item.isLast) {
                // INVISIBLE hides the separator but keeps its space in the layout.
                upcomingEventHolder.seperator.visibility = View.INVISIBLE
                upcomingEventHolder.itemView.background = ContextCompat.getDrawable(context, R.drawable.layout_bg_calendarlistview_rounded_corners_bottom)
            }

            // all day - two text lines, otherwise a single line
            if (item.calendarEvent.calendarEventHeader.allDay) {
                // All-day rows hide the time line, so the title may use two lines instead.
                upcomingEventHolder.eventTitle.maxLines = 2;
            } else {
                upcomingEventHolder.eventTitle.maxLines = 1;
            }

            // Calendar Event Title
            upcomingEventHolder.eventTitle.text = item.calendarEvent.calendarEventHeader.title

            // now - the current datetime is between the start and end time
            val startDate = dtf.parseDateTime(item.calendarEvent.calendarEventHeader.startDate)
            // Both ends are parsed on every bind, so a malformed end date fails the bind even when
            // the start is valid.
            val endDate = dtf.parseDateTime(item.calendarEvent.calendarEventHeader.endDate)
            // The marker shows only when start < now < end. For an event from 10:00 to 11:00 it is
            // visible at 10:30 but hidden at exactly 11:00, because isAfterNow is strict. An event
            // starting exactly now counts as not started.
            if (startDate.isBeforeNow) {
                if (endDate.isAfterNow) {
                    upcomingEventHolder.isNowIndicator.visibility = View.VISIBLE
                } else {
                    upcomingEventHolder.isNowIndicator.visibility = View.INVISIBLE
                }
            } else {
                upcomingEventHolder.isNowIndicator.visibility = View.INVISIBLE
            }

            // Date Section (Month and Day)
            var cal = Calendar.getInstance()
            // The Joda value becomes a java.util.Date, so month and day are formatted in the
            // device's default time zone, not in the offset of the string. A start at 23:30 with
            // offset +00:00 shows the next day on a device at +01:00.
            cal.time = dtf.parseDateTime(item.calendarEvent.calendarEventHeader.startDate).toDate()
            upcomingEventHolder.textMonth.text = sdfMonth.format(cal.time)
            // This reparses the same start string, so cal.time ends up with the same value as
            // before.
            cal.time = dtf.parseDateTime(item.calendarEvent.calendarEventHeader.startDate).toDate()
            upcomingEventHolder.textDay.text = sdfDay.format(cal.time)

            // Time
            if (item.calendarEvent.calendarEventHeader.allDay) {
                upcomingEventHolder.eventTime.visibility = View.GONE
            } else {
                cal.time = dtf.parseDateTime(item.calendarEvent.calendarEventHeader.startDate).toDate()
                // Gives the 24-hour start time with " Uhr" appended, for example "18:30 Uhr".
                upcomingEventHolder.eventTime.text = sdfTime.format(cal.time) + " Uhr"
            }

            // Icon
            Log.d(TAG, "upcomingEventIcon: " + item.icon)
            // TextUtils.isEmpty is true for both null and "", and either one hides the icon.
            // Otherwise Glide loads the value into the image view.
            if (!TextUtils.isEmpty(item.icon)) {
                upcomingEventHolder.eventIcon.visibility = View.VISIBLE
                Glide.with(context).load(item.icon).into(upcomingEventHolder.eventIcon);
            } else {
                upcomingEventHolder.eventIcon.visibility = View.GONE
            }

            // Details
            if (item.calendarEvent.content.isNullOrEmpty()) {
                upcomingEventHolder.detailsIcon.visibility = View.GONE
            } else {
                upcomingEventHolder.detailsIcon.visibility = View.VISIBLE
                upcomingEventHolder.itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // The listener receives the position captured at bind time, which callers
                        // can pass to getItem to find the tapped entry.
                        rowClickListener.onItemClick(v!!, position)
                    }
                })
            }

        } else if (holder.itemViewType == CalendarListRowType.EMPTY_STATE.ordinal) {
            // empty state has nothing to bind
        } else {
            val item = listItem as CalendarListItem

            var calendarHolder: CalendarViewHolder = holder as CalendarViewHolder
            calendarHolder.title.text = item.calendar.calendarHeader.title

            // Subscribe button - change color
            val isSubscribed = PreferenceHelper.isCalendarSubscribed(item.calendar.calendarHeader.id, context)

            Log.d(TAG, item.calendar.calendarHeader.id.toString() + "/" + item.calendar.calendarHeader.title + " isSubscribed: " + isSubscribed)
            if (isSubscribed) {
                // Clearing the filter shows the drawable in its own colour for subscribed
                // calendars, and the else branch tints it grey for unsubscribed ones.
                calendarHolder.favoriteIcon.clearColorFilter()
            } else {
                calendarHolder.favoriteIcon.setColorFilter(Color.parseColor("#c7c7cc"))
            }

            // Click Listener on Subscribe Button
            calendarHolder.favoriteIcon.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The subscribe tap always goes to subscribeClickListener, even when the row
                    // itself is not clickable.
                    subscribeClickListener.onItemClick(v!!, position)
                }
            })

            // Cell Click Listener - the detail page can only be opened if future calendar events exist
            if (doesCalendarHaveFutureEvents(item.calendar)) {
                calendarHolder.chevronIcon.visibility = View.VISIBLE
                calendarHolder.itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        rowClickListener.onItemClick(v!!, position)
                    }
                })
            } else {
                calendarHolder.chevronIcon.visibility = View.GONE
                Log.d(TAG, "cant open calendar details - no calendar events")
            }
        }
    }

    override fun getItemCount(): Int {
        return this.list.size
    }

    /**
     * Returns the same element as getItem; an index outside 0 until list.size throws
     * IndexOutOfBoundsException.
     */
    fun getItemByPosition(pos: Int): BaseCalendarListItem {
        return list[pos]
    }

    fun getItem(index: Int): BaseCalendarListItem {
        return list[index]
    }

    /**
     * Returns whatever the item reports; onCreateViewHolder and onBindViewHolder only recognise
     * CalendarListRowType ordinals.
     */
    override fun getItemViewType(position: Int): Int {
        return list[position].getViewType()
    }

    private fun doesCalendarHaveFutureEvents(calendar: EventbertCalendar): Boolean {
        // A null or empty event list returns false without parsing anything.
        if (calendar.calendarEvents.isNullOrEmpty()) {
            return false
        }
        for (event in calendar.calendarEvents!!) {
            // one of the events in the calendar is in the future
            if (dtf.parseDateTime(event.calendarEventHeader.startDate).isAfterNow) {
                return true
            }
        }
        return false
    }

    /**
     * Ids equal positions, so they name slots in the list rather than particular items.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    private class CalendarViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val chevronIcon: ImageView
        val favoriteIcon: ImageView
        val title: TextView

        init {
            // The views are looked up once, when the holder is created, and each bind reuses them.
            favoriteIcon = itemView.findViewById(R.id.calendar_list_cell_favorite_icon)
            chevronIcon = itemView.findViewById(R.id.calendar_list_cell_chevron)
            title = itemView.findViewById(R.id.calendar_list_cell_title)
        }
    }

    private class CalendarEmptyStateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    private class CalendarTitleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView

        init {
            title = itemView.findViewById(R.id.calendar_list_cell_title)
        }
    }

    private class SectionHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val headerTitle: TextView

        init {
            headerTitle = itemView.findViewById(R.id.calendar_list_header_title)
        }
    }

    private class UpcomingEventViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textMonth: TextView
        val textDay: TextView
        val eventTitle: TextView
        val eventTime: TextView
        val eventIcon: ImageView
        val detailsIcon: ImageView
        val seperator: LinearLayout
        val isNowIndicator: ConstraintLayout

        init {
            textMonth = itemView.findViewById(R.id.calendar_list_upcoming_event_month_text)
            textDay = itemView.findViewById(R.id.calendar_list_upcoming_event_day_text)
            eventIcon = itemView.findViewById(R.id.calendar_list_upcoming_event_icon)
            detailsIcon = itemView.findViewById(R.id.calendar_list_upcoming_event_details_icon)
            eventTitle = itemView.findViewById(R.id.calendar_list_upcoming_event_title)
            eventTime = itemView.findViewById(R.id.calendar_list_upcoming_event_time)
            seperator = itemView.findViewById(R.id.calendar_list_upcoming_event_seperator)
            isNowIndicator = itemView.findViewById(R.id.calendar_list_upcoming_event_now_indicator)
        }
    }

    /**
     * Offsets are set in raw pixels, not density-independent units. For example, a header gets 80
     * px of space above it and 10 px below, plus 8 px on each side.
     */
    class CalendarListItemDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State
        ) {
            val pos = parent.getChildAdapterPosition(view)
            val viewType = parent.adapter?.getItemViewType(pos)

            // viewType is null when the RecyclerView has no adapter, and then every offset stays
            // at zero.
            if (viewType != null && viewType == CalendarListRowType.TITLE.ordinal) {
                outRect.left = 8
                outRect.right = 8
                outRect.top = 20
            } else if (viewType != null && viewType == CalendarListRowType.HEADER.ordinal) {
                outRect.left = 8
                outRect.right = 8
                outRect.top = 80
                outRect.bottom = 10
            } else if (viewType != null && viewType == CalendarListRowType.UPCOMING_EVENT.ordinal) {
                // no spacing
            } else if (viewType != null && viewType == CalendarListRowType.CALENDAR.ordinal) {
                // Only the bottom is offset for calendar rows, giving 16 px between one calendar
                // cell and the next row.
                outRect.bottom = 16
            } else if (viewType != null && viewType == CalendarListRowType.EMPTY_STATE.ordinal) {
                outRect.top = 8
            }
        }
    }
}
