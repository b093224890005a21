/*
 * Shows one calendar as a scrolling list: a header row followed by the calendar's upcoming events,
 * read from the local database and refreshed through SyncManager. The fragment registers itself as
 * a sync callback when created and deregisters on destroy or detach. Both the initial load and
 * pull-to-refresh start a sync, and the success or failure callback then either rebuilds the list
 * from the database or shows an inline offline screen. Tapping an event opens its content, and the
 * subscribe control toggles the calendar subscription in preferences.
 */
package at.fenvaria.eventbert.ui.calendar

import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.EventbertCalendarSyncCallback
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.calendar.EventbertCalendar
import at.fenvaria.eventbert.data.calendar.EventbertCalendarDto
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.ui.ContentFragment
import at.fenvaria.eventbert.ui.ContentListFragment
import at.fenvaria.eventbert.ui.offlinescreen.OfflineScreenInlineFragment
import at.fenvaria.eventbert.ui.offlinescreen.OfflineScreenListener
import at.fenvaria.eventbert.util.PreferenceHelper
import at.fenvaria.eventbert.util.calendar.BaseCalendarItem
import at.fenvaria.eventbert.util.calendar.CalendarEventItem
import at.fenvaria.eventbert.util.calendar.CalendarHeaderItem
import at.fenvaria.eventbert.util.calendar.CalendarViewAdapter
import at.fenvaria.eventbert.util.calendar.OnRowClickListener
import at.fenvaria.eventbert.util.calendar.OnSubscribeClickListener
import java.util.ArrayList
import org.joda.time.format.DateTimeFormatter
import org.joda.time.format.ISODateTimeFormat
import retrofit2.Call
import retrofit2.Response

