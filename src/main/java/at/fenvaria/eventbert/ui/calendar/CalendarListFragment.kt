/*
 * Shows a list of calendars whose ids arrive as a JSON argument, with the data read from the local
 * database. The list is a title, an upcoming-events section and then one cell per calendar. The
 * upcoming-events section holds up to five not-yet-ended events from subscribed calendars, or an
 * empty-state cell. The fragment registers with SyncManager for list and single-calendar sync
 * results in onCreate and deregisters in onDestroy. A swipe refresh or missing local data starts a
 * list sync: success rebuilds the adapter and hides the inline offline screen, and failure shows
 * that screen with an error code. Row and subscribe clicks use the current adapter's items by
 * position, so the adapter field must reflect what is on screen.
 */
package at.fenvaria.eventbert.ui.calendar

import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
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
import at.fenvaria.eventbert.apiclient.EventbertCalendarListCallback
import at.fenvaria.eventbert.apiclient.EventbertCalendarSyncCallback
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.ContentObject
import at.fenvaria.eventbert.data.calendar.EventbertCalendar
import at.fenvaria.eventbert.data.calendar.EventbertCalendarDto
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.ui.ContentFragment
import at.fenvaria.eventbert.ui.ContentListFragment
import at.fenvaria.eventbert.ui.offlinescreen.OfflineScreenInlineFragment
import at.fenvaria.eventbert.ui.offlinescreen.OfflineScreenListener
import at.fenvaria.eventbert.util.PreferenceHelper
import at.fenvaria.eventbert.util.calendar.BaseCalendarListItem
import at.fenvaria.eventbert.util.calendar.CalendarEmptyStateCell
import at.fenvaria.eventbert.util.calendar.CalendarListItem
import at.fenvaria.eventbert.util.calendar.CalendarListViewAdapter
import at.fenvaria.eventbert.util.calendar.HeaderCalendarListItem
import at.fenvaria.eventbert.util.calendar.OnRowClickListener
import at.fenvaria.eventbert.util.calendar.OnSubscribeClickListener
import at.fenvaria.eventbert.util.calendar.TitleCalendarListItem
import at.fenvaria.eventbert.util.calendar.UpcomingEventCalendarListItem

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import org.joda.time.format.DateTimeFormatter
import org.joda.time.format.ISODateTimeFormat

import retrofit2.Call
import retrofit2.Response

/**
 * Implements the list-sync and single-calendar-sync callbacks so SyncManager can report results,
 * and the offline-screen listener so the inline offline fragment can hand control back.
 */
