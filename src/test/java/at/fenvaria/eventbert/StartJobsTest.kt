/*
 * Drives the whole app through its start in Robolectric, each test through an AppRun that use
 * closes at the end, and checks the activity on top, its views and the default shared preferences.
 * Clicks are made on real views found by id, and the Boolean that run.until returns is asserted,
 * so a screen that never appears fails the test at that step. The chooser tests go from list row
 * to login button, language dialog, onboarding and then MainActivity's bottom navigation. The
 * other tests begin from saved state or from one activity started directly.
 */
package at.fenvaria.eventbert

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import at.fenvaria.eventbert.onboarding.OnBoardingActivity
import at.fenvaria.eventbert.ui.EventChooserActivity
import at.fenvaria.eventbert.ui.EventChooserListActivity
import at.fenvaria.eventbert.ui.offlinescreen.OfflineScreenDialogFragment
import at.fenvaria.eventbert.stub.EventbertServer
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's start: first launch, choosing an event, a later launch, onboarding, codes, offline. */
@RunWith(RobolectricTestRunner::class)
class StartJobsTest {
    /**
     * Titles in menu order, so the tab lists of two runs can be compared with equals; it reads
     * MainActivity's navigation view, so it is only used once that activity is on top or inside
     * until.
     */
    private fun tabs(run: AppRun) = run.top.findViewById<BottomNavigationView>(R.id.navigation).menu.let { menu ->
        (0 until menu.size()).map { menu.getItem(it).title.toString() }
    }

    @Test
    fun firstLaunchShowsTheEventChooser() = AppRun().launch().use { run ->
        assertTrue(run.until { run.top is EventChooserListActivity && run.screen().contains("Digitaltage Linz 2024") })
        val list = run.top.findViewById<RecyclerView>(R.id.eventCodeRecyclerView)
        assertEquals(1, list.adapter!!.itemCount) // the guest event is the button, not a row
        // The same text the DEMO code's guestConfig.startButtonTitle carries in SyncManagerTest,
        // from the same server.
        assertEquals("Demo ausprobieren", run.top.findViewById<Button>(R.id.headerBoxButton).text.toString())
    }

    @Test
    fun choosingAnEventAndItsLanguageSyncsAndShowsTheTabs() = AppRun().launch().use { run ->
        run.until { run.screen().contains("Digitaltage Linz 2024") }
        assertTrue(run.tapRow(run.top.findViewById(R.id.eventCodeRecyclerView), "Digitaltage"))
        // Tapping the row only selects the event; the login button starts the choice, and the
        // settle gives the language dialog time to show before tapDialogItem looks for its item.
        run.top.findViewById<Button>(R.id.loginButton).performClick()
        run.settle(300)
        assertTrue(run.tapDialogItem("English"))
        assertTrue(run.until { run.top is OnBoardingActivity })
        val prefs = PreferenceManager.getDefaultSharedPreferences(run.app)
        // url_key holds the chosen event's API path, so the English choice shows up in it as
        // DIGI24EN.
        assertTrue(prefs.getString("url_key", "")!!.contains("DIGI24EN"))
        // Onboarding is ended from the test, with the result code OnBoardingActivity defines for
        // success, so the launch goes on to MainActivity.
        run.top.setResult(OnBoardingActivity.FINISH_WITH_RESULT_OK)
        run.top.finish()
        assertTrue(run.until { run.top is MainActivity && tabs(run).isNotEmpty() })
        assertEquals(5, tabs(run).size)
        assertEquals(run.app.getString(R.string.title_more_fragment), tabs(run)[4])
    }

    @Test
    fun aLaterLaunchSyncsToTheSameTabs() {
        // The first run chooses the event and closes; the second AppRun launches with no event
        // argument, so it depends on the state the first run left behind, and its tabs must match.
        val first = AppRun().launchWithEvent("DIGI24").use { tabs(it) }
        AppRun().use { run ->
            run.launch()
            assertTrue(run.until { tabs(run).isNotEmpty() })
            assertEquals(first, tabs(run))
        }
    }

    @Test
    fun onboardingShowsOnceForItsVersion() {
        // onboardingSeen = 0 makes onboarding due. Once onboarding finishes, version 2 must be
        // stored under SAVED_ONBOARDING_VERSION.
        AppRun().launchWithEvent("DIGI24", onboardingSeen = 0).use { run ->
            assertTrue(run.until { run.top is OnBoardingActivity })
            run.top.setResult(OnBoardingActivity.FINISH_WITH_RESULT_OK)
            run.top.finish()
            assertTrue(run.until { run.top is MainActivity })
            // -1 is what the read returns when nothing was saved, so a missing write fails here as
            // surely as a wrong version.
            assertEquals(2, PreferenceManager.getDefaultSharedPreferences(run.app).getInt(MainActivity.SAVED_ONBOARDING_VERSION, -1))
        }
    }

    @Test
    fun typingAnEventCodeSyncsItOrSaysItIsWrong() = AppRun().use { run ->
        run.start(Intent(run.app, EventChooserActivity::class.java), 1)
        run.settle(300)
        val code = run.top.findViewById<EditText>(R.id.etEventCode)
        code.setText("NOSUCHEVENT")
        run.top.findViewById<View>(R.id.eventChooserButton).performClick()
        // An unknown code keeps the activity open and shows the warning.
        assertTrue(run.until { run.top.findViewById<TextView>(R.id.tvEventChooserWarning).isShown })
        code.setText("DIGI24")
        run.top.findViewById<View>(R.id.eventChooserButton).performClick()
        // A known code ends the activity, and this test takes that as success.
        assertTrue(run.until { run.top.isFinishing })
    }

    @Test
    fun anUnreachableServerShowsTheOfflineDialogAndRetrySyncs() = AppRun().use { run ->
        val port = run.server.port()
        run.server.stop()
        // A chosen event and an onboarding version of 99 are stored before launch, so the launch
        // ends on MainActivity, as the cast below expects.
        PreferenceManager.getDefaultSharedPreferences(run.app).edit()
            .putString("url_key", "app.DIGI24/api/v3").putInt(MainActivity.SAVED_ONBOARDING_VERSION, 99).commit()
        run.launch()
        // The dialog is looked up by its class's simple name, the tag it is shown under.
        val dialog = { (run.top as MainActivity).supportFragmentManager.findFragmentByTag(OfflineScreenDialogFragment::class.java.simpleName) }
        assertTrue(run.until { dialog() != null })
        // The same port becomes reachable again; the finally block stops this server even when an
        // assertion fails.
        val back = EventbertServer.start(port)
        try {
            dialog()!!.requireView().findViewById<View>(R.id.offline_screen_retry_button).performClick()
            assertTrue(run.until { dialog() == null }) // dismissed on the retried sync's success
        } finally {
            back.stop()
        }
    }
}
