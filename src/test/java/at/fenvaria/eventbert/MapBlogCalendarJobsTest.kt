/*
 * Checks the map's proximity alerts, the blog, collections with page progress, calendar
 * subscriptions with their alarms, and the offline screens, each on an app run from AppRun against
 * the local EventbertServer. Tests open a section with MainActivity.navigateToAppLinkTarget, wait
 * with run.until, and read system effects such as notifications, alarms, proximity alerts and
 * stored preferences from Robolectric shadows. The shown helper accepts only resumed fragments and
 * searches in add order, unlike ContentJobsTest's visibility-based search. Rows are matched by an
 * exact TextView text, while AppRun.tapRow matches on contains. The offline tests stop the server
 * and start a new one on the same port, so the app's stored host URL reaches it again.
 */
package at.fenvaria.eventbert

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.onboarding.OnBoardingActivity
import at.fenvaria.eventbert.stub.EventbertServer
import at.fenvaria.eventbert.ui.BlogFragment
import at.fenvaria.eventbert.ui.BlogListFragment
import at.fenvaria.eventbert.ui.CollectionListFragment
import at.fenvaria.eventbert.ui.ContentFragment
import at.fenvaria.eventbert.ui.MapFragment
import at.fenvaria.eventbert.ui.calendar.CalendarFragment
import at.fenvaria.eventbert.ui.calendar.CalendarListFragment
import at.fenvaria.eventbert.ui.offlinescreen.OfflineScreenDialogFragment
import at.fenvaria.eventbert.ui.offlinescreen.OfflineScreenInlineFragment
import at.fenvaria.eventbert.ui.quiz.QuizListFragment
import at.fenvaria.eventbert.util.DeepLinkParser
import at.fenvaria.eventbert.util.PreferenceHelper
import at.fenvaria.eventbert.util.calendar.CalendarReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class MapBlogCalendarJobsTest {

    /**
     * as? gives null rather than throwing when the top activity is not a FragmentActivity, so
     * waits simply go on polling.
     */
    private fun <T : Fragment> shown(run: AppRun, type: Class<T>): T? =
        (run.top as? FragmentActivity)?.let { find(it.supportFragmentManager, type) }

    /**
     * Fragments are searched in the order they were added, depth-first. A child of a fragment that
     * is not resumed can still match if it is resumed itself.
     */
    private fun <T : Fragment> find(fm: FragmentManager, type: Class<T>): T? {
        for (f in fm.fragments) {
            if (type.isInstance(f) && f.isResumed) return type.cast(f)
            find(f.childFragmentManager, type)?.let { return it }
        }
        return null
    }

    /** The row of [list] with a text view reading [text]. */
    private fun row(list: RecyclerView, text: String): View? {
        // Only rows already laid out as children of the RecyclerView are searched, so rows
        // scrolled off screen are not found.
        for (i in 0 until list.childCount) if (hasText(list.getChildAt(i), text)) return list.getChildAt(i)
        return null
    }

    private fun rowIn(run: AppRun, list: RecyclerView, text: String): View {
        // The text is the assertion message, so a timeout names the row that never appeared.
        assertTrue(text, run.until { row(list, text) != null })
        return row(list, text)!!
    }

    /**
     * The whole text must be equal. A TextView holding more than the text does not match.
     */
    private fun hasText(v: View, text: String): Boolean =
        (v is TextView && v.text.toString() == text) ||
            (v is ViewGroup && (0 until v.childCount).any { hasText(v.getChildAt(it), text) })

    /**
     * The posted notifications the NotificationManager shadow keeps for the app.
     */
    private fun notifications(run: AppRun) =
        shadowOf(run.app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun mapTabRegistersProximityAlertsAndReceiverNotifies() {
        // The location permission is granted before the map opens, since the alerts are registered
        // with it in place.
        AppRun().launchWithEvent("DIGI24").use { run ->
            shadowOf(run.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            (run.top as MainActivity).navigateToAppLinkTarget(103, true)
            run.settle(3500) // the app sets the alerts 3 s later
            // 3.5 s of settling lets the app's delayed registration run, and the wait then polls
            // until the list of pending alerts is filled.
            assertTrue(run.until { shown(run, MapFragment::class.java)?.pendingProximityAlerts?.isNotEmpty() == true })
            val alerts = shown(run, MapFragment::class.java)!!.pendingProximityAlerts
            // the Infopoint (502) has no messages and no publish period: no alert
            assertEquals(listOf(501L, 503L), alerts.map { shadowOf(it).savedIntent.getLongExtra("map_item_id", 0) }.sorted())
            // the location service's part: it fires the alert with KEY_PROXIMITY_ENTERING
            for (alert in alerts) alert.send(run.app, 0, Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true))
            // 200 ms let the receiver post its notification.
            run.settle(200)
            // only 501 has a message for entering
            assertEquals(listOf("Willkommen bei den Digitaltagen! Die Registrierung ist gleich links."),
                notifications(run).map { shadowOf(it).contentText.toString() })
        }
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun blogArticlesNewestFirstRefreshPreselectAndEmptyState() {
        // The article id is stored before the blog tab opens, so that opening the tab leads
        // through the blog list and the blog to the article.
        AppRun().launchWithEvent("DIGI24").use { run ->
            DeepLinkParser.setBlogNavigationId(1202, run.app)
            (run.top as MainActivity).navigateToAppLinkTarget(104, true)
            // the preselected article opens through the blog list and the blog
            assertTrue(run.until { shown(run, ContentFragment::class.java) != null })
            // The screen text is the message, so a failure shows what was on screen.
            assertTrue(run.screen(), run.screen().contains("Neue Keynote bestätigt"))
            run.top.onBackPressed()
            assertTrue(run.until { shown(run, BlogFragment::class.java) != null })
            val blog = shown(run, BlogFragment::class.java)!!
            // The adapter order 1202, then 1201, is the newest-first order the test expects.
            assertEquals(listOf(1202L, 1201L), (0 until blog.blogAdapter.itemCount).map { blog.blogAdapter.getItem(it).id })
            blog.swipeRefreshListener.onRefresh()
            // isRefreshing is set at once by onRefresh and is cleared only when the sync ends,
            // which the next wait sees.
            assertTrue(blog.isRefreshing)
            assertTrue(run.until { !blog.isRefreshing })
            run.top.onBackPressed()
            assertTrue(run.until { shown(run, BlogListFragment::class.java) != null })
            val list = shown(run, BlogListFragment::class.java)!!
            // Blog 11 is found by id in the fetched list and clicked by its position. Its blog
            // shows the empty state, as it holds no articles.
            val presse = list.blogList!!.indexOfFirst { it.blogHeader.id == 11L }
            list.listView!!.performItemClick(null, presse, 0)
            assertTrue(run.until { shown(run, BlogFragment::class.java)?.view?.findViewById<View>(R.id.blog_empty_state_screen_layout)?.visibility == View.VISIBLE })
        }
    }

    @Test
    fun collectionsShowPageProgressFromCookieAndQuizzes() {
        // The DEMO event holds the collection with the quiz tour.
        AppRun().launchWithEvent("DEMO").use { run ->
            assertTrue(run.until { SyncManager.styling?.eventApp != null })
            val url = SyncManager.getCurrentHostUrl(run.app) + SyncManager.getFlavorUrl(run.app) + "/collection/6/"
            // The cookie app-<id>.collection.6.page=2 at the collection's URL is where the app
            // reads page progress from.
            android.webkit.CookieManager.getInstance().setCookie(url, "app-${SyncManager.styling!!.eventApp!!.id}.collection.6.page=2")
            (run.top as MainActivity).navigateToAppLinkTarget(606, true)
            assertTrue(run.until { shown(run, CollectionListFragment::class.java) != null })
            val root = shown(run, CollectionListFragment::class.java)!!.requireView()
            val recycler = root.findViewById<RecyclerView>(R.id.collection_list_recycler_view)
            assertTrue(run.until { row(recycler, "Rundgang mit Quiz") != null })
            val progress = row(recycler, "Rundgang mit Quiz")!!.findViewById<ProgressBar>(R.id.collection_progress_bar)
            assertEquals(3, progress.max)
            // With the cookie's page 2 of a three-page collection, the bar's max is 3 and its
            // progress is 2.
            assertEquals(2, progress.progress)
            root.findViewById<View>(R.id.all_quizzes).performClick()
            assertTrue(run.until { shown(run, QuizListFragment::class.java) != null })
            run.top.onBackPressed()
            assertTrue(run.until { shown(run, CollectionListFragment::class.java) != null })
            // The recycler is looked up again after going back, since the fragment may have a new
            // view.
            val again = shown(run, CollectionListFragment::class.java)!!.requireView()
                .findViewById<RecyclerView>(R.id.collection_list_recycler_view)
            assertTrue(run.until { row(again, "Rundgang mit Quiz") != null })
            assertTrue(run.tapRow(again, "Rundgang mit Quiz"))
            assertTrue(run.until { shown(run, ContentFragment::class.java) != null })
        }
    }

    @Test
    @Config(qualifiers = "h2000dp") // a tall screen: the calendars' rows below the upcoming events are laid out
    fun calendarsSubscribeSetsAlarmsReceiverNotifiesAndUnsubscribeCancels() {
        val zone = java.util.TimeZone.getDefault()
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Europe/Vienna")) // the device is where the event is
        // The default time zone is restored in finally, so later tests in the same JVM keep
        // theirs.
        try { calendars() } finally { java.util.TimeZone.setDefault(zone) }
    }

    private fun calendars() {
        AppRun().launchWithEvent("DIGI24").use { run ->
            (run.top as MainActivity).navigateToAppLinkTarget(105, true)
            // A non-null adapter means the calendars were loaded and bound.
            assertTrue(run.until { shown(run, CalendarListFragment::class.java)?.adapter != null })
            val list = shown(run, CalendarListFragment::class.java)!!.recyclerView!!
            // Tapping the favorite icon subscribes to the calendar, whose id 20 then appears in
            // the stored subscriptions.
            rowIn(run, list, "Workshops Tag 1").findViewById<View>(R.id.calendar_list_cell_favorite_icon).performClick()
            run.settle(200)
            assertTrue(PreferenceManager.getDefaultSharedPreferences(run.app)
                .getString(PreferenceHelper.SUBSCRIBED_CALENDARS, "")!!.contains("20"))
            val alarms = shadowOf(run.app.getSystemService(AlarmManager::class.java))
            // Each alarm's trigger time is turned into a Calendar in the default zone, Vienna
            // here, so day and hour read as local time.
            val times = alarms.scheduledAlarms.map { Calendar.getInstance().apply { timeInMillis = it.triggerAtMs } }
            // the all-day hackathon (2030-06-12) at 18:00 the day before; the ML workshop (13:00) an hour before
            assertTrue(times.any { it.get(Calendar.DAY_OF_MONTH) == 11 && it.get(Calendar.HOUR_OF_DAY) == 18 })
            // Exactly two alarms: one per upcoming event of the calendar.
            assertEquals(2, times.size)
            // the upcoming events show; a tap on one opens its content
            rowIn(run, list, "Hackathon (ganztägig)")
            // rowIn waits for the row, and the tap on it opens the event's content page.
            rowIn(run, list, "Einführung in Machine Learning").performClick()
            assertTrue(run.until { shown(run, ContentFragment::class.java) != null })
            run.top.onBackPressed()
            assertTrue(run.until { shown(run, CalendarListFragment::class.java) != null })
            // one calendar's events
            rowIn(run, shown(run, CalendarListFragment::class.java)!!.recyclerView!!, "Workshops Tag 1").performClick()
            // Tapping the calendar row itself, not its icon, opens the calendar's event list.
            assertTrue(run.until { shown(run, CalendarFragment::class.java) != null })
            // an alarm fires: CalendarReceiver's reminder
            alarms.fireAlarm(alarms.scheduledAlarms.first())
            run.settle(200)
            assertEquals(1, notifications(run).size)
            // after a reboot the reminders are set again
            for (a in alarms.scheduledAlarms.toList()) run.app.getSystemService(AlarmManager::class.java).cancel(a.operation)
            CalendarReceiver().onReceive(run.app, Intent(Intent.ACTION_BOOT_COMPLETED))
            // The receiver schedules both reminders again from the stored subscription.
            assertEquals(2, alarms.scheduledAlarms.size)
            run.top.onBackPressed()
            assertTrue(run.until { shown(run, CalendarListFragment::class.java) != null })
            rowIn(run, shown(run, CalendarListFragment::class.java)!!.recyclerView!!, "Workshops Tag 1")
                .findViewById<View>(R.id.calendar_list_cell_favorite_icon).performClick()
            // A second tap on the icon unsubscribes, which clears both the stored id and every
            // alarm.
            assertFalse(PreferenceHelper.isCalendarSubscribed(20, run.app))
            assertEquals(0, alarms.scheduledAlarms.size)
        }
    }

    @Test
    fun offlineScreensRetryAndGoBack() {
        AppRun().launchWithEvent("DIGI24").use { run ->
            (run.top as MainActivity).navigateToAppLinkTarget(105, true)
            assertTrue(run.until { shown(run, CalendarListFragment::class.java)?.adapter != null })
            // The port is kept, so that a server restarted on it matches the host URL stored at
            // launch.
            val port = run.server.port()
            run.server.stop()
            val calendars = shown(run, CalendarListFragment::class.java)!!
            // A refresh with no server reachable puts the inline offline screen in place.
            calendars.swipeRefreshListener.onRefresh()
            assertTrue(run.until { shown(run, OfflineScreenInlineFragment::class.java) != null })
            shown(run, OfflineScreenInlineFragment::class.java)!!.requireView()
                .findViewById<View>(R.id.offline_screen_back_button).performClick()
            // The back button removes the offline screen without retrying.
            assertTrue(run.until { shown(run, OfflineScreenInlineFragment::class.java) == null })
            calendars.swipeRefreshListener.onRefresh()
            assertTrue(run.until { shown(run, OfflineScreenInlineFragment::class.java) != null })
            val again = EventbertServer.start(port)
            try {
                shown(run, OfflineScreenInlineFragment::class.java)!!.requireView()
                    .findViewById<View>(R.id.offline_screen_retry_button).performClick()
                // With the server back on the port, retry reloads and the offline screen goes
                // away. finally stops the new server even if the wait fails.
                assertTrue(run.until { shown(run, OfflineScreenInlineFragment::class.java) == null })
            } finally {
                again.stop()
            }
        }
    }

    @Test
    fun offlineDialogRetriesEventCodesAndFullSync() {
        // The server is stopped before launch, so the very first request, for the event codes,
        // fails, and the offline dialog is found by its class's simple name as tag.
        AppRun().use { run ->
            val port = run.server.port()
            run.server.stop()
            run.launch()
            assertTrue(run.until { (run.top as? FragmentActivity)?.supportFragmentManager?.findFragmentByTag(OfflineScreenDialogFragment::class.java.simpleName) != null })
            var server = EventbertServer.start(port)
            try {
                // The dialog is looked up on each call, as a later failure shows a new fragment
                // under the same tag.
                val dialog = { (run.top as FragmentActivity).supportFragmentManager.findFragmentByTag(OfflineScreenDialogFragment::class.java.simpleName) as OfflineScreenDialogFragment? }
                dialog()!!.requireView().findViewById<View>(R.id.offline_screen_retry_button).performClick()
                // After the retry, the chooser lists the event by its name.
                assertTrue(run.until { run.screen().contains("Digitaltage Linz 2024") })
                // the event's full sync fails while the server is away; the dialog's retry syncs in full
                server.stop()
                // The header button starts the event's full sync, which fails while the server is
                // stopped and brings the dialog back.
                run.top.findViewById<View>(R.id.headerBoxButton).performClick()
                assertTrue(run.until { dialog()?.isResumed == true })
                server = EventbertServer.start(port)
                // The chooser activity is kept, so the wait can tell that it was destroyed after
                // the sync.
                val chooser = run.top
                dialog()!!.requireView().findViewById<View>(R.id.offline_screen_retry_button).performClick()
                // the sync went through: the chooser is done, and the chosen event's onboarding shows over the main screen
                assertTrue(run.until { chooser.isDestroyed && run.top is OnBoardingActivity })
            } finally {
                server.stop()
            }
        }
    }
}