class CalendarListFragment : Fragment(), EventbertCalendarListCallback,
        OfflineScreenListener, EventbertCalendarSyncCallback {

    val TAG = javaClass.simpleName
    /**
     * Null until the first updateRecyclerView call, which replaces it with a fresh adapter each
     * time; both click listeners resolve positions against whatever adapter is stored here.
     */
    var adapter: CalendarListViewAdapter? = null

    companion object {
        /**
         * The id list is stored as a JSON string, for example [3, 7] becomes "[3,7]", and is
         * parsed back with EVENTBERT_CALENDAR_LIST_TYPE; a null fragmentBack is stored as false.
         */
        fun newInstance(title: String?,
                        calendarList: ArrayList<Long>,
                        fragmentBack: Boolean?): CalendarListFragment {
            val fragment = CalendarListFragment()
            val calendarListJson = Gson().toJson(calendarList)
            val args = Bundle().apply {
                putString(TITLE, title)
                putString(EVENTBERT_CALENDAR_LIST, calendarListJson)
                putBoolean(FRAGMENT_BACK, fragmentBack ?: false)
            }
            fragment.arguments = args
            return fragment
        }

        val EVENTBERT_CALENDAR_LIST = "id_list"
        /**
         * Gson needs this reified generic type to rebuild a list of Longs; parsed into a raw
         * ArrayList, Gson would produce Doubles for the numbers.
         */
        val EVENTBERT_CALENDAR_LIST_TYPE = object : TypeToken<ArrayList<Long?>?>() {}.type
        val TITLE = "title"
        val FRAGMENT_BACK = "fragment_back"
        /**
         * Upper bound on upcoming-event cells; getCompleteList uses it both to stop adding and to
         * mark the last shown item.
         */
        val MAX_UPCOMING_EVENTS = 5
    }

    var recyclerView: RecyclerView? = null
    var swipeRefreshLayout: SwipeRefreshLayout? = null
    var offlineLayout: ConstraintLayout? = null
    /**
     * Guards against starting a second list sync while one is running; both list-sync callbacks
     * reset it and mirror it into the refresh spinner.
     */
    var isRefreshing = false
    /**
     * Filled in onCreateView from the arguments; the refresh listener and showOfflineLayout
     * dereference it with !!, so they rely on the argument having been present.
     */
    var calendarIdList: ArrayList<Long>? = null
    var title: String? = null

    /**
     * A pull while a sync is already in flight is ignored; the spinner is stopped later by
     * onEventbertCalendarListCallbackSuccess or onEventbertCalendarListCallbackFailure.
     */
    var swipeRefreshListener: SwipeRefreshLayout.OnRefreshListener =
            SwipeRefreshLayout.OnRefreshListener {
                if (!isRefreshing) {
                    isRefreshing = true
                    // sync calendarList
                    SyncManager.syncListOfCalendarItems(calendarIdList!!, requireContext())
                }
            }

    /**
     * Callbacks are registered before any view exists and stay registered until onDestroy, which
     * is why every callback handler checks isAdded; the analytics call is wrapped so a failing
     * cast or log cannot abort creation.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate")
        SyncManager.registerCalendarListSyncCallback(this)
        SyncManager.registerCalendarSyncCallback(this)
        try {
            (requireActivity() as MainActivity).logFirebaseEvent(
                    getString(R.string.fa_calendar_list_opened))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // The id list is parsed from its JSON argument before any database check or sync below,
        // since both read calendarIdList.
        Log.d(TAG, "onCreateView")
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.calendar_list_fragment, container, false)

        // build container
        calendarIdList = Gson().fromJson(arguments?.getString(EVENTBERT_CALENDAR_LIST),
                EVENTBERT_CALENDAR_LIST_TYPE)
        title = arguments?.getString(TITLE)
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        (activity as MainActivity).setToolbarStyle(toolbar, title)
        // The back arrow is added only when the caller asked for it through FRAGMENT_BACK;
        // otherwise the toolbar keeps whatever setToolbarStyle gave it.
        if (arguments != null) {
            val fragmentBack = arguments?.getBoolean(FRAGMENT_BACK)
            if (fragmentBack != null && fragmentBack) {
                val backButton = ResourcesCompat.getDrawable(resources,
                        R.drawable.baseline_arrow_back, null)
                backButton?.apply {
                    // The arrow is tinted only once styling has been loaded. API 29 and up use
                    // BlendModeColorFilter, while older versions fall back to the PorterDuff
                    // overload with the same SRC_ATOP mode.
                    if (SyncManager.styling != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            colorFilter = BlendModeColorFilter(Color.parseColor(
                                    SyncManager.styling?.navBarTintColor),
                                    BlendMode.SRC_ATOP)
                        } else {
                            setColorFilter(Color.parseColor(
                                    SyncManager.styling?.navBarTintColor),
                                    PorterDuff.Mode.SRC_ATOP)
                        }
                    }
                }
                toolbar.navigationIcon = backButton
                toolbar.setNavigationContentDescription(
                        R.string.content_label_toolbar_back_button)
                // Navigation clicks are routed to the activity's back handling rather than popping
                // this fragment directly.
                toolbar.setNavigationOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        requireActivity().onBackPressed()
                    }
                })
            }
        }
        // Container that hosts the OfflineScreenInlineFragment as a child fragment; it is shown
        // and hidden in place of the swipe-refresh layout.
        offlineLayout = view.findViewById(R.id.offline_screen_container)
        swipeRefreshLayout = view.findViewById(
                R.id.calendar_list_swipe_refreshlayout)
        swipeRefreshLayout?.setOnRefreshListener(swipeRefreshListener)
        recyclerView = view.findViewById(
                R.id.calendar_list_fragment_recyclerview)
        // On a recreated view this reattaches the adapter built earlier; on first creation it is
        // still null until updateRecyclerView runs.
        recyclerView?.adapter = adapter
        recyclerView?.layoutManager = LinearLayoutManager(requireActivity())
        recyclerView?.addItemDecoration(CalendarListViewAdapter.CalendarListItemDecoration())

        // The list is built from the database only if every calendar is stored with events.
        // Otherwise a sync is started, and the list is built later by the success callback.
        if (checkIfCalendarsAvailable()) {
            updateRecyclerView()
        } else {
            SyncManager.syncListOfCalendarItems(calendarIdList!!, requireContext())
        }
        return view
    }

    /**
     * Pairs with the registration in onCreate so SyncManager stops calling back into this fragment
     * once it is destroyed.
     */
    override fun onDestroy() {
        Log.d(TAG, "onDestroy")
        SyncManager.deregisterCalendarListSyncCallback(this)
        SyncManager.deregisterCalendarSyncCallback(this)
        super.onDestroy()
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onPause() {
        Log.d(TAG, "onPause")
        super.onPause()
    }

    override fun onResume() {
        Log.d(TAG, "onResume")
        super.onResume()
    }

    /**
     * Returns false if the id list is null, any id is missing from the database, or any calendar
     * has no events. An empty id list returns true because the loop never runs. For example, ids
     * [1, 2] where calendar 2 has zero events gives false.
     */
    private fun checkIfCalendarsAvailable(): Boolean {
        if (calendarIdList == null) {
            return false
        }

        for (id: Long in calendarIdList!!) {
            val calendar = DatabaseHandler.getCalendarWithEventsById(id, requireContext())
            if (calendar == null) {
                return false
            } else {
                // check events
                if (calendar.calendarEvents == null || calendar.calendarEvents.isNullOrEmpty()) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * Re-reads the ids from the arguments instead of the field. Ids missing from the database and
     * calendars flagged deleted are skipped, so the result can be shorter than the id list.
     */
    private fun getSortedCalendarListFromDatabaseByArguments(): ArrayList<EventbertCalendar> {
        val gson = Gson()
        val calendarList = ArrayList<EventbertCalendar>()
        val calendarIdList: ArrayList<Long> = gson.fromJson(
                arguments?.getString(EVENTBERT_CALENDAR_LIST), EVENTBERT_CALENDAR_LIST_TYPE)
        if (!calendarIdList.isNullOrEmpty()) {
            for (id in calendarIdList) {
                val calendar = DatabaseHandler.getCalendarWithEventsById(id, requireContext())
                if (calendar != null && !calendar.calendarHeader.deleted) {
                    calendarList.add(calendar)
                }
            }
        }
        // sorted() uses EventbertCalendar's natural ordering and returns a read-only List, hence
        // the copy into an ArrayList.
        return ArrayList(calendarList.sorted())
    }

    /**
     * Rebuilds the whole adapter from the database on every call. The layout manager's scroll
     * state is saved before the swap and restored after it, so the user keeps their position.
     * title!! requires the TITLE argument.
     */
    private fun updateRecyclerView() {
        Log.d(TAG, "updateCalendarRecyclerView")
        val calendarList: ArrayList<EventbertCalendar> =
                getSortedCalendarListFromDatabaseByArguments()
        val recyclerViewStateParcelable =
                recyclerView?.layoutManager?.onSaveInstanceState()
        adapter = CalendarListViewAdapter(getCompleteList(title!!, calendarList),
                onSubscribeListener, onRowClickListener,
                requireContext())
        // Stable ids must be set before the adapter is attached to the RecyclerView; setting them
        // afterwards throws.
        adapter?.setHasStableIds(true)
        recyclerView?.adapter = adapter
        adapter?.notifyDataSetChanged()
        recyclerView?.layoutManager?.onRestoreInstanceState(recyclerViewStateParcelable)
    }


    /**
     * Produces the flat cell list in display order: title, upcoming header, event cells or one
     * empty-state cell, calendars header, then one cell per calendar.
     */
    private fun getCompleteList(titleText: String,
                                calendarList: ArrayList<EventbertCalendar>): ArrayList<BaseCalendarListItem> {
        Log.d(TAG, "buildRecyclerViewList")
        val cellList = ArrayList<BaseCalendarListItem>()

        val title = TitleCalendarListItem(titleText)
        val headerUpcomingEvents =
                HeaderCalendarListItem(getString(R.string.calendar_list_upcoming_events_label))
        val headerAllCalendars =
                HeaderCalendarListItem(getString(R.string.calendar_list_label))

        // End dates must be ISO-8601 with a zone offset and without milliseconds; Joda throws
        // IllegalArgumentException on any other form.
        val fmt: DateTimeFormatter = ISODateTimeFormat.dateTimeNoMillis()

        // list all upcoming events over all calendars
        val upcomingEvents = ArrayList<UpcomingEventCalendarListItem>()
        // iterate over all calendars and check if they are subscribed
        for (calendar in calendarList) {
            // Only subscribed calendars feed the upcoming-events section, while every calendar
            // still gets its own cell further down.
            if (PreferenceHelper.isCalendarSubscribed(calendar.calendarHeader.id, requireContext())) {
                Log.d(TAG, "calendar: ${calendar.calendarHeader.id}/" +
                        "${calendar.calendarHeader.title} is SUBSCRIBED")
                // get all events of subscribed calendars to show them in the upcoming events section
                if (!calendar.calendarEvents.isNullOrEmpty()) {
                    for (event in calendar.calendarEvents!!) {
                        // keep only events that have not ended yet
                        val eventEndDate = fmt.parseDateTime(event.calendarEventHeader.endDate)
                        // Keeps events whose end lies in the future, so events already in progress
                        // still count as upcoming.
                        if (eventEndDate.isAfterNow) {
                            upcomingEvents.add(UpcomingEventCalendarListItem(event,
                                    calendar.calendarHeader.icon, calendar.calendarHeader.headerImg))
                        }
                    }
                }
            }
        }

        var upcomingEventsSorted: ArrayList<UpcomingEventCalendarListItem>? = null
        var emptyStateCell: CalendarEmptyStateCell? = null
        // create upcoming events list if available
        if (upcomingEvents.isNotEmpty()) {
            // sort events
            upcomingEventsSorted = ArrayList()
            // Walks the sorted events and marks index 0 as first and index 4 as last, breaking at
            // index 5. With 7 events, items 0 to 4 are added with item 0 isFirst and item 4
            // isLast. With 3 events, none is flagged isLast.
            var xCounter = 0
            for (item in upcomingEvents.sorted()) {
                if (xCounter == 0) {
                    item.isFirst = true
                }
                if (xCounter == MAX_UPCOMING_EVENTS - 1) {
                    item.isLast = true
                }
                if (xCounter == MAX_UPCOMING_EVENTS) {
                    break
                } else {
                    upcomingEventsSorted.add(item)
                }
                xCounter++
            }
        } else {
            // Created exactly when there are no upcoming events. In that case upcomingEventsSorted
            // stays null, which is what makes the !! when adding it below hold.
            emptyStateCell = CalendarEmptyStateCell()
        }

        // add elements to completeList following the order defined
        /*
        * - calendar title
        * - upcoming events header
        * - upcoming event cells [or empty state cell if no upcoming events available]
        * - all calendars header
        * - calendar cell
        * */
        // calendar title
        cellList.add(title)
        // list header (get from string resources)
        cellList.add(headerUpcomingEvents)
        // add upcoming events if available
        if (!upcomingEventsSorted.isNullOrEmpty()) {
            for (event in upcomingEventsSorted) {
                cellList.add(event)
            }
        } else {
            // Reached only when upcomingEvents was empty, because a non-empty upcomingEvents
            // always yields at least one sorted item.
            cellList.add(emptyStateCell!!)
        }
        // list header (get from string resources)
        cellList.add(headerAllCalendars)
        // Unsubscribed calendars are listed too, so the user can subscribe to them from their
        // cell.
        for (calendar in calendarList) {
            // convert calendars to calendar list items
            cellList.add(CalendarListItem(calendar))
        }
        return cellList
    }

    /**
     * Hides the list and replaces the container's child fragment with a fresh offline screen. A
     * back-button label is passed only when local data exists, so the offline screen can offer to
     * return to the stored list. This fragment is passed as the listener for retry and back.
     */
    private fun showOfflineLayout(errorCode: Int) {
        // hide swipe refreshlayout
        swipeRefreshLayout?.visibility = View.GONE
        // check if calendars are available
        var backButtonText: String? = null
        if (checkIfCalendarsAvailable()) {
            backButtonText = getString(R.string.offline_screen_back_button_text)
        }
        // add fragment
        val offlineFragment = OfflineScreenInlineFragment.newInstance(errorCode,
                OfflineScreenInlineFragment.RetrySyncType.CalendarList,
                calendarIdList!!,
                backButtonText,
                this)
        offlineLayout?.visibility = View.VISIBLE
        childFragmentManager.beginTransaction().replace(offlineLayout!!.id,
                offlineFragment).commit()
    }

    /**
     * Safe to call when nothing is shown: with no child fragment it only resets visibilities. The
     * success callback relies on this and calls it unconditionally.
     */
    private fun hideOfflineLayout() {
        // get fragment inside layout
        val fragment = childFragmentManager.findFragmentById(offlineLayout!!.id)
        if (fragment != null) {
            childFragmentManager.beginTransaction().remove(fragment).commit()
        }
        offlineLayout?.visibility = View.GONE
        swipeRefreshLayout?.visibility = View.VISIBLE
    }

    /**
     * Runs for every list sync, including the first one triggered from onCreateView. It rebuilds
     * the list, stops the spinner and removes any offline screen, but only while attached.
     */
    override fun onEventbertCalendarListCallbackSuccess() {
        Log.d(TAG, "onEventbertCalendarListCallbackSuccess")
        if (isAdded) {
            Log.d(TAG, "fragment is available - update view")
            updateRecyclerView()
            isRefreshing = false
            swipeRefreshLayout?.isRefreshing = isRefreshing
            // hide offline layout
            hideOfflineLayout()
        } else {
            Log.d(TAG, "cant update calendar list fragment - fragment not attached")
        }
    }

    /**
     * The throwable's message is used as an error code when it consists only of digits. For
     * example, "404" gives 404, while a message such as "timeout" or a null message gives -1.
     */
    override fun onEventbertCalendarListCallbackFailure(t: Throwable) {
        Log.d(TAG, "onEventbertCalendarListCallbackFailure")
        if (isAdded) {
            Log.d(TAG, "fragment is available - update view")
            isRefreshing = false
            swipeRefreshLayout?.isRefreshing = isRefreshing
            // show offline layout
            val errorCode = t.message
            if (errorCode != null && TextUtils.isDigitsOnly(errorCode)) {
                showOfflineLayout(errorCode.toInt())
            } else {
                showOfflineLayout(-1)
            }
        } else {
            Log.d(TAG, "cant update calendar list fragment - fragment not attached")
        }
    }

    /**
     * A successful retry from the offline screen only hides it; the list itself is refreshed by
     * the list-sync success callback.
     */
    override fun onOfflineScreenRetrySuccess() {
        hideOfflineLayout()
    }

    override fun onOfflineScreenBack() {
        hideOfflineLayout()
    }

    /**
     * Single-calendar syncs can be for any calendar, so the list is rebuilt only when the synced
     * calendar's id is among this fragment's ids.
     */
    override fun onEventbertCalendarSyncSuccess(call: Call<EventbertCalendarDto>,
                                                response: Response<EventbertCalendarDto>) {
        Log.d(TAG, "onEventbertCalendarSyncSuccess")
        if (isAdded) {
            // check if calendars hold on the observed calendarIdList
            if (!calendarIdList.isNullOrEmpty()) {
                for (id: Long in calendarIdList!!) {
                    if (id == response.body()?.id) {
                        // update list
                        updateRecyclerView()
                    }
                }
            }
        } else {
            Log.d(TAG, "cant update calendar list fragment view - fragment not added")
        }
    }

    /**
     * Failed single-calendar syncs are not shown here; only list-sync failures bring up the
     * offline screen.
     */
    override fun onEventbertCalendarSyncFailure(call: Call<EventbertCalendarDto>?, t: Throwable) {
        // do nothing
    }

    /**
     * Assumes the clicked position holds a CalendarListItem and toggles its subscription in
     * preferences, logging the matching analytics event first.
     */
    private val onSubscribeListener: OnSubscribeClickListener = object : OnSubscribeClickListener {
        override fun onItemClick(view: View?, pos: Int) {
            Log.d(TAG, "onItemClick")
            val item: CalendarListItem =
                    adapter?.getItemByPosition(pos) as CalendarListItem
            // update subscribe status
            if (PreferenceHelper.isCalendarSubscribed(item.calendar.calendarHeader.id,
                            requireContext())) {
                // unsubscribe
                try {
                    (requireActivity() as MainActivity).logFirebaseEvent(
                            getString(R.string.fa_calendar_unsubscribed),
                            item.calendar.calendarHeader.id, item.calendar.calendarHeader.title,
                            -1L,
                            getString(R.string.fa_calendar_list)
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                PreferenceHelper.unsubscribeToCalendar(item.calendar, requireContext())
            } else {
                // subscribe
                try {
                    (requireActivity() as MainActivity).logFirebaseEvent(
                            getString(R.string.fa_calendar_subscribed),
                            item.calendar.calendarHeader.id,
                            item.calendar.calendarHeader.title,
                            -1L,
                            getString(R.string.fa_calendar_list)
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                PreferenceHelper.subscribeToCalendar(item.calendar, requireContext())
            }
            // Rebuilding is needed because subscription decides which events appear in the
            // upcoming section above.
            updateRecyclerView()
        }

    }

    /**
     * Dispatches on the row's view type ordinal; title, header and empty-state rows match neither
     * branch and do nothing.
     */
    private val onRowClickListener: OnRowClickListener = object : OnRowClickListener {
        override fun onItemClick(view: View?, pos: Int) {
            Log.d(TAG, "onRowClick")
            val item = adapter?.getItemByPosition(pos)!!
            val viewType = item.getViewType()

            // handle row click depending on the list-viewType
            // CALENDAR
            if (viewType == BaseCalendarListItem.CalendarListRowType.CALENDAR.ordinal) {
                Log.d(TAG, "onRowCLick: Calendar Details")
                val calendarItem = item as CalendarListItem
                // Calendars without events are not opened; the click is only logged.
                if (!calendarItem.calendar.calendarEvents.isNullOrEmpty()) {
                    try {
                        (requireActivity() as MainActivity).logFirebaseEvent(
                                getString(R.string.fa_calendar_detail_view_opened),
                                calendarItem.calendar.calendarHeader.id,
                                calendarItem.calendar.calendarHeader.title
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // open a calendar detail view
                    val calendarFragment = CalendarFragment.newInstance(
                            calendarItem.calendar.calendarHeader.title,
                            calendarItem.calendar.calendarHeader.id, true)
                    (activity as MainActivity).addChildFragment(calendarFragment)
                } else {
                    Log.d(TAG, "cant open SingleCalendar fragment - no calendar events")
                }
            }

            // UPCOMING_EVENT
            if (viewType == BaseCalendarListItem.CalendarListRowType.UPCOMING_EVENT.ordinal) {
                val upcomingEventItem = item as UpcomingEventCalendarListItem
                // check if content are available and if there's only one
                val content = upcomingEventItem.calendarEvent.content
                // A single content item opens directly, several open a content list, and none does
                // nothing. A single item with an empty URL also does nothing.
                if (!content.isNullOrEmpty()) {
                    if (content.size == 1) {
                        // open specific content fragment
                        val contentItem: ContentObject = content[0]
                        val baseUrl = SyncManager.getCurrentUrl(requireContext())
                        // open content
                        if (!contentItem.contentUrl.isNullOrEmpty()) {
                            try {
                                (requireActivity() as MainActivity).logFirebaseEvent(
                                        getString(R.string.fa_calendar_event_content_opened),
                                        upcomingEventItem.calendarEvent.calendarEventHeader.id,
                                        upcomingEventItem.calendarEvent.calendarEventHeader.title,
                                        -1L,
                                        getString(R.string.fa_calendar_list)
                                )
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            // The URL is built by plain string concatenation of the current base
                            // URL and the item's relative contentUrl, so any separator must
                            // already be part of one of them.
                            val fragment = ContentFragment.newInstance(contentItem.title,
                                    baseUrl + contentItem.contentUrl, null, true)
                            (activity as MainActivity).addChildFragment(fragment)
                        }
                    } else {
                        // open content list
                        val fragment = ContentListFragment.newInstance(
                                ArrayList<ContentObject>(
                                        upcomingEventItem.calendarEvent.content!!),
                                null, upcomingEventItem.calendarHeaderImage,
                                upcomingEventItem.calendarEvent.calendarEventHeader.title,
                                ContentListFragment.Companion.ListType.DEFAULT, true)
                        (activity as MainActivity).addChildFragment(fragment)
                    }
                }
            }
        }
    }
}
