/*
 * Robolectric tests drive the quiz features end to end: each test launches the app for an event
 * code through AppRun, opens the quiz from the bottom navigation or the More list, and acts as the
 * user or the platform would. Quiz progress lives in the default SharedPreferences as Gson JSON
 * under "quiz_result_<id>". Tests seed these entries before opening a screen and read them back to
 * check scores, answers and the synced flag. Location and beacon input is fed by calling the app's
 * own callbacks directly, reaching private callback fields by reflection. The highscore upload is
 * played out by calling the WebView client's hooks in the order a real load would take.
 */
package at.fenvaria.eventbert

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.QuizResult
import at.fenvaria.eventbert.notification.LocationUpdatesForegroundService
import at.fenvaria.eventbert.ui.quiz.HighscoreUploadFragment
import at.fenvaria.eventbert.ui.quiz.QuizChallengeFragment
import at.fenvaria.eventbert.ui.quiz.QuizFragment
import at.fenvaria.eventbert.ui.quiz.QuizListFragment
import at.fenvaria.eventbert.ui.quiz.QuizResultDialogFragment
import at.fenvaria.eventbert.ui.quiz.QuizStartFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.measurement.AppMeasurement
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.Region
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

/** The quiz jobs, each from the app's start against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class QuizJobsTest {

    /**
     * Both the seeding and the reading of quiz results go through this preferences file, so the
     * tests and the app see the same entries.
     */
    private fun prefs(run: AppRun) = PreferenceManager.getDefaultSharedPreferences(run.app)

    /**
     * Returns null when nothing has been stored for that quiz yet, for example before its first
     * answer.
     */
    private fun result(run: AppRun, quizId: Long): QuizResult? =
        prefs(run).getString("quiz_result_$quizId", null)?.let { Gson().fromJson(it, QuizResult::class.java) }

    /** The fragment of [type] shown anywhere in the top activity. */
    private fun <T : Fragment> frag(run: AppRun, type: Class<T>): T? {
        // Depth-first search that checks a fragment before its children and stops at the first
        // match in list order. Being added is enough to match, so a hidden fragment still counts,
        // unlike the content tests' visibility check.
        fun search(list: List<Fragment>): T? {
            for (f in list) {
                if (type.isInstance(f) && f.isAdded) return type.cast(f)
                // Only added fragments have their child manager searched, because a detached
                // fragment's children are not part of the screen.
                if (f.isAdded) search(f.childFragmentManager.fragments)?.let { return it }
            }
            return null
        }
        // Only the top activity is searched, so a fragment in an activity left behind by a new
        // start is never found.
        return search((run.top as FragmentActivity).supportFragmentManager.fragments)
    }

    /** A later launch with event [code]; a token of an earlier test's server stays in the process, so it goes first. */
    private fun launch(code: String): AppRun = AppRun().also { SyncManager.clearCurrentToken(it.app) }.launchWithEvent(code)

    /** run.until with more time: the machine is shared by several builds */
    private fun waitFor(run: AppRun, done: () -> Boolean): Boolean = (1..4).any { run.until(done) }

    /** Opens the menu item [title]: its tab, or its row in the "more" tab's list. */
    private fun openMenu(run: AppRun, title: String) {
        // A lambda, not a value, so each use looks the navigation view up again in whatever
        // activity is on top at that moment.
        val nav = { run.top.findViewById<BottomNavigationView>(R.id.navigation) }
        // Four or more items means the event's menu has arrived from the sync. The screen dump is
        // the failure message.
        assertTrue(run.screen(), waitFor(run) { nav().menu.size() >= 4 })
        val menu = nav().menu
        // Titles must match exactly. A menu item that is not a tab gives null and falls through to
        // the More list.
        val item = (0 until menu.size()).map { menu.getItem(it) }.firstOrNull { it.title.toString() == title }
        if (item != null) { nav().selectedItemId = item.itemId; return }
        // The last tab is taken to be More. Its list fills in after the switch, so the row tap is
        // retried inside the wait.
        nav().selectedItemId = menu.getItem(menu.size() - 1).itemId
        assertTrue(waitFor(run) { tapListRow(run, title) })
    }

    /** Taps the row that shows [text] in a shown list, as a finger would. */
    private fun tapListRow(run: AppRun, text: String, view: View = run.top.window.decorView): Boolean {
        // Only laid-out children are searched, and child index i is passed as the adapter
        // position. This holds only while the list's first row sits at its top.
        if (view is ListView && view.isShown) {
            for (i in 0 until view.childCount) {
                val texts = ArrayList<View>()
                // FIND_VIEWS_WITH_TEXT matches any text that contains the string, ignoring case,
                // so a short title can also hit a longer one.
                view.getChildAt(i).findViewsWithText(texts, text, View.FIND_VIEWS_WITH_TEXT)
                // Returns what performItemClick reports, which is true only when the list has an
                // item click listener.
                if (texts.isNotEmpty()) return view.performItemClick(view.getChildAt(i), i, view.adapter.getItemId(i))
            }
        }
        // Returns at the first list anywhere in the tree that taps a row. Lists further on are not
        // tried.
        if (view is ViewGroup) for (i in 0 until view.childCount) if (tapListRow(run, text, view.getChildAt(i))) return true
        return false
    }

    /** Taps the answer row that reads [text] (the question may be scrolled out of sight). */
    private fun tapRow(list: RecyclerView, text: String): Boolean = (0 until list.childCount).map { list.getChildAt(it) }
        .firstOrNull { row -> ArrayList<View>().also { row.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty() }
        ?.performClick() ?: false

    /** Closes the explanation the first challenge at a place shows, with its button. */
    private fun closeInfo(run: AppRun) {
        // The click is retried until the latest dialog carries the info button. Before that the
        // chain yields null and the wait keeps polling.
        assertTrue(waitFor(run) { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.quiz_location_info_button)?.performClick() == true })
        // Gives the dismissal time to finish before the next step looks at the screen.
        run.settle(300)
    }

    /** The shown challenge fragment, once it shows the challenge [id]. */
    private fun challenge(run: AppRun, id: Long): QuizChallengeFragment? = frag(run, QuizChallengeFragment::class.java)
        ?.takeIf { it.isResumed && runCatching { it.currentChallenge.id }.getOrNull() == id }

    /**
     * Callers use this right after a click that opens an AlertDialog. Any other latest dialog
     * fails with a ClassCastException.
     */
    private fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * The toolbar's back button has no id, so it is found by its content description.
     */
    private fun quizBack(run: AppRun) {
        val toolbar = frag(run, QuizFragment::class.java)!!.requireView().findViewById<Toolbar>(R.id.fragment_quiz_toolbar)
        val found = ArrayList<View>()
        // This searches content descriptions, not shown text.
        toolbar.findViewsWithText(found, run.app.getString(R.string.content_label_toolbar_back_button), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        found.first().performClick()
        // Going back is done once the start screen is resumed again.
        assertTrue(waitFor(run) { frag(run, QuizStartFragment::class.java)?.isResumed == true })
    }

    @Test
    fun quizListShowsProgressAndOpensQuiz() {
        launch("DEMO").use { run ->
            val done = QuizResult(3, 3).apply { startDate = Date(); endDate = Date(); reachedPoints = 30 }
            // commit writes synchronously, so the list reads the finished quiz when it is built.
            // Its 30 points must then appear on screen.
            prefs(run).edit().putString("quiz_result_3", Gson().toJson(done)).commit()
            openMenu(run, "Quiz")
            assertTrue(waitFor(run) { frag(run, QuizListFragment::class.java) != null && run.screen().contains("Wissensquiz") })
            assertTrue(run.screen().contains("30"))
            // what Firebase Analytics takes in, as the listeners registered with it get it
            val opened = CopyOnWriteArrayList<Bundle>()
            // Registered before the tap, so the event that opening the quiz logs is caught. The
            // list is thread-safe because events may arrive off the test thread.
            AppMeasurement.getInstance(run.app).registerOnMeasurementEventListener(object : AppMeasurement.OnEventListener {
                override fun onEvent(origin: String, name: String, params: Bundle, timestamp: Long) {
                    // Only the "quiz opened" event is kept. Others are ignored.
                    if (name == run.app.getString(R.string.fa_quiz_opened)) opened.add(params)
                }
            })
            assertTrue(tapListRow(run, "Demo-Quiz"))
            assertTrue(waitFor(run) { frag(run, QuizStartFragment::class.java)?.isResumed == true })
            assertTrue(run.screen().contains("Probiere aus"))
            assertTrue(waitFor(run) { opened.isNotEmpty() })
            // The event carries the quiz's id as a string and its title.
            assertEquals("2", opened.first().getString(FirebaseAnalytics.Param.ITEM_ID))
            assertEquals("Demo-Quiz", opened.first().getString(FirebaseAnalytics.Param.ITEM_NAME))
        }
    }

    @Test
    fun quizStartsContinuesAndRestarts() {
        // After startRally, challenge 11 was skipped and 12 shows, so one answer is stored.
        launch("DIGI24").use { run ->
            startRally(run)
            assertEquals(1, result(run, 1)!!.answers.size)
            closeInfo(run)
            quizBack(run)
            val start = run.top.findViewById<TextView>(R.id.quiz_start_button)
            // With stored answers the start button offers to continue rather than start.
            assertEquals(run.app.getString(R.string.quiz_continue_button), start.text.toString())
            start.performClick()
            // Continuing resumes at 12, the first challenge after the stored answer.
            assertTrue(waitFor(run) { challenge(run, 12) != null })
            quizBack(run)
            run.top.findViewById<View>(R.id.quiz_restart_button).performClick()
            // After the restart dialog's negative button, the quiz shows challenge 11 again and
            // the stored answers are emptied.
            dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            assertTrue(waitFor(run) { challenge(run, 11) != null })
            assertEquals(0, result(run, 1)!!.answers.size)
        }
    }

    @Test
    fun answeringScoresEachTypeAndCompletesTheQuiz() {
        // Quiz 3 of DEMO has one text, one estimation and one multiple-choice challenge, 31 to 33.
        launch("DEMO").use { run ->
            openMenu(run, "Quiz")
            assertTrue(waitFor(run) { tapListRow(run, "Wissensquiz") })
            assertTrue(waitFor(run) { frag(run, QuizStartFragment::class.java)?.isResumed == true })
            run.top.findViewById<View>(R.id.quiz_start_button).performClick()
            assertTrue(waitFor(run) { challenge(run, 31) != null })
            // The answer is lower case and still scores, so the text comparison does not depend on
            // case.
            challenge(run, 31)!!.textAnswer.setText("linz")
            challenge(run, 31)!!.quizAnswerButton.performClick()
            assertTrue(run.screen(), waitFor(run) { run.screen().contains("Richtig! +10 Punkte") })
            dialog().findViewById<View>(R.id.answerDialogOkButton)!!.performClick()
            assertTrue(waitFor(run) { challenge(run, 32) != null })
            // Only the first answer has scored so far: 10 points.
            assertEquals(10, result(run, 3)!!.answers.sumOf { it.points })
            challenge(run, 32)!!.estimationAnswer.setText("500")
            challenge(run, 32)!!.quizAnswerButton.performClick()
            assertTrue(run.screen(), waitFor(run) { run.screen().contains("Leider falsch.") })
            dialog().findViewById<View>(R.id.answerDialogOkButton)!!.performClick()
            assertTrue(waitFor(run) { challenge(run, 33) != null })
            val choices = challenge(run, 33)!!.multipleChoiceRecyclerView
            // The choice list may still be filling in, so the tap is retried.
            assertTrue(waitFor(run) { tapRow(choices, "Nibelungenbrücke") })
            challenge(run, 33)!!.quizAnswerButton.performClick()
            // Whatever the answer dialog says, its OK button leads on. After the last challenge it
            // leads to the result dialog.
            dialog().findViewById<View>(R.id.answerDialogOkButton)!!.performClick()
            assertTrue(waitFor(run) { frag(run, QuizResultDialogFragment::class.java) != null })
            val result = result(run, 3)!!
            // 10 from the text answer, 0 from the wrong estimation and 10 from the choice gives
            // 20.
            assertEquals(20, result.reachedPoints)
            assertTrue(result.endDate != null)
            // 20 of the quiz's 40 points.
            assertTrue(run.screen(), waitFor(run) { run.screen().contains("20 of 40 points") })
        }
    }

    /**
     * "fused" is only the provider name the Location carries.
     */
    private fun location(latitude: Double, longitude: Double) =
        Location("fused").apply { this.latitude = latitude; this.longitude = longitude }

    /** A private member of the app's object: the callback the host (Play services) holds. */
    private fun member(o: Any, name: String): Any = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)!!

    /** Opens DIGI24's rally, starts it and skips its first challenge after the confirmation. */
    private fun startRally(run: AppRun) {
        openMenu(run, "Stadt-Rallye")
        assertTrue(waitFor(run) { frag(run, QuizStartFragment::class.java)?.isResumed == true })
        run.top.findViewById<View>(R.id.quiz_start_button).performClick()
        assertTrue(waitFor(run) { challenge(run, 11) != null })
        challenge(run, 11)!!.quizAnswerButton.performClick()
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertTrue(waitFor(run) { challenge(run, 12) != null })
    }

    /** Starts the rally with location permissions granted: the second challenge waits for its place. */
    private fun startRallyAtPlace(run: AppRun): QuizChallengeFragment {
        // Granted before starting, so the place challenge finds the permissions at once and shows
        // its info dialog.
        shadowOf(run.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        startRally(run)
        closeInfo(run)
        return challenge(run, 12)!!
    }

    @Test
    fun placeAndBeaconUnlockChallenges() {
        launch("DIGI24").use { run ->
            val atPlace = startRallyAtPlace(run)
            // a drag to the left turns the image over to the map
            val interceptor = atPlace.scrollInterceptorView!!
            // Down at x=600, move to x=500, then cancel: a 100 px drag to the left that ends
            // without a tap.
            for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 600f, MotionEvent.ACTION_MOVE to 500f, MotionEvent.ACTION_CANCEL to 500f))
                interceptor.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 500f, 0))
            assertFalse(atPlace.imageFragmentVisible)
            val header = atPlace.questionLocationBasedHeader
            // The fragment's private callback is the one it registers for location updates.
            // Calling it acts as a new fix.
            val callback = member(atPlace, "locationCallback") as LocationCallback
            // This first fix leaves the place header shown, so the challenge stays locked.
            callback.onLocationResult(LocationResult.create(listOf(location(48.3069, 14.2858))))
            assertEquals(View.VISIBLE, header.visibility)
            // This fix unlocks it: the header goes and the text answer appears.
            callback.onLocationResult(LocationResult.create(listOf(location(48.30585, 14.28655))))
            assertTrue(waitFor(run) { header.visibility == View.GONE && atPlace.textAnswerLayout.isShown })
            atPlace.textAnswer.setText("Pestsäule")
            atPlace.quizAnswerButton.performClick()
            assertTrue(waitFor(run) { run.screen().contains("Richtig! +20 Punkte") })
            dialog().findViewById<View>(R.id.answerDialogOkButton)!!.performClick()
            assertTrue(waitFor(run) { challenge(run, 13) != null })
            val atBeacon = challenge(run, 13)!!
            assertEquals(View.VISIBLE, atBeacon.questionLocationBasedHeader.visibility)
            // The three ids must match what challenge 13 waits for. An RSSI above the one-metre TX
            // power marks the beacon as near.
            val beacon = Beacon.Builder().setId1("626c756b-6969-2e63-6f6d-626561636f6e").setId2("3").setId3("1")
                .setRssi(-50).setTxPower(-59).build()
            // A region with all ids null, passed directly as the ranging result.
            atBeacon.didRangeBeaconsInRegion(mutableListOf(beacon), Region("quiz", null, null, null))
            assertTrue(waitFor(run) { atBeacon.questionLocationBasedHeader.visibility == View.GONE && atBeacon.estimationAnswerLayout.isShown })
        }
    }

    @Test
    fun backgroundTrackingNotifiesAtTheDestination() {
        launch("DIGI24").use { run ->
            // the app goes to the background during the challenge at a place (QuizFragment.onStop)
            startRallyAtPlace(run).startLocationBackgroundService()
            // Drains the services started so far up to the foreground location service. first()
            // fails if that service was never started.
            val started = generateSequence { shadowOf(run.app).nextStartedService }
                .first { it.component?.className == LocationUpdatesForegroundService::class.java.name }
            // Runs the service's onCreate and onStartCommand with the intent the app started it
            // with.
            val service = Robolectric.buildService(LocationUpdatesForegroundService::class.java, started).create().startCommand(0, 1).get()
            val callback = member(service, "mLocationCallback") as LocationCallback
            // The same fix that unlocked challenge 12 in the other test makes the service post its
            // notification.
            callback.onLocationResult(LocationResult.create(listOf(location(48.30585, 14.28655))))
            val manager = shadowOf(run.app.getSystemService(NotificationManager::class.java))
            val posted = manager.getNotification(LocationUpdatesForegroundService.NOTIFICATION_ID_LOCATION)
            assertEquals("Wie heißt die Säule in der Mitte des Hauptplatzes?", posted.extras.getString(Notification.EXTRA_TEXT))
            // Starting the notification's intent must bring back the quiz screen.
            run.start(shadowOf(posted.contentIntent).savedIntent, -1)
            assertTrue(waitFor(run) { frag(run, QuizFragment::class.java)?.isResumed == true })
        }
    }

    @Test
    fun highscoreIsUploadedAndListed() {
        launch("DIGI24").use { run ->
            // the device registration, once Firebase has handed over its token
            prefs(run).edit().putString("fcm_token", "token-of-this-device").commit()
            // Registers the device with the server. A stored id other than 0 shows the
            // registration has answered.
            SyncManager.updateFCMDevice(run.app)
            assertTrue(waitFor(run) { prefs(run).getLong("fcm_device_id_prod", 0) != 0L })
            val device = prefs(run).getLong("fcm_device_id_prod", 0)
            // Started 600000 ms, that is 600 s, before its end, with 40 points. Both figures
            // return in the highscore page at the end.
            val done = QuizResult(1, 3).apply { startDate = Date(System.currentTimeMillis() - 600000); endDate = Date(); reachedPoints = 40 }
            prefs(run).edit().putString("quiz_result_1", Gson().toJson(done)).commit()
            openMenu(run, "Stadt-Rallye")
            // Used twice: it taps the highscore row on the start screen, confirms the dialog and
            // returns the upload fragment.
            fun upload(): HighscoreUploadFragment {
                assertTrue(waitFor(run) { frag(run, QuizStartFragment::class.java)?.isResumed == true })
                run.top.findViewById<View>(R.id.quiz_result_highscore_layout).performClick()
                dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                assertTrue(waitFor(run) { frag(run, HighscoreUploadFragment::class.java)?.isResumed == true })
                return frag(run, HighscoreUploadFragment::class.java)!!
            }
            val upload = upload()
            // The fragment's arguments carry where and what the WebView posts.
            val url = upload.requireArguments().getString(HighscoreUploadFragment.POST_URL)!!
            val form = upload.requireArguments().getString(HighscoreUploadFragment.POST_DATA)!!
            // The form must hold the points and the registered device id.
            assertTrue(form, form.contains("points=40") && form.contains("device=$device"))
            val origin = "http://127.0.0.1:${run.server.port()}"
            // a post the server answers with an error leaves the result to be uploaded again
            var webView = upload.requireView().findViewById<WebView>(R.id.highscoreWebView)
            // A failed post replayed in the order of a real load: request seen, HTTP 500 received,
            // page finished.
            shadowOf(webView).webViewClient.apply {
                shouldInterceptRequest(webView, post(url, origin))
                onReceivedHttpError(webView, post(url, origin), WebResourceResponse("text/html", "utf-8", 500, "Server Error", null, null))
                onPageFinished(webView, url)
            }
            // After the error the result is still unsynced, so it can be uploaded again.
            assertFalse(result(run, 1)!!.synced)
            run.top.onBackPressed()
            // the WebView posts the form and reports the request to the app's client
            webView = upload().requireView().findViewById(R.id.highscoreWebView)
            // The shadow WebView loads nothing, so the test posts the form itself to store the
            // score on the server.
            assertEquals(200, http(url, form, origin).first)
            val client = shadowOf(webView).webViewClient
            // The same hooks without an error mark the result as synced.
            client.shouldInterceptRequest(webView, post(url, origin))
            client.onPageFinished(webView, url)
            assertTrue(result(run, 1)!!.synced)
            // viewing: the list page for this device
            run.top.onBackPressed()
            assertTrue(waitFor(run) { frag(run, QuizStartFragment::class.java)?.isResumed == true })
            run.top.findViewById<View>(R.id.quiz_result_highscore_layout).performClick()
            assertTrue(waitFor(run) { frag(run, HighscoreUploadFragment::class.java)?.isResumed == true })
            val page = shadowOf(frag(run, HighscoreUploadFragment::class.java)!!.requireView()
                .findViewById<WebView>(R.id.highscoreWebView)).lastLoadedUrl
            // The view URL is the post URL without "submit/", plus "?device=<id>". For example
            // ".../submit/" becomes ".../?device=7".
            assertEquals("$url?device=$device".replace("submit/", ""), page)
            // The list page shows the 40 points and the 600 s between start and end.
            assertTrue(http(page, null, origin).second.contains("40 points, 600.00 s"))
        }
    }

    /** A request to the stand-in as the WebView makes it: status and body. */
    private fun http(url: String, form: String?, origin: String): Pair<Int, String> {
        // Every request carries the Origin header. With no form the request stays a GET.
        val c = URL(url).openConnection() as HttpURLConnection
        c.setRequestProperty("Origin", origin)
        if (form != null) {
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            // The form is sent URL-encoded as the request body.
            c.outputStream.use { it.write(form.toByteArray()) }
        }
        // getInputStream throws for error statuses, so only successful answers return here.
        return c.responseCode to c.inputStream.bufferedReader().readText()
    }

    /**
     * A minimal main-frame POST request that is no redirect and has no gesture, with only an
     * Origin header, as the upload WebView's client sees it.
     */
    private fun post(url: String, origin: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "POST"
        override fun getRequestHeaders() = mapOf("Origin" to origin)
    }
}
