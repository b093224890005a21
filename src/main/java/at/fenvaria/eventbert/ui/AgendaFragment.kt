/*
 * Shows the agenda as a scrollable calendar grid built on WeekView, fed from the agenda item list
 * held by SyncManager. The fragment registers for agenda and styling sync callbacks in onCreate
 * and drops them in onDestroy. Each callback refreshes the local list, the date limits and the
 * scroll position only while an activity and a view exist. WeekView pulls events month by month
 * through onMonthChange, which also starts a sync when no data is present. The scroll position is
 * kept in the default shared preferences: onPause saves the first visible day and hour, a tapped
 * event saves its start as a resume point, and scrollToDate reads both back.
 */
package at.fenvaria.eventbert.ui

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.AgendaItemSyncCallback
import at.fenvaria.eventbert.apiclient.StylingSyncCallback
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.Styling
import at.fenvaria.eventbert.data.agendaitem.AgendaItem
import at.fenvaria.eventbert.data.agendaitem.AgendaItemDto
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.ui.ContentListFragment.Companion.ListType
import at.fenvaria.eventbert.util.PreferenceHelper

import com.alamkanak.weekview.MonthLoader
import com.alamkanak.weekview.WeekView
import com.alamkanak.weekview.WeekViewEvent

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar

import retrofit2.Call
import retrofit2.Response

/**
 * Acts as the WeekView data source and as the listener for its taps and scrolling, and receives
 * agenda and styling sync results from SyncManager.
 */
