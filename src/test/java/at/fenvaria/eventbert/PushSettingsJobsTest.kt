/*
 * Drives the whole app through Robolectric, one launched AppRun per test, to check how pushed
 * Firebase messages, the notification inbox, the settings screen, background work and analytics
 * reach storage, the UI and the sync flags. Messages go through push, which builds a RemoteMessage
 * and hands it to a newly set up MyFirebaseMessagingService on a separate thread that is joined
 * before the test goes on. Whether the app counts as in front or in the background is set by
 * setInBackground, which drives ProcessLifecycleOwner's registry, and newProcess puts it in front
 * before every test. Later effects are awaited with run.until or run.settle and read back from the
 * default preferences, the database, SyncFlagManager or Robolectric's shadows.
 */
package at.fenvaria.eventbert

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import at.fenvaria.eventbert.apiclient.BackgroundSyncWorker
import at.fenvaria.eventbert.apiclient.SyncFlagManager
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.Notification
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.notification.MyFirebaseMessagingService
import at.fenvaria.eventbert.ui.ContentFragment
import at.fenvaria.eventbert.ui.EventChooserListActivity
import at.fenvaria.eventbert.ui.NotificationInboxFragment
import at.fenvaria.eventbert.util.PreferenceHelper
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.gms.measurement.AppMeasurement
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** Push messages, the notifications inbox, settings, background work and analytics. */
@RunWith(RobolectricTestRunner::class)
class PushSettingsJobsTest {

    // each test is a new process of the app, in front; Robolectric keeps the process lifecycle across tests
    @Before
    fun newProcess() {
        // ON_START puts the shared registry back in front, so a test that ended stopped, as the
        // background tests do, cannot hand that state to the next test.
        setInBackground(false)
    }

    /**
     * Looked up again on each call, so every read sees what the app has written by then: the
     * token, the new-data flag and the notification switch.
     */
    private fun prefs(run: AppRun) = PreferenceManager.getDefaultSharedPreferences(run.app)

    // Firebase hands the service its messages on a worker thread of its own
    private fun push(vararg data: Pair<String, String>) {
        // A new service per message, made through Robolectric so its onCreate has run before
        // onMessageReceived is called.
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        // The sender string only fills the builder's destination; the pairs become the data map,
        // and a key given twice keeps its last value.
        val message = RemoteMessage.Builder("sender@fcm.googleapis.com").setData(mapOf(*data)).build()
        // join blocks until onMessageReceived returns, so the next line sees everything the
        // handler did on its own thread; work the handler only starts still has to be awaited.
        thread { service.onMessageReceived(message) }.join()
    }

    /**
     * Every notification posted so far, as Robolectric's shadow of the NotificationManager
     * recorded it.
     */
    private fun notifications(run: AppRun) =
        shadowOf(run.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /**
     * Depth first, each parent before its children, so fragments nested in child managers are
     * found too; for example, A holding child B, followed by C, gives A, B, C.
     */
    private fun fragments(fm: FragmentManager): List<Fragment> =
        fm.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }

    // the process's lifecycle as Android moves it (in front: started; in the background: stopped)
    private fun setInBackground(background: Boolean) = (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry)
        .handleLifecycleEvent(if (background) Lifecycle.Event.ON_STOP else Lifecycle.Event.ON_START)