class CalendarFragment : Fragment(), EventbertCalendarSyncCallback, OfflineScreenListener {
    val TAG = javaClass.simpleName
    /**
     * Holds -1 until onCreateView reads the id from the arguments; the showOfflineLayout path and
     * the refresh listener use this field, while the list and click handlers read the id from the
     * arguments again.
     */
    var calendarId: Long = -1
    var recyclerView: RecyclerView? = null
    var adapter: CalendarViewAdapter? = null
    val dtf: DateTimeFormatter = ISODateTimeFormat.dateTimeNoMillis()
    /**
     * Stops a second pull-to-refresh from starting another sync while one is running; both sync
     * callbacks reset it, so a sync that never reports back leaves refresh blocked.
     */
    var isRefreshing = false
    var swipeRefreshLayout: SwipeRefreshLayout? = null
    var offlineLayout: ConstraintLayout? = null
    var swipeRefreshListener = SwipeRefreshLayout.OnRefreshListener {
        if (!isRefreshing) {
            isRefreshing = true
            SyncManager.syncCalendarByIdWithTokenCheck(calendarId, false, requireContext())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate")
        // Registering here, before onCreateView can start a sync, lets the result of that first
        // sync reach this fragment.
        SyncManager.registerCalendarSyncCallback(this)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d(TAG, "onCreateView")
        val rootView = inflater.inflate(R.layout.calendar_fragment, container, false)
        val bundle = this.arguments

        val title = bundle?.getString(TITLE)
        // getLong supplies -1 when the key is absent, and the elvis covers a null arguments
        // bundle, so calendarId is -1 in both cases.
        calendarId = bundle?.getLong(CALENDAR_ID, -1) ?: -1
        val toolbar = rootView.findViewById<Toolbar>(R.id.toolbar)
        (activity as MainActivity).setToolbarStyle(toolbar, title)
        if (bundle != null) {
            val fragmentBack = bundle.getBoolean(CalendarListFragment.FRAGMENT_BACK)
            // The back arrow is only installed when the caller asked for it; otherwise the toolbar
            // keeps whatever setToolbarStyle gave it.
            if (fragmentBack) {
                val upArrow = ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.baseline_arrow_back, null
                )
                val styling = SyncManager.getStyling()
                // Without styling the arrow keeps its drawable colour; with styling it is tinted
                // to navBarTintColor, which Color.parseColor must be able to read or it throws.
                if (styling != null) {
                    // BlendModeColorFilter exists only from API 29; older devices get the
                    // equivalent PorterDuff SRC_ATOP tint.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        upArrow?.colorFilter = BlendModeColorFilter(
                            Color.parseColor(
                                styling.navBarTintColor
                            ), BlendMode.SRC_ATOP
                        )
                    } else {
                        upArrow?.setColorFilter(
                            Color.parseColor(
                                styling.navBarTintColor
                            ), PorterDuff.Mode.SRC_ATOP
                        )
                    }
                }
                toolbar.navigationIcon = upArrow
                toolbar.setNavigationContentDescription(R.string.content_label_toolbar_back_button)
                toolbar.setNavigationOnClickListener { requireActivity().onBackPressed() }
            }
        }
        offlineLayout = rootView.findViewById(R.id.offline_screen_container)
        swipeRefreshLayout = rootView.findViewById(R.id.calendar_swipe_refreshlayout)
        swipeRefreshLayout?.setOnRefreshListener(swipeRefreshListener)
        recyclerView = rootView.findViewById(R.id.calendar_fragment_recyclerview)
        // On the first creation adapter is still null, so the list stays empty until
        // updateRecyclerView assigns one; when the view is recreated, the previous adapter is
        // attached again.
        recyclerView?.adapter = adapter
        recyclerView?.layoutManager = LinearLayoutManager(requireActivity())
        recyclerView?.addItemDecoration(CalendarViewAdapter.CalendarItemDecoration())
        val calendar = DatabaseHandler.getCalendarWithEventsById(calendarId, requireContext())
        // An unknown calendar, or one with no cached events, triggers a sync instead of drawing;
        // the list is then built in onEventbertCalendarSyncSuccess.
        if (calendar == null || calendar.calendarEvents.isNullOrEmpty()) {
            Log.d(TAG, "calendar not available for initialization -> calendar sync")
            SyncManager.syncCalendarByIdWithTokenCheck(calendarId, false, requireContext())
        } else {
            updateRecyclerView()
        }
        return rootView
    }

    companion object {
        val TITLE: String = "title"
        val CALENDAR_ID: String = "calendar_id"
        val FRAGMENT_BACK: String = "fragment_back"
        /**
         * A null fragmentBack is stored as false, so the back arrow is hidden unless true is
         * passed explicitly.
         */
        fun newInstance(
            title: String,
            calendarId: Long,
            fragmentBack: Boolean?
        ): CalendarFragment {
            val fragment = CalendarFragment()
            val args = Bundle()
            args.putString(TITLE, title)
            args.putLong(CALENDAR_ID, calendarId)
            args.putBoolean(FRAGMENT_BACK, fragmentBack ?: false)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy")
        // Deregistration happens in both onDestroy and onDetach, so whichever comes first stops
        // further sync callbacks from touching this fragment.
        SyncManager.deregisterCalendarSyncCallback(this)
        super.onDestroy()
    }

    override fun onDetach() {
        Log.d(TAG, "onDetach")
        SyncManager.deregisterCalendarSyncCallback(this)
        super.onDetach()
    }

    /**
     * Rebuilds the whole list from the database, replacing the adapter rather than updating it;
     * does nothing when the arguments carry no calendar id or the database has no such calendar.
     */
    private fun updateRecyclerView() {
        Log.d(TAG, "updateRecyclerVIew")
        val bundle = this.arguments
        val calendarId = bundle?.getLong(CALENDAR_ID, -1) ?: -1
        if (calendarId != -1L) {
            val calendar = DatabaseHandler.getCalendarWithEventsById(calendarId, requireContext())
            if (calendar != null) {
                val list: ArrayList<BaseCalendarItem> = getCompleteList(calendar)
                // The scroll position is saved before the adapter swap and restored after it, so a
                // refresh keeps the user where they were instead of jumping to the top.
                val state: Parcelable? = recyclerView?.layoutManager?.onSaveInstanceState()
                adapter = CalendarViewAdapter(
                    list,
                    calendarId,
                    onSubscribeClickListener,
                    onRowClickListener,
                    requireContext()
                )
                // Stable ids are enabled before the adapter is attached, because RecyclerView
                // rejects this change once an adapter has registered observers.
                adapter?.setHasStableIds(true)
                recyclerView?.adapter = adapter
                adapter?.notifyDataSetChanged()
                recyclerView?.layoutManager?.onRestoreInstanceState(state)
            }
        } else {
            Log.d(TAG, "cant update recyclerView - calendarId not found")
        }
    }

    /**
     * Toggles subscription for the whole calendar; the clicked position is only logged, and
     * nothing happens if the calendar is missing from the database.
     */
    private val onSubscribeClickListener = object : OnSubscribeClickListener {
        override fun onItemClick(view: View?, pos: Int) {
            Log.d(TAG, "onSubscribeClick pos: $pos")
            val bundle = arguments
            val calendarId = bundle?.getLong(CALENDAR_ID, -1) ?: -1
            if (calendarId != -1L) {
                val calendar = DatabaseHandler.getCalendarWithEventsById(calendarId, requireContext())
                if (calendar != null) {
                    if (PreferenceHelper.isCalendarSubscribed(calendarId, requireContext())) {
                        PreferenceHelper.unsubscribeToCalendar(calendar, requireContext())
                    } else {
                        PreferenceHelper.subscribeToCalendar(calendar, requireContext())
                    }
                }
            } else {
                Log.d(TAG, "cant execute subscribe action - calendar id not found")
            }
        }
    }
    /**
     * Acts only on event rows; header taps and events without content are ignored.
     */
    private val onRowClickListener = object : OnRowClickListener {
        override fun onItemClick(view: View?, pos: Int) {
            Log.d(TAG, "onRowClick pos: $pos")
            val item = adapter?.getItemByPosition(pos)
            val bundle = arguments
            val calendarId = bundle?.getLong(CALENDAR_ID, -1) ?: -1
            val calendar = DatabaseHandler.getCalendarWithEventsById(calendarId, requireContext())
            if (item?.getViewType() == BaseCalendarItem.CalendarRowType.EVENT.ordinal) {
                val baseCalendarItem: CalendarEventItem = item as CalendarEventItem
                if (!baseCalendarItem.calendarEvent.content.isNullOrEmpty()) {
                    // Exactly one content entry opens it directly; two or more open a list of
                    // them. For example, a relative contentUrl of "/a" is appended to the value
                    // from getCurrentUrl, and an empty contentUrl opens nothing.
                    if (baseCalendarItem.calendarEvent.content?.size == 1) {
                        val contentArray = baseCalendarItem.calendarEvent.content!!
                        val content = contentArray[0]
                        val url = SyncManager.getCurrentUrl(requireContext())
                        if (content.contentUrl.isNotEmpty()) {
                            (activity as MainActivity).addChildFragment(
                                ContentFragment.newInstance(
                                    content.title,
                                    url + content.contentUrl,
                                    null, true
                                )
                            )
                        }
                    } else {
                        (activity as MainActivity).addChildFragment(
                            ContentListFragment.newInstance(
                                ArrayList(baseCalendarItem.calendarEvent.content!!),
                                null,
                                calendar?.calendarHeader?.headerImg,
                                baseCalendarItem.calendarEvent.calendarEventHeader.title,
                                ContentListFragment.Companion.ListType.DEFAULT,
                                true
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Builds the adapter rows: the header first, then the events that are not deleted and not yet
     * over, sorted by CalendarEventItem's natural ordering.
     */
    private fun getCompleteList(calendar: EventbertCalendar): ArrayList<BaseCalendarItem> {
        val completeList: ArrayList<BaseCalendarItem> = ArrayList()
        val calendarHeaderItem = CalendarHeaderItem(
            calendar.calendarHeader.title,
            calendar.calendarHeader.headerImg,
            calendar.calendarHeader.icon
        )
        val calendarEventItems = arrayListOf<CalendarEventItem>()
        if (!calendar.calendarEvents.isNullOrEmpty()) {
            for (calendarEvent in calendar.calendarEvents!!) {
                if (calendarEvent.calendarEventHeader.deleted) continue

                // Dates must match ISO format without milliseconds; Joda's parseDateTime throws on
                // any other string, which would abort the whole list build.
                val startDate = dtf.parseDateTime(calendarEvent.calendarEventHeader.startDate)
                val endDate = dtf.parseDateTime(calendarEvent.calendarEventHeader.endDate)

                // skip events that have already ended
                if (startDate.isAfterNow || endDate.isAfterNow) {
                    calendarEventItems.add(CalendarEventItem(calendarEvent, calendar.calendarHeader.icon))
                }
            }
        }
        val eventsSorted = calendarEventItems.sorted()
        // The header row is added even when no events remain, so the list is never empty.
        completeList.add(calendarHeaderItem)
        eventsSorted.forEach {
            completeList.add(it)
        }
        return completeList
    }

    /**
     * Hides the list and puts an OfflineScreenInlineFragment for this calendar into the offline
     * container, replacing any offline screen already shown there.
     */
    private fun showOfflineLayout(errorCode: Int) {
        swipeRefreshLayout?.visibility = View.GONE
        val calendar = DatabaseHandler.getCalendarWithEventsById(calendarId, requireContext())
        // A back button label is passed only when cached data exists to go back to: null or
        // non-empty events give the label, while a missing calendar or an empty event list give
        // null.
        val backButtonText = if (calendar == null) {
            null
        } else if (calendar.calendarEvents == null) {
            getString(R.string.offline_screen_back_button_text)
        } else if (calendar.calendarEvents!!.isNotEmpty()) {
            getString(R.string.offline_screen_back_button_text)
        } else {
            null
        }
        val fragment = OfflineScreenInlineFragment.newInstance(
            errorCode,
            OfflineScreenInlineFragment.RetrySyncType.Calendar,
            calendarId,
            backButtonText,
            this
        )
        offlineLayout?.visibility = View.VISIBLE
        childFragmentManager
            .beginTransaction()
            .replace(offlineLayout?.id!!, fragment)
            .commit()
    }

    /**
     * Reverses showOfflineLayout: removes the inline offline fragment if present and swaps
     * visibility back to the list; it is harmless when no offline screen is showing.
     */
    private fun hideOfflineLayout() {
        val offlineFragment = childFragmentManager.findFragmentById(offlineLayout?.id!!)

        offlineFragment?.let {
            childFragmentManager.beginTransaction().remove(it).commit()
        }
        offlineLayout?.visibility = View.GONE

        swipeRefreshLayout?.visibility = View.VISIBLE
    }

    /**
     * Stops the refresh spinner and reads the calendar back from the database rather than from the
     * response body.
     */
    override fun onEventbertCalendarSyncSuccess(
        call: Call<EventbertCalendarDto>,
        response: Response<EventbertCalendarDto>
    ) {
        Log.d(TAG, "onEventbertCalendarSyncSuccess")
        swipeRefreshLayout?.isRefreshing = false
        isRefreshing = false
        hideOfflineLayout()
        updateRecyclerView()
    }

    /**
     * The throwable's message is treated as a numeric error code when it is all digits, e.g. "404"
     * gives 404, while text such as "timeout" or a null message gives -1.
     */
    override fun onEventbertCalendarSyncFailure(call: Call<EventbertCalendarDto>?, t: Throwable) {
        Log.d(TAG, "onEventbertCalendarSyncFailure")
        swipeRefreshLayout?.isRefreshing = false
        isRefreshing = false
        // an empty message counts as digits-only, so it is excluded before parsing
        if (!t.message.isNullOrBlank() && TextUtils.isDigitsOnly(t.message)) {
            showOfflineLayout(t.message?.toInt() ?: -1)
        } else {
            showOfflineLayout(-1)
        }
    }

    /**
     * Both offline screen actions only restore the list view; they do not reload data themselves.
     */
    override fun onOfflineScreenRetrySuccess() {
        hideOfflineLayout()
    }

    override fun onOfflineScreenBack() {
        hideOfflineLayout()
    }
}