class AgendaFragment: Fragment(), MonthLoader.MonthChangeListener,
    WeekView.EventClickListener, WeekView.EventLongPressListener, WeekView.EmptyViewLongPressListener,
    AgendaItemSyncCallback, StylingSyncCallback, WeekView.ScrollListener {

    /**
     * Local copy of SyncManager.agendaItemList, replaced whenever a sync or a lifecycle step finds
     * a list there; it starts empty so the isEmpty checks work before any sync.
     */
    var agendaItemList: List<AgendaItem> = arrayListOf()
    lateinit var scheduleView: WeekView
    lateinit var scheduleViewContainer: RelativeLayout
    lateinit var toolbarRefresh: ImageView
    /**
     * One-shot flag: the refresh button clears it so the next successful sync keeps the current
     * position, and onAgendaSyncSuccess sets it back to true.
     */
    var scrollToDate = true
    /**
     * Format for the resume point of a tapped event, day.month.year hour:minute, parsed again in
     * scrollToDate.
     */
    val resumeDateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm")
    /**
     * Format for the saved first visible day; the hour is stored separately under SCROLL_HOUR.
     */
    val scrollDateFormat = SimpleDateFormat("dd.MM.yyyy")

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(javaClass.simpleName, "onCreate")

        // Registered here and removed in onDestroy, so sync results reach this fragment for its
        // whole lifetime, including while it has no view; the callbacks check for that.
        SyncManager.registerAgendaCallback(this)
        SyncManager.registerStylingCallBack(this)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.agenda_fragment, container, false)
        val title = arguments?.getString(TITLE)
        val toolbar: Toolbar = view.findViewById(R.id.toolbar)
        scheduleView = view.findViewById(R.id.scheduleView)
        scheduleViewContainer = view.findViewById(R.id.scheduleViewContainer)

        scheduleView.xScrollingSpeed = 1F
        scheduleView.setOnEventClickListener(this)
        scheduleView.setMonthChangeListener(this)
        scheduleView.scrollListener = this
        scheduleView.isVerticalFlingEnabled = true
        scheduleView.isHorizontalFlingEnabled = true
        scheduleView.setEventCornerRadius(10)
        scheduleView.setTimeTextSize(26)
        scheduleView.setLocationTextSize(26)
        // The interpreter decides how WeekView labels dates and hours.
        setupDateTimeInterpreter()

        try {
            val act: MainActivity = requireActivity() as MainActivity
            act.setToolbarStyle(toolbar, title)
        } catch (e: ClassCastException) {
            // hosted outside MainActivity: keep the default toolbar
        }

        toolbarRefresh = view.findViewById(R.id.refreshAgenda)
        toolbarRefresh.visibility = View.VISIBLE
        // mutate() gives this view its own drawable state, so the colour filter below does not
        // tint other users of the same resource.
        val drawable = ContextCompat.getDrawable(
            requireContext(),
            R.drawable.redo
        )?.mutate()


        // The icon is tinted only when styling has been synced; otherwise it keeps its resource
        // colours.
        if (SyncManager.styling != null && drawable != null) {
            drawable.colorFilter = PorterDuffColorFilter(
                Color.parseColor(SyncManager.styling?.navBarTitleColor),
                PorterDuff.Mode.SRC_IN
            )
        }

        // Runs while the view is being created, so the scaling is applied to the height WeekView
        // has at that point.
        updateHourHeight()
        toolbarRefresh.setImageDrawable(drawable)
        // Manual refresh: scrolling is skipped for the sync result it triggers, so the user stays
        // at the part of the agenda they were viewing.
        toolbarRefresh.setOnClickListener {
            scrollToDate = false
            SyncManager.syncAgendaWithTokenCheck(false, requireContext())
        }

        return view
    }

    /**
     * Scales the hour row height by agendaHourHeight read as a percentage, e.g. a current height
     * of 50 with agendaHourHeight 150 gives 50 * 1.5 = 75; null or 0 leaves the height unchanged.
     */
    private fun updateHourHeight() {
        if (SyncManager.styling != null) {
            val currentHeight = scheduleView.hourHeight
            Log.d(javaClass.simpleName, "Current hourHeight: $currentHeight")
            if (SyncManager.styling?.agendaHourHeight != null && SyncManager.styling?.agendaHourHeight != 0) {
                val newHeight = (currentHeight.toFloat() * (SyncManager.styling!!.agendaHourHeight!!.toFloat() / 100)).toInt()
                scheduleView.setNewHourHeight(newHeight)
                Log.d(javaClass.simpleName, "New hourHeight: ${scheduleView.hourHeight}")
            }
        }
    }

    /**
     * Takes fresh data when the new-data flag is set, then makes sure there is a list, then
     * applies the limits and scroll position.
     */
    override fun onResume() {
        // The new-data flag triggers a toolbar restyle and a list refresh from SyncManager, and is
        // cleared afterwards so this runs only once per flag.
        if (PreferenceManager.getDefaultSharedPreferences(requireContext())
                .getBoolean(PreferenceHelper.NEW_DATA_KEY, false)
        ) {
            val toolbarView: Toolbar? = view?.findViewById(R.id.toolbar)

            if (toolbarView != null) {
                (activity as MainActivity).setToolbarStyle(toolbarView)
            }

            if (SyncManager.agendaItemList != null) {
                val list = SyncManager.agendaItemList
                if (list != null) {
                    agendaItemList = list
                }
            }
            PreferenceHelper.removeNewDataFlag(requireContext())
        }

        // With no local items, a non-empty SyncManager list is used directly; if SyncManager holds
        // only an empty list, a new sync is started and its callback fills the view. When
        // SyncManager holds no list at all, nothing is done here.
        if (agendaItemList.isEmpty() && SyncManager.agendaItemList != null) {
            val list = SyncManager.agendaItemList
            if (list != null && list.isNotEmpty()) {
                agendaItemList = list
                setDateLimits()
            } else {
                SyncManager.syncAgendaWithTokenCheck(false, requireContext())
            }
        }

        if (agendaItemList.isNotEmpty()) {
            setDateLimits()
            scrollToDate()
        }

        // onResume can run without the refresh button being set up, so the lateinit is checked
        // before use.
        if (::toolbarRefresh.isInitialized) {
            toolbarRefresh.visibility = View.VISIBLE
        }
        super.onResume()
    }

    override fun onPause() {
        // Saves the first visible day and hour so restoreScrollingState can return to them when
        // the agenda is shown again.
        saveScrollingState()
        super.onPause()
    }

    override fun onDestroy() {
        SyncManager.deregisterAgendaCallback(this)
        SyncManager.deregisterStylingCallback(this)
        super.onDestroy()
    }

    /**
     * Picks the position to show. A saved scroll state wins and ends the method; otherwise it
     * starts at the current day and hour, moves to the earliest item when today lies outside the
     * agenda, and finally applies a saved resume point from a tapped event.
     */
    private fun scrollToDate() {
        if (restoreScrollingState() || agendaItemList.isEmpty()) return

        // The item ranked highest and the one ranked lowest by AgendaItem's own ordering give the
        // end and the start of the agenda range; only their start times are used.
        val endTime = agendaItemList.maxOrNull()?.agendaItemHeader?.startTime
        val startTime = agendaItemList.minOrNull()?.agendaItemHeader?.startTime

        val today = Calendar.getInstance()
        var scrollDate = Calendar.getInstance()
        var scrollTime: Double = scrollDate.get(Calendar.HOUR_OF_DAY).toDouble()

        // When today lies before the first item or after the last one, the view jumps to the first
        // item's day and hour and hides the now line, since the current time is not in view.
        if (startTime != null && endTime != null && (today.before(startTime) || today.after(endTime))) {
            // The indexed set is Calendar.set(year, month, day), so the current time of day
            // remains on scrollDate and only the date is replaced.
            scrollDate[startTime!!.get(Calendar.YEAR), startTime.get(Calendar.MONTH)] =
                startTime[Calendar.DAY_OF_MONTH]
            scrollTime = startTime[Calendar.HOUR_OF_DAY].toDouble()
            scheduleView.setShowNowLine(false)
        }

        val preference = PreferenceManager.getDefaultSharedPreferences(context)

        // A resume point from onEventClick overrides the computed day and hour.
        val resDate: String = preference.getString(RESUME_DATE, "") ?: ""
        if (resDate.isNotEmpty()) {
            val date = resumeDateFormat.parse(resDate)
            val resumeDate = Calendar.getInstance()
            resumeDate.time = date!!

            scrollDate[resumeDate[Calendar.YEAR], resumeDate[Calendar.MONTH]] =
                    resumeDate[Calendar.DAY_OF_MONTH]
            scrollTime = resumeDate[Calendar.HOUR_OF_DAY].toDouble()
        }


        // The hour is applied before the date, and reload then makes WeekView ask for the events
        // again.
        scheduleView.goToHour(scrollTime)
        scheduleView.goToDate(scrollDate)
        scheduleView.reload()
    }

    private fun setupDateTimeInterpreter() {
        scheduleView.dateTimeInterpreter = AgendaFragmentSetupDateTimeInterpreterClosure()
    }

    /**
     * newMonth from the month loader is 1-based while Calendar.MONTH is 0-based, so March arrives
     * as 3 and is compared with 2. An event matches when it starts or ends in that month, so an
     * item crossing a month boundary appears in both months.
     */
    private fun eventMatches(event: WeekViewEvent, year: Int, month: Int): Boolean {
        return (event.startTime[Calendar.YEAR] == year
                && event.startTime[Calendar.MONTH] == month - 1)
                || event.endTime[Calendar.YEAR] == year && event.endTime[Calendar.MONTH] == month - 1
    }

    /**
     * Limits the days WeekView lets the user reach to the range from the first item's start day to
     * the last item's start day. Each limit keeps the current time of day, since only year, month
     * and day are set on a fresh Calendar.
     */
    fun setDateLimits() {
        if (agendaItemList.isEmpty()) return

        val endTime = agendaItemList.maxOrNull()!!.agendaItemHeader.startTime
        val startTime = agendaItemList.minOrNull()!!.agendaItemHeader.startTime
        var minDate :Calendar? = null
        var maxDate :Calendar? = null

        if (endTime != null && startTime != null) {
            minDate = Calendar.getInstance()
            minDate[startTime.get(Calendar.YEAR), startTime.get(Calendar.MONTH)] =
                startTime[Calendar.DAY_OF_MONTH]

            maxDate = Calendar.getInstance()
            maxDate[endTime.get(Calendar.YEAR), endTime.get(Calendar.MONTH)] =
                endTime[Calendar.DAY_OF_MONTH]

            // The following checks keep minDate from ending up after maxDate.
            if (minDate.after(maxDate)) {
                minDate = maxDate
            }

            if (maxDate.before(minDate)) {
                minDate.add(Calendar.DATE, 1)
                maxDate = minDate
            }

            // When both limits are the same moment, maxDate is pushed one day later so the range
            // spans at least one day.
            if (maxDate.equals(minDate)) {
                maxDate.add(Calendar.DATE, 1)
            }

            scheduleView.minDate = null
            scheduleView.maxDate = null
            scheduleView.minDate = minDate
            scheduleView.maxDate = maxDate
        }
    }

    /**
     * Called when the agenda has been fetched successfully via API
     */
    override fun onAgendaSyncSuccess(
        call: Call<List<AgendaItemDto>>,
        response: Response<List<AgendaItemDto>>) {
        Log.d(javaClass.simpleName, "onAgendaSyncSuccess")

        // The callback can arrive after the view is gone, since registration lasts until
        // onDestroy, so UI work is done only while both activity and view exist.
        if ((activity != null) && (view != null)) {
            val list = SyncManager.agendaItemList
            if (list != null) {
                agendaItemList = list
            }
            // Marks the data as fetched so onMonthChange does not start another sync for an empty
            // list.
            SyncManager.data_fetched = true
            setDateLimits()
            scheduleView.notifyDatasetChanged()
            scheduleView.reload()
            // Scrolls only when the sync was not started by the refresh button, then re-arms the
            // flag for the next sync.
            if (scrollToDate) {
                scrollToDate()
            } else {
                scrollToDate = true
            }
        }
    }

    /**
     * Called when the agenda has been fetched unsuccessfully via API
     */
    override fun onAgendaSyncFailure(call: Call<List<AgendaItemDto>>?, t: Throwable) {
        Log.d(javaClass.simpleName, "onAgendaSyncFailure")
        val list = SyncManager.agendaItemList
        // A failed sync still shows the last list SyncManager holds, as long as it is not empty;
        // otherwise the view is left as it is.
        if ((activity != null) && (view != null) && list != null) {

            if (list.isNotEmpty()) {
                agendaItemList = list
                setDateLimits()
                scheduleView.notifyDatasetChanged()
                SyncManager.data_fetched = true
                scrollToDate()
            }
        }
    }

    /**
     * Both styling outcomes restyle the toolbar, so the success and failure paths behave alike.
     */
    override fun onStylingSyncSucess(
        call: Call<List<Styling>>,
        response: Response<List<Styling>>) {
        if ((activity != null) && (view != null)) {
            val act: MainActivity = activity as MainActivity
            val toolbarView: Toolbar? = view?.findViewById(R.id.toolbar)
            act.setToolbarStyle(toolbarView!!)
        }
    }

    override fun onStylingSyncFailure(call: Call<List<Styling>>?, t: Throwable) {
        if ((activity != null) && (view != null)) {
            val act: MainActivity = activity as MainActivity
            val toolbarView: Toolbar? = view?.findViewById(R.id.toolbar)
            act.setToolbarStyle(toolbarView!!)
        }
    }

    /**
     * Saves the event start as the resume point, then opens the item's content: a single entry
     * opens as a page at the current base URL plus its contentUrl, several entries open as a list,
     * and no content does nothing.
     */
    override fun onEventClick(event: WeekViewEvent?, eventRect: RectF?) {
        if (event != null) {
            val preference = PreferenceManager.getDefaultSharedPreferences(context)
            // Stored under RESUME_DATE so that scrollToDate returns to this event when the agenda
            // is shown again.
            val resumeDate = resumeDateFormat.format(event.startTime!!.time)
            preference.edit().putString(RESUME_DATE, resumeDate).apply()

            // The WeekView event id is the agenda item header id set in onMonthChange, so it is
            // used to load the item with its rooms.
            val agendaItemWithRooms = DatabaseHandler.getAgendaItemWithRoomsById(event.id, requireContext())!!
            if (agendaItemWithRooms.content != null) {

                if (agendaItemWithRooms.content != null && agendaItemWithRooms.content?.size == 1) {
                    val act: MainActivity = activity as MainActivity
                    val baseUrl = act.getCurrentUrl(requireContext())
                    val detailUrl: String =
                        baseUrl + agendaItemWithRooms.content!!.get(0).contentUrl

                    if (detailUrl.isNotEmpty()) {
                        (activity as MainActivity).addChildFragment(
                            ContentFragment.newInstance(
                                agendaItemWithRooms.agendaItemHeader.type.title + " / " + agendaItemWithRooms.agendaItemHeader.name,
                                detailUrl,
                                null,
                                true
                            )
                        )
                    }
                } else if (agendaItemWithRooms.content!!.size > 1) {
                    (activity as MainActivity).addChildFragment(
                        ContentListFragment.newInstance(
                            ArrayList(agendaItemWithRooms.content),
                            agendaItemWithRooms,
                            agendaItemWithRooms.agendaItemHeader.headerImg,
                            agendaItemWithRooms.agendaItemHeader.type.title + " / " + agendaItemWithRooms.agendaItemHeader.name,
                            ListType.AGENDA_LIST,
                            true
                        )
                    )
                }
            }
        }
    }

    override fun onEventLongPress(event: WeekViewEvent?, eventRect: RectF?) {

    }

    override fun onEmptyViewLongPress(time: Calendar?) {

    }

    /**
     * Called by WeekView for each month it needs. It refreshes the local list from SyncManager,
     * starts a sync when there are no items and no fetch has happened, and builds one
     * WeekViewEvent per item that starts or ends in that month.
     */
    override fun onMonthChange(newYear: Int, newMonth: Int): MutableList<WeekViewEvent> {
        var list = SyncManager.agendaItemList
        if (list != null && list.isNotEmpty()) {
            agendaItemList = list
        } else if (!SyncManager.data_fetched || SyncManager.agendaItemList == null) {
            SyncManager.syncAgendaWithTokenCheck(false, requireContext())
        }

        val monthList = ArrayList<AgendaItem>()
        for (item in agendaItemList) {
            if (eventMatches(item.agendaItemHeader, newYear, newMonth)) {
                monthList.add(item)
            }
        }

        if (monthList.isNotEmpty()) {
            monthList.sortedWith(AgendaFragmentOnMonthChangeInlinedSortedByClosure())
            scheduleView.notifyDatasetChanged()
        }


        // Each event carries the header id, which onEventClick uses to load the item again, and
        // the header's colours.
        val events = ArrayList<WeekViewEvent>()
        for (item in monthList) {
            val event = WeekViewEvent(
                item.agendaItemHeader.id,
                item.agendaItemHeader.name,
                item.agendaItemHeader.location,
                item.agendaItemHeader.startTime,
                item.agendaItemHeader.endTime,
                item.agendaItemHeader.isAllDay
            )
            event.color = item.agendaItemHeader.color
            event.setTextColor(item.agendaItemHeader.textColor)
            events.add(event)
        }
        return events
    }

    /**
     * The position is read from the view in onPause instead of being tracked on each scroll.
     */
    override fun onFirstVisibleDayChanged(newFirstVisibleDay: Calendar?, oldFirstVisibleDay: Calendar?) {
        return
    }

    /**
     * Moves the view to the day and hour saved by saveScrollingState and returns true; with either
     * value missing it returns false and leaves the view unchanged.
     */
    @Throws(ParseException::class)
    fun restoreScrollingState(): Boolean {
        val preference = PreferenceManager.getDefaultSharedPreferences(context)
        val day = preference.getString(SCROLL_DATE, "")!!
        val hour = preference.getString(SCROLL_HOUR, "")!!

        if (day.isNotEmpty() && hour.isNotEmpty()) {
            val date = scrollDateFormat.parse(day)
            val previousDay = Calendar.getInstance()
            previousDay.time = date!!

            scheduleView.goToDate(previousDay)
            scheduleView.goToHour(hour.toDouble())
            return true
        }

        return false
    }

    /**
     * Nothing is written while WeekView has no first visible day, so an earlier saved state
     * remains.
     */
    private fun saveScrollingState() {
        val preference = PreferenceManager.getDefaultSharedPreferences(context)

        val visibleDay = scheduleView.firstVisibleDay
        val hourDouble = scheduleView.firstVisibleHour

        if (visibleDay != null) {
            val day = scrollDateFormat.format(visibleDay.time)

            preference.edit().putString(SCROLL_HOUR, hourDouble.toString()).apply()
            preference.edit().putString(SCROLL_DATE, day).apply()
        }
    }

    companion object {
        val TITLE = "title"
        val RESUME_DATE = "resume_date"
        val SCROLL_DATE = "scroll_date"
        val SCROLL_HOUR = "scroll_hour"

        /**
         * @param title  String title of agenda
         * @return       AgendaFragment fragment
         */
        fun newInstance(title: String?): AgendaFragment {
            val f = AgendaFragment()
            val args = Bundle()
            args.putString(TITLE, title)
            f.arguments = args
            return f
        }

        /**
         * Clears all three keys, so the next scrollToDate works out its position from the agenda
         * range and today instead of returning to a previous view.
         */
        fun resetSavedScrollingStates(context: Context) {
            val preference = PreferenceManager.getDefaultSharedPreferences(context)

            preference.edit().remove(SCROLL_DATE).apply()
            preference.edit().remove(SCROLL_HOUR).apply()
            preference.edit().remove(RESUME_DATE).apply()
        }
    }
}