    @Test
    fun pushRefreshCommandsSyncInTheForegroundAndFlagInTheBackground() {
        AppRun().launchWithEvent("DIGI24").use { run ->
            Robolectric.setupService(MyFirebaseMessagingService::class.java).onNewToken("fcm-1")
            // The token given to onNewToken is expected in the default preferences under
            // FCM_TOKEN.
            assertEquals("fcm-1", prefs(run).getString(MyFirebaseMessagingService.FCM_TOKEN, null))

            push("command" to "refreshAllData")
            // The new-data flag is read straight after the join, so onMessageReceived must set it
            // itself; the full sync it starts is only awaited on the next line.
            assertTrue(prefs(run).getBoolean(PreferenceHelper.NEW_DATA_KEY, false))
            assertTrue(run.until { SyncFlagManager.getFullSyncTimestamp(run.app) != null })
            // With every flag and timestamp cleared, each timestamp awaited below can only come
            // from the pushes that follow, not from the full sync above.
            SyncFlagManager.clearAllSyncFlagsAndTimestamps(run.app)
            push("command" to "refreshMapViewItems")
            push("command" to "refreshCalendar", "calendarId" to "20")
            push("command" to "refreshBlog", "blogId" to "11")
            // Each command is tied to its own id: calendarId 20 and blogId 11 must show up as
            // timestamps for exactly those ids.
            assertTrue(run.until { SyncFlagManager.getMapSyncTimestamp(run.app) != null &&
                    SyncFlagManager.getCalendarSyncTimestamp(20, run.app) != null &&
                    SyncFlagManager.getBlogSyncTimestamp(11, run.app) != null })
            // A content payload carries the blog item itself as JSON, and the database is read
            // right after the push with no waiting, so the item with id 5555 must be stored by
            // then.
            push("command" to "refreshBlog", "blogId" to "11", "content" to
                    """{"id":5555,"title":"Neu","contentUrl":"content/5555/","category":"news","deleted":false}""")
            assertTrue(DatabaseHandler.getDB().blogDao().getBlogByIdAsync(11)!!.content!!.any { it.id == 5555L })

            // From here the process counts as stopped; the same commands are expected to leave the
            // should-sync flags set, each read at once without waiting, and calendar 21 gets its
            // own flag.
            setInBackground(true)
            push("command" to "refreshAllData")
            push("command" to "refreshMapViewItems")
            push("command" to "refreshCalendar", "calendarId" to "21")
            assertTrue(SyncFlagManager.getShouldDoFullSyncFlag(run.app))
            assertTrue(SyncFlagManager.getShouldDoSyncFlag(SyncManager.SyncTypes.MAP_VIEW_ITEMS, run.app))
            assertTrue(SyncFlagManager.getShouldDoSyncFlag(SyncManager.SyncTypes.CALENDAR, run.app, 21))
        }
    }

    @Test
    fun pushNotifyStoresShowsAndBadgesTheMessage() {
        AppRun().launchWithEvent("DIGI24").use { run ->
            val url = "http://127.0.0.1:${run.server.port()}/content/1001/"
            // The three data keys title, body and contentURL must come back as the title,
            // description and buttonLink of the single stored row.
            push("command" to "notify", "title" to "Einlass", "body" to "Ab 9 Uhr", "contentURL" to url)
            val stored = DatabaseHandler.getDB().notificationDao().getAllNotificationsAsync().single()
            assertEquals(listOf("Einlass", "Ab 9 Uhr", url), listOf(stored.title, stored.description, stored.buttonLink))
            assertTrue(SyncManager.checkForUnreadNotifications(run.app))
            // The posted notification must carry exactly one action, and its PendingIntent's saved
            // intent is the one a tap would send, holding the link under url.
            val readMore = shadowOf(notifications(run).single().actions.single().actionIntent).savedIntent
            assertEquals(MyFirebaseMessagingService.NOTIFICATION_ACTION, readMore.action)
            assertEquals(url, readMore.getStringExtra("url"))
            // The badge is awaited rather than read at once, unlike the stored row and the unread
            // flag above.
            assertTrue(run.until { run.top.findViewById<View>(R.id.notification_badge).visibility == View.VISIBLE })
        }
    }

    @Test
    fun pushActivateAccountOpensTheActivationLink() {
        AppRun().launchWithEvent("DIGI24").use { run ->
            push("command" to "activateAccount", "activationLink" to "http://127.0.0.1:${run.server.port()}/activate/k42/")
            // Passes only once the server reports k42 activated, that is once the app has
            // requested the pushed link.
            assertTrue(run.until { run.server.activated("k42") })
        }
    }

