package at.fenvaria.eventbert

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.stub.EventbertServer
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A run of the app as Android runs it, for the start command and the job tests: the stand-in server on a
 * loopback port, the `current_host_url` setting pointing at it, MainActivity launched by the launcher intent, and
 * the activity manager's part (starting what the app starts, handing results back) while the main looper runs.
 */
class AppRun : AutoCloseable {
    /**
     * Port 0 lets the OS pick a free port; port() returns the one chosen.
     */
    val server: EventbertServer = EventbertServer.start(0)
    val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Each controller is paired with its request code, and -1 means it was not started for a
     * result.
     */
    private val stack = ArrayList<Pair<ActivityController<out Activity>, Int>>()
    /**
     * Each started activity maps to the one that started it, which receives its result.
     */
    private val callers = HashMap<Activity, Activity>()

    init {
        // a new process: Robolectric keeps the app's static state from test to test
        MyApplication.isAppInBackground = false
        SyncManager.clearSyncManager()
        SyncManager.accessToken = null
        // Every CopyOnWriteArrayList field of SyncManager is cleared without naming it, so a new
        // list field is covered too.
        for (field in SyncManager::class.java.declaredFields) {
            if (field.type == CopyOnWriteArrayList::class.java) { field.isAccessible = true; (field.get(SyncManager) as MutableList<*>).clear() }
        }
        // commit() stores the value before the app first reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(SyncManager.CURRENT_HOST_URL, "http://127.0.0.1:${server.port()}/").commit()
    }

    val top: Activity get() = stack.last().first.get()

    fun launch(): AppRun {
        start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!, -1)
        return this
    }

    /**
     * A later launch: the event [code] was chosen before (as EventChooserListActivity stores it) and its onboarding
     * up to [onboardingSeen] was shown; returns once the main screen shows its tabs.
     */
    fun launchWithEvent(code: String, onboardingSeen: Int = Int.MAX_VALUE): AppRun {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("url_key", app.getString(R.string.FLAVOR_URL_PREFIX) + code + SyncManager.getFormattedApiVersion())
            .putBoolean("event_chosen", true)
            .putInt(MainActivity.SAVED_ONBOARDING_VERSION, onboardingSeen).commit()
        launch()
        until { (top as? MainActivity)?.findViewById<BottomNavigationView>(R.id.navigation)?.let { it.isShown && it.menu.size() > 0 } == true }
        return this
    }

    fun start(intent: Intent, requestCode: Int, caller: Activity? = stack.lastOrNull()?.first?.get()) {
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<out Activity>
        // setup() takes the activity through create, start and resume.
        val controller = Robolectric.buildActivity(activityClass, intent).setup()
        stack.add(controller to requestCode)
        caller?.let { callers[controller.get()] = it }
    }

    /**
     * An intent reaching the shown (singleTop) activity from outside, as Android hands it on: the activity pauses
     * (and stops, when the app was in the background [fromBackground]), gets it in onNewIntent and shows again.
     */
    fun deliver(intent: Intent, fromBackground: Boolean = false) {
        val controller = stack.last().first
        controller.pause()
        if (fromBackground) controller.stop()
        controller.newIntent(intent.setClass(app, controller.get().javaClass))
        if (fromBackground) controller.restart()
        controller.resume()
    }

    /** Runs the looper and the network until [done] holds (or 30 s pass); returns whether it held. */
    fun until(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 30000
        while (System.currentTimeMillis() < end) {
            step()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** Lets the app run for [ms] milliseconds. */
    fun settle(ms: Long = 1500) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { step(); Thread.sleep(20) }
    }

    // the app's clock goes on with the run's, so that delayed work (splash screen, countdowns) comes due
    private fun step() {
        // idleFor moves the looper clock on by 20 ms and runs whatever comes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        // This loop runs over a copy because start() appends to stack. At most one started
        // activity is handled per step, and an intent with no component is taken and dropped.
        for ((starter, _) in stack.toList()) {
            val started = shadowOf(starter.get()).nextStartedActivityForResult ?: continue
            if (started.intent.component != null) start(started.intent, started.requestCode, starter.get())
            return
        }
        // a finishing activity ends wherever it stands, and its result goes to the one that asked for it
        val index = stack.indexOfLast { it.first.get().isFinishing }
        // Index 0 is never removed, even while finishing, so the stack is never empty and top
        // stays valid.
        if (index > 0) {
            val (controller, requestCode) = stack[index]
            val activity = controller.get()
            val result = shadowOf(activity)
            controller.pause().stop().destroy()
            stack.removeAt(index)
            val caller = callers.remove(activity)
            // As with startActivityForResult, only a request code of 0 or more returns a result,
            // and a destroyed caller gets none.
            if (requestCode >= 0 && caller != null && !caller.isDestroyed) {
                shadowOf(caller).receiveResult(activity.intent, result.resultCode, result.resultIntent)
            }
        }
    }

    /** What the screen shows: the toolbar title, the texts of the visible views, the bottom navigation items. */
    fun screen(): String {
        val out = StringBuilder("[${top.javaClass.simpleName}]\n")
        // A showing dialog covers the activity, so its window is read in its place.
        val root = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
            ?: top.window.decorView
        texts(root, out)
        top.findViewById<BottomNavigationView>(R.id.navigation)?.takeIf { it.isShown }?.let { nav ->
            out.append("tabs: ")
            for (i in 0 until nav.menu.size()) out.append(nav.menu.getItem(i).title).append(" | ")
            out.append('\n')
        }
        return out.toString()
    }

    private fun texts(view: View, out: StringBuilder) {
        // Views that are scrolled off or have no visible area are left out.
        if (!view.isShown || !view.getGlobalVisibleRect(Rect())) return
        if (view is Toolbar && !view.title.isNullOrEmpty()) out.append("title: ").append(view.title).append('\n')
        if (view is TextView && view.text.isNotBlank()) out.append(view.text).append('\n')
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), out)
    }

    /** Taps the row of the list that shows [text], as a finger would. */
    fun tapRow(list: RecyclerView, text: String): Boolean {
        // Only attached rows are searched, so a row scrolled out of view is not found.
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            val found = StringBuilder()
            texts(row, found)
            if (found.contains(text)) return row.performClick()
        }
        return false
    }

    /** Taps the item of the showing dialog's list that reads [text]. */
    fun tapDialogItem(text: String): Boolean {
        val list = find(ShadowDialog.getLatestDialog()?.window?.decorView ?: return false, ListView::class.java)
            ?: return false
        for (i in 0 until list.adapter.count) {
            // The child index matches the adapter position only while the list is unscrolled.
            if (list.adapter.getItem(i).toString() == text) return list.performItemClick(list.getChildAt(i), i, i.toLong())
        }
        return false
    }

    fun <T : View> find(view: View, type: Class<T>): T? {
        if (type.isInstance(view)) return type.cast(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), type)?.let { return it }
        return null
    }

    override fun close() {
        // Activities are torn down from the top down, as Android finishes a task.
        for ((controller, _) in stack.reversed()) controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the process lifecycle's delayed ON_STOP
        server.stop()
    }
}
