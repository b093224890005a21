/*
 * Robolectric tests that start the app for the event DIGI24, wait until it has five bottom tabs
 * and five agenda items, and then drive the agenda, reminder links, boot and alarm handling, the
 * favourites list and the rooms list through the UI. The helpers switch tabs, find the visible
 * fragment of a type through nested fragment managers, tap list rows by their text, move agenda
 * items into the future and record drawn rounded rectangles so items can be located on the
 * schedule. Every test closes its AppRun through use and waits with until, whose result is always
 * asserted.
 */
package at.fenvaria.eventbert

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.CookieManager
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.preference.PreferenceManager
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.FavoriteReference
import at.fenvaria.eventbert.ui.AgendaFragment
import at.fenvaria.eventbert.ui.ContentFragment
import at.fenvaria.eventbert.ui.ContentListFragment
import at.fenvaria.eventbert.ui.FavoritesFragment
import at.fenvaria.eventbert.ui.RoomsFragment
import at.fenvaria.eventbert.util.PreferenceHelper
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.distance.CurveFittedDistanceCalculator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

/** Agenda, favourites, reminders and rooms, each from the app's start against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AgendaJobsTest {

    /** The app started with DIGI24 once its tabs and agenda are there. */
    private fun started(): AppRun = AppRun().launchWithEvent("DIGI24").also { run ->
        assertTrue(run.until {
            // Both counts must hold before any test goes on; openFromMore relies on tab index 4
            // being the fifth of these tabs.
            run.top.findViewById<BottomNavigationView>(R.id.navigation).menu.size() == 5 && SyncManager.agendaItemList?.size == 5
        })
    }

    /**
     * Selecting the item id goes through the navigation listener as a user's tap would; the settle
     * afterwards gives the new fragment time to show.
     */
    private fun AppRun.tab(i: Int) {
        val nav = top.findViewById<BottomNavigationView>(R.id.navigation)
        nav.selectedItemId = nav.menu.getItem(i).itemId
        settle(300)
    }

    /**
     * Walks each manager from the last-added fragment backwards, checking a fragment before its
     * children, and returns the first visible instance of the type, or null.
     */
    private fun <T : Fragment> AppRun.shown(type: Class<T>): T? {
        fun walk(fm: FragmentManager): T? {
            for (f in fm.fragments.reversed()) {
                if (type.isInstance(f) && f.isVisible) return type.cast(f)
                // Only added fragments are searched further; a hit below them returns at once.
                if (f.isAdded) walk(f.childFragmentManager)?.let { return it }
            }
            return null
        }
        return walk((top as FragmentActivity).supportFragmentManager)
    }

    /** Taps the row of [list] whose texts contain [text]. */
    private fun AppRun.tapItem(list: ListView, text: String): Boolean {
        // Rows are built fresh from the adapter without a reused view, so rows outside the visible
        // area are found too; the click carries the adapter's item id.
        for (i in 0 until list.adapter.count) {
            val row = list.adapter.getView(i, null, list)
            if (row.texts().contains(text)) return list.performItemClick(row, i, list.adapter.getItemId(i))
        }
        return false
    }

    /**
     * Appends the text of every TextView below the view, depth first, one per line, so checks on a
     * row can use contains.
     */
    private fun View.texts(): String = StringBuilder().also { out ->
        fun walk(v: View) {
            if (v is TextView) out.append(v.text).append('\n')
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(this)
    }.toString()

    private fun AppRun.openFromMore(title: String) {
        tab(4)
        val list = top.findViewById<ListView>(R.id.moreMenuListView)
        assertTrue(tapItem(list, title))
        settle(500)
    }

    /** The event's items moved by whole days so that the [ids] start after now (as a coming event's would). */
    private fun upcoming(vararg ids: Long) {
        // Target is this moment one day ahead; start and end move by the same number of days, so
        // each item keeps its length, and the Calendar objects in SyncManager's list are changed
        // in place.
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DATE, 1) }
        for (item in SyncManager.agendaItemList!!.filter { it.agendaItemHeader.id in ids }) {
            val start = item.agendaItemHeader.startTime
            // Whole days from start to tomorrow, plus one. Example: a start 3.5 days before
            // tomorrow gives 3 + 1 = 4 days, landing half a day after tomorrow; a start already
            // after tomorrow still moves by at least one day, since the division truncates toward
            // zero.
            val days = ((tomorrow.timeInMillis - start.timeInMillis) / 86400000L).toInt() + 1
            start.add(Calendar.DATE, days)
            item.agendaItemHeader.endTime.add(Calendar.DATE, days)
        }
    }

    /**
     * The latest dialog cast to AlertDialog; which is a DialogInterface button constant.
     */
    private fun lastDialogButton(which: Int) =
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which)

    /**
     * A 1x1 canvas that only records drawRoundRect calls; the rectangle is copied so that a RectF
     * reused by the drawer cannot change entries already recorded.
     */
    private class DrawnEvents : Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
        val rects = ArrayList<Pair<RectF, Int>>()
        override fun drawRoundRect(rect: RectF, rx: Float, ry: Float, paint: Paint) {
            rects.add(RectF(rect) to paint.color)
        }
    }

    private fun tap(view: View, x: Float, y: Float) {
        // Down and up at the same spot 50 ms apart, short enough to count as a tap and not a long
        // press.
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    @Test
    fun agendaShowsItemsAtTheirDayAndHourAndOpensTheirContent() {
        started().use { run ->
            run.tab(1)
            run.settle(300)
            // Waits for five loaded items and a laid-out schedule, so the rectangles drawn below
            // have real positions.
            assertTrue(run.until { run.shown(AgendaFragment::class.java)?.let { it.agendaItemList.size == 5 && it.scheduleView.width > 0 } == true })
            val agenda = run.shown(AgendaFragment::class.java)!!
            val week = agenda.scheduleView
            // between the first and the last item's day
            assertEquals("12.06.2024", agenda.scrollDateFormat.format(week.minDate.time))
            assertEquals("13.06.2024", agenda.scrollDateFormat.format(week.maxDate.time))
            assertEquals("12.06.2024", agenda.scrollDateFormat.format(week.firstVisibleDay.time))
            val canvas = DrawnEvents()
            week.draw(canvas)
            // Colours are compared without alpha; keynotes are sorted by their left edge, i.e. by
            // day column, and talks by their top, i.e. by time.
            val keynotes = canvas.rects.filter { it.second and 0xFFFFFF == 0xE2001A }.map { it.first }.sortedBy { it.left }
            val talks = canvas.rects.filter { it.second and 0xFFFFFF == 0x1178F2 }.map { it.first }.sortedBy { it.top }
            // The message lists the view size and every drawn colour, to help when the count
            // differs.
            assertEquals("${week.width}x${week.height} " + canvas.rects.map { Integer.toHexString(it.second) }, 2, keynotes.size)
            assertEquals(2, talks.size)
            // Two keynotes, two talks and one rectangle of this third colour together make the
            // five agenda items.
            assertEquals(1, canvas.rects.count { it.second and 0xFFFFFF == 0x2E7D32 })
            // 12 June 9:00 and 13 June 9:00: same hour, next day's column; the 10:30 talk 1.5 hours lower
            assertEquals(keynotes[0].top, keynotes[1].top, 0.5f)
            assertTrue(keynotes[1].left >= keynotes[0].right)
            assertEquals(1.5f * week.hourHeight, talks[0].top - keynotes[0].top, 0.5f)

            // refresh syncs again
            agenda.toolbarRefresh.performClick()
            // scrollToDate is false right after the click and must turn true within until.
            assertFalse(agenda.scrollToDate)
            assertTrue(run.until { agenda.scrollToDate })

            // one content: its page; several (Speed-Networking): the content list
            tap(week, keynotes[0].centerX(), keynotes[0].top + 5)
            assertTrue(run.until { run.shown(ContentFragment::class.java)?.entryUrl?.endsWith("/content/1101/") == true })
            run.top.onBackPressed()
            assertTrue(run.until { run.shown(AgendaFragment::class.java) != null })
            val again = run.shown(AgendaFragment::class.java)!!.scheduleView
            // Scrolls to 15:00 and draws again; the lowest rectangle in the talk colour is then
            // taken as the item with several contents.
            again.goToHour(15.0)
            run.settle(200)
            val drawn = DrawnEvents()
            again.draw(drawn)
            val networking = drawn.rects.filter { it.second and 0xFFFFFF == 0x1178F2 }.maxByOrNull { it.first.top }!!.first
            tap(again, networking.centerX(), networking.top + 5)
            assertTrue(run.until { run.shown(ContentListFragment::class.java) != null })
            run.top.onBackPressed()

            // the scroll position is kept across visits
            assertTrue(run.until { run.shown(AgendaFragment::class.java) != null })
            // The hour set before leaving must be stored under SCROLL_HOUR as the string 12.0 when
            // switching tabs and must come back as firstVisibleHour, within 0.01, on return.
            run.shown(AgendaFragment::class.java)!!.scheduleView.goToHour(12.0)
            run.tab(0)
            assertEquals("12.0", PreferenceManager.getDefaultSharedPreferences(run.app).getString(AgendaFragment.SCROLL_HOUR, ""))
            run.tab(1)
            assertTrue(run.until { run.shown(AgendaFragment::class.java) != null })
            assertEquals(12.0, run.shown(AgendaFragment::class.java)!!.scheduleView.firstVisibleHour, 0.01)
        }
    }

    @Test
    fun reminderLinkSetsFavouriteReminderCookieAndOffersConflictChoices() {
        started().use { run ->
            upcoming(204)
            val start = SyncManager.getAgendaItemById(204)!!.agendaItemHeader.startTime.timeInMillis
            // Base URL of the current host; the content page and all reminder links below are
            // built from it.
            val base = (run.top as MainActivity).getCurrentUrl(run.app)
            (run.top as MainActivity).addChildFragment(ContentFragment.newInstance("Speed-Networking", base + "content/1104/", null, true))
            assertTrue(run.until { run.shown(ContentFragment::class.java)?.webView != null })
            val webView = run.shown(ContentFragment::class.java)!!.webView!!
            // The WebViewClient is called directly, as the page would be when following a link;
            // true means the app handled the URL itself.
            val client = shadowOf(webView).webViewClient
            fun link(content: Long) = client.shouldOverrideUrlLoading(webView, base + "reminder/add?agendaitem_id=204&content_id=$content")

            // an item the app's agenda does not hold sets nothing
            assertTrue(client.shouldOverrideUrlLoading(webView, base + "reminder/add?agendaitem_id=299&content_id=1104"))
            assertTrue(PreferenceHelper.loadFavorites(run.app).isNullOrEmpty())

            // Expected alarm: 5 minutes (5 × 60000 ms) before the item's start, so a 10:00 start
            // gives 9:55.
            assertTrue(link(1104))
            assertEquals(listOf(1104L), PreferenceHelper.loadFavorites(run.app)!!.map { it.contentId })
            val alarms = shadowOf(run.app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
            assertEquals(listOf(start - 5 * 60000), alarms.scheduledAlarms.map { it.triggerAtTime })
            assertTrue(CookieManager.getInstance().getCookie(SyncManager.getCurrentHostUrl(run.app))
                .contains("_agendaItem-204_content-1104=favSet"))
            // its expiry date is an attribute of that cookie, not a cookie of its own
            assertFalse(CookieManager.getInstance().getCookie(SyncManager.getCurrentHostUrl(run.app)).contains("expires="))
            assertEquals("A reminder has been set for \"Speed-Networking\".", ShadowToast.getTextOfLatestToast())

            // the other content of the same item overlaps it: "Replace" swaps them
            assertTrue(link(1106))
            run.settle(200)
            assertEquals("Replace", lastDialogButton(DialogInterface.BUTTON_NEUTRAL).text.toString())
            lastDialogButton(DialogInterface.BUTTON_NEUTRAL).performClick()
            run.settle(200)
            assertEquals(listOf(1106L), PreferenceHelper.loadFavorites(run.app)!!.map { it.contentId })
            assertEquals(listOf(start - 5 * 60000), alarms.scheduledAlarms.map { it.triggerAtTime })
            // the same favourite again: "Remove" removes it
            assertTrue(link(1106))
            run.settle(200)
            assertEquals("Remove", lastDialogButton(DialogInterface.BUTTON_POSITIVE).text.toString())
            lastDialogButton(DialogInterface.BUTTON_POSITIVE).performClick()
            run.settle(200)
            assertTrue(PreferenceHelper.loadFavorites(run.app)!!.isEmpty())
            assertTrue(alarms.scheduledAlarms.isEmpty())
        }
    }

    @Test
    fun reminderFiresWhenNotificationsAreOnAndIsSetAgainAfterBoot() {
        started().use { run ->
            upcoming(205)
            // Two favourites are saved, but only 205 has been moved ahead by upcoming, so the boot
            // must bring back exactly one alarm.
            PreferenceHelper.saveFavorites(run.app, listOf(FavoriteReference(1101, 201), FavoriteReference(1105, 205)))
            val alarms = shadowOf(run.app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
            val manager = run.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val notifications = shadowOf(manager)

            // after a reboot only the coming favourite's reminder is set again
            run.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            run.settle(200)
            val start = SyncManager.getAgendaItemById(205)!!.agendaItemHeader.startTime.timeInMillis
            assertEquals(listOf(start - 5 * 60000), alarms.scheduledAlarms.map { it.triggerAtTime })

            // Fires the alarm by sending its PendingIntent directly.
            alarms.scheduledAlarms[0].operation!!.send()
            run.settle(200)
            assertEquals(1, notifications.allNotifications.size)
            assertTrue(shadowOf(notifications.allNotifications[0]).contentText.startsWith("Keynote: Sicherheit im Netz starts at"))

            // cancelAll clears the first notification so that the later check for emptiness is
            // meaningful; commit writes the preference at once, before the alarm is sent again
            // with notifications off.
            manager.cancelAll()
            PreferenceManager.getDefaultSharedPreferences(run.app).edit()
                .putBoolean(run.app.getString(R.string.pref_notifications_active), false).commit()
            alarms.scheduledAlarms[0].operation!!.send()
            run.settle(200)
            assertTrue(notifications.allNotifications.isEmpty())
        }
    }

    @Test
    fun favouritesTabGroupsByDayOpensAndDeletesAndShowsTheTutorialWhenEmpty() {
        started().use { run ->
            PreferenceHelper.saveFavorites(run.app, listOf(FavoriteReference(1105, 205), FavoriteReference(1101, 201)))
            run.openFromMore("Meine Favoriten")
            assertTrue(run.until { run.shown(FavoritesFragment::class.java) != null })
            var list = run.shown(FavoritesFragment::class.java)!!.listView
            val rows = (0 until list.adapter.count).map { list.adapter.getView(it, null, list).texts().trim() }
            assertTrue(rows[0].startsWith("Wednesday, 12. June 2024"))
            assertTrue(rows[1].contains("Keynote: Digitale Zukunft gestalten"))
            assertTrue(rows[2].startsWith("Thursday, 13. June 2024"))
            assertTrue(rows[3].contains("Keynote: Sicherheit im Netz"))
            // a row handed back for reuse shows its new item
            assertTrue(list.adapter.getView(3, list.adapter.getView(1, null, list), list).texts().contains("Keynote: Sicherheit im Netz"))

            assertTrue(run.tapItem(list, "Keynote: Sicherheit im Netz"))
            assertTrue(run.until { run.shown(ContentFragment::class.java)?.entryUrl?.endsWith("/content/1105/") == true })
            run.top.onBackPressed()
            assertTrue(run.until { run.shown(FavoritesFragment::class.java) != null })

            // Deletes the first item row, position 1 after the header, twice; the stored count
            // goes 2 → 1 → 0, and the list is fetched again in each round.
            for (expected in listOf(1, 0)) {
                list = run.shown(FavoritesFragment::class.java)!!.listView
                list.adapter.getView(1, null, list).findViewById<View>(R.id.deleteButton).performClick()
                assertEquals("Remove", lastDialogButton(DialogInterface.BUTTON_POSITIVE).text.toString())
                lastDialogButton(DialogInterface.BUTTON_POSITIVE).performClick()
                run.settle(200)
                assertEquals(expected, PreferenceHelper.loadFavorites(run.app)!!.size)
            }
            // With no favourites left, the placeholder shows and the list is gone.
            val view = run.shown(FavoritesFragment::class.java)!!.requireView()
            assertEquals(View.VISIBLE, view.findViewById<View>(R.id.placeholderText).visibility)
            assertEquals(View.GONE, view.findViewById<View>(R.id.favoriteListView).visibility)
        }
    }

    @Test
    fun roomsTabMarksTheRoomOfTheNearestBeaconAndOpensARoom() {
        started().use { run ->
            shadowOf(run.app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
            run.openFromMore("Räume")
            assertTrue(run.until { run.shown(RoomsFragment::class.java) != null })
            val rooms = run.shown(RoomsFragment::class.java)!!
            val manager = BeaconManager.getInstanceForApplication(run.app)
            // Waits until the fragment has registered itself as a ranging notifier.
            assertTrue(run.until { manager.rangingNotifiers.contains(rooms) })

            // what the AltBeacon service hands over after a scan: the app's region, two of its beacons and a closer one of no room
            Beacon.setDistanceCalculator(CurveFittedDistanceCalculator(0.42093, 6.9476, 0.54992))
            // All beacons share the fragment's UUID and major 3 and differ only in minor and RSSI;
            // a stronger RSSI means a closer beacon.
            fun beacon(minor: String, rssi: Int) = Beacon.Builder().setId1(RoomsFragment.BEACON_UUID).setId2("3")
                .setId3(minor).setRssi(rssi).setTxPower(-59).build()
            val region = manager.rangedRegions.single()
            // Minor 7 is the strongest but belongs to no room, so the stronger of the two room
            // beacons decides: its room is shown bold and currentRoom becomes 302.
            for (notifier in manager.rangingNotifiers) notifier.didRangeBeaconsInRegion(listOf(beacon("1", -85), beacon("2", -60), beacon("7", -50)), region)
            run.settle(200)
            val list = rooms.listView
            // A room counts as marked when the typeface style of its title TextView is bold.
            fun bold(title: String) = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
                .first { it.texts().contains(title) }.findViewById<TextView>(R.id.roomListCellTitle).typeface?.style == Typeface.BOLD
            assertTrue(bold("Workshopraum A"))
            assertFalse(bold("Großer Saal"))
            assertEquals(302L, rooms.currentRoom)

            // Tapping a room row opens that room's page, which ends in /room/303.
            assertTrue(run.tapItem(list, "Lounge"))
            assertTrue(run.until { run.shown(ContentFragment::class.java)?.entryUrl?.endsWith("/room/303") == true })
        }
    }
}