    @Test
    fun inboxListsNewestFirstOpensTargetsMarksReadAndDeletesAll() {
        AppRun().launchWithEvent("DIGI24").use { run ->
            val now = System.currentTimeMillis()
            val link = "http://127.0.0.1:${run.server.port()}/content/1001/"
            // google.sent_time sets each message's sent time in milliseconds; Alt is one day
            // (86,400,000 ms) older than Neu and arrives first, so newest-first must reorder them.
            push("command" to "notify", "title" to "Alt", "google.sent_time" to (now - 86400000L).toString())
            push("command" to "notify", "title" to "Neu", "contentURL" to link, "google.sent_time" to now.toString())
            val nav = run.top.findViewById<BottomNavigationView>(R.id.navigation)
            // Leaves the first tab before the inbox opens; the tap on the notification's button
            // later must move the selection to item 101.
            nav.selectedItemId = nav.menu.getItem(1).itemId
            run.settle(500)

            // Clicks the toolbar action, waits, then finds the inbox among all fragments, nested
            // ones included; single fails if there is none or more than one.
            fun openInbox(): NotificationInboxFragment {
                run.top.findViewById<View>(R.id.action_notification).performClick()
                run.settle(500)
                return fragments((run.top as MainActivity).supportFragmentManager)
                    .filterIsInstance<NotificationInboxFragment>().single()
            }
            val inbox = openInbox()
            // Each entry that is not a Notification is written as #, so one such entry must come
            // before Neu and another before Alt.
            assertEquals(listOf("#", "Neu", "#", "Alt"),
                inbox.notificationRecyclerAdapter!!.list.map { (it as? Notification)?.title ?: "#" })
            // Opening the inbox by itself must mark both messages read and hide the badge.
            assertTrue(run.until { !SyncManager.checkForUnreadNotifications(run.app) &&
                    run.top.findViewById<View>(R.id.notification_badge).visibility == View.GONE })
            assertTrue(DatabaseHandler.getDB().notificationDao().getAllNotificationsAsync().all { it.isRead })

            val recycler = inbox.requireView().findViewById<RecyclerView>(R.id.notification_inbox_recycler_view)
            // Position 1 holds Neu, the only message with a contentURL; its button must open that
            // content, shown under navigation item 101.
            recycler.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.notification_button).performClick()
            run.settle(500)
            assertEquals(101, nav.selectedItemId)

            // The inbox is opened again and delete-all asks for confirmation; the table is
            // expected empty after its positive button.
            openInbox().requireView().findViewById<View>(R.id.notification_inbox_delete_all).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            run.settle(300)
            assertTrue(DatabaseHandler.getDB().notificationDao().getAllNotificationsAsync().isEmpty())
        }
    }

    @Test
    fun settingsSwitchFeedbackPrivacyReloadEnvironmentAndEventSwitch() {
        AppRun().launchWithEvent("DIGI24").use { run ->
            val main = run.top as MainActivity
            fun openSettings() {
                // Reopens the settings screen; it is called again after each step that leaves it.
                main.navigateToSettingsFragment(R.id.navigation_settings.toLong(), R.id.navigation_settings, false)
                run.settle(500)
            }
            openSettings()

            main.findViewById<SwitchCompat>(R.id.swNotification).performClick()
            // The preference is read with a default of true, so false proves that the click stored
            // a value; a notify push then must post no system notification.
            assertFalse(prefs(run).getBoolean(run.app.getString(R.string.pref_notifications_active), true))
            push("command" to "notify", "title" to "Leise")
            assertTrue(notifications(run).isEmpty())

            main.findViewById<View>(R.id.tvFeedbackMail).performClick()
            // The feedback link starts a chooser, so the mail intent checked is the one in its
            // EXTRA_INTENT, not the started intent itself.
            val mail = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SENDTO, mail.action)
            assertTrue(mail.data.toString().startsWith("mailto:"))

            main.findViewById<View>(R.id.tvReloadData).performClick()
            // Reload clears the full sync timestamp and the stored notifications at once, both
            // read without waiting; the new full sync then sets the timestamp again.
            assertNull(SyncFlagManager.getFullSyncTimestamp(run.app))
            assertTrue(DatabaseHandler.getDB().notificationDao().getAllNotificationsAsync().isEmpty())
            assertTrue(run.until { SyncFlagManager.getFullSyncTimestamp(run.app) != null })

            openSettings()
            // five taps on the version: the loopback host is none of the code's hosts, so it stays; the data goes
            SyncManager.setUnreadNotification(true, run.app)
            val version = main.findViewById<TextView>(R.id.tvAppVersion)
            // Each tap is an ACTION_DOWN at time t and an ACTION_UP 10 ms later sent straight to
            // the view, as a finger would make them; five in a row are needed.
            repeat(5) {
                val t = SystemClock.uptimeMillis()
                version.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
                version.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 0f, 0f, 0))
            }
            run.settle(1000)
            assertFalse(SyncManager.checkForUnreadNotifications(run.app))
            assertTrue(run.until { SyncFlagManager.getFullSyncTimestamp(run.app) != null })

            openSettings()
            // The event switch brings the chooser to the top; main keeps its views, so the privacy
            // link is clicked there afterwards.
            main.findViewById<View>(R.id.tvSwitchEvent).performClick()
            assertTrue(run.until { run.top is EventChooserListActivity })

            main.findViewById<View>(R.id.tvPrivacyPolicy).performClick()
            assertTrue(run.until { fragments(main.supportFragmentManager).any { it is ContentFragment } })
        }
    }

    @Test
    fun backgroundWorkIsEnqueuedCancelledAndRunsAFullSync() {
        AppRun().launchWithEvent("DIGI24").use { run ->
            val work = WorkManager.getInstance(run.app)
            setInBackground(true)
            // Going to the background must enqueue the unique sync work and returning to the front
            // must cancel it; get waits up to five seconds, and single fails if the name holds
            // more than one work.
            assertEquals(WorkInfo.State.ENQUEUED, work.getWorkInfosForUniqueWork(MyApplication.BACKGROUND_SYNC_WORK_NAME)
                .get(5, TimeUnit.SECONDS).single().state)
            setInBackground(false)
            assertEquals(WorkInfo.State.CANCELLED, work.getWorkInfosForUniqueWork(MyApplication.BACKGROUND_SYNC_WORK_NAME)
                .get(5, TimeUnit.SECONDS).single().state)

            // With the flags cleared, the timestamp awaited at the end can only come from the
            // worker run here.
            SyncFlagManager.clearAllSyncFlagsAndTimestamps(run.app)
            val wm = WorkManagerImpl.getInstance(run.app)
            // The worker is built by hand from WorkManager's own executors, factory and updaters,
            // with a random id, empty input, no tags and run attempt 0, so doWork can be called
            // directly.
            val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0,
                wm.configuration.executor, wm.workTaskExecutor, wm.configuration.workerFactory,
                WorkProgressUpdater(wm.workDatabase, wm.workTaskExecutor),
                WorkForegroundUpdater(wm.workDatabase, wm.processor, wm.workTaskExecutor))
            var result: ListenableWorker.Result? = null
            // doWork runs off the main thread and is joined, so result holds its return value
            // before the assertion.
            thread { result = BackgroundSyncWorker(run.app, params).doWork() }.join()
            assertEquals(ListenableWorker.Result.success(), result)
            assertTrue(run.until { SyncFlagManager.getFullSyncTimestamp(run.app) != null })
        }
    }

    @Test
    fun appUpdateSetsTheFullSyncFlagWhichTheNextSyncHonours() {
        val app = androidx.test.core.app.ApplicationProvider.getApplicationContext<MyApplication>()
        // Read on the application object before any AppRun launches, the flag must already be set;
        // the first launch's sync must then clear it and record a timestamp.
        assertTrue(SyncFlagManager.getShouldDoFullSyncFlag(app))
        AppRun().launchWithEvent("DIGI24").use { run ->
            assertTrue(run.until { !SyncFlagManager.getShouldDoFullSyncFlag(run.app) })
            assertNotNull(SyncFlagManager.getFullSyncTimestamp(run.app))
        }
    }

    @Test
    fun analyticsLogsTheAppsEventsWithTheirParameters() {
        AppRun().launchWithEvent("DIGI24").use { run ->
            // what Firebase Analytics takes in, as the listeners registered with it get it
            val logged = CopyOnWriteArrayList<Bundle>()
            // Every event the app logs reaches this listener, which keeps only menu-item-selected
            // ones; CopyOnWriteArrayList lets it add while the test reads.
            AppMeasurement.getInstance(run.app).registerOnMeasurementEventListener(object : AppMeasurement.OnEventListener {
                override fun onEvent(origin: String, name: String, params: Bundle, timestamp: Long) {
                    if (name == run.app.getString(R.string.fa_menuItem_selected)) logged.add(params)
                }
            })
            // Selecting item 104 directly must log its id as the string 104, its title Neuigkeiten
            // and index 3.
            run.top.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = 104
            assertTrue(run.until { logged.any { it.getString(FirebaseAnalytics.Param.ITEM_ID) == "104" } })
            val params = logged.first { it.getString(FirebaseAnalytics.Param.ITEM_ID) == "104" }
            assertEquals("Neuigkeiten", params.getString(FirebaseAnalytics.Param.ITEM_NAME))
            assertEquals(3L, params.getLong(run.app.getString(R.string.fa_menuItem_selectedIndex)))
        }
    }
}
