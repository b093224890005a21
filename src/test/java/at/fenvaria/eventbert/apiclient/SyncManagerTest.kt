/*
 * Robolectric tests drive SyncManager against a local EventbertServer stub, whose address is
 * written into the stored host URL preference before each test. setUp resets SyncManager's shared
 * state, token and URL, and registers one FullSyncCallback object that records each full-sync
 * outcome; tearDown deregisters it and stops the server. Sync results arrive asynchronously, so
 * each test starts a sync and then polls with waitFor, which keeps running Robolectric's main
 * looper until a callback has fired. It then checks the database, SyncManager's cached lists and
 * the preferences. Tests that register their own callbacks clear or deregister them at the end,
 * because those lists are held on SyncManager and would otherwise carry into later tests.
 */
package at.fenvaria.eventbert.apiclient

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import at.fenvaria.eventbert.data.EventCode
import at.fenvaria.eventbert.data.agendaitem.AgendaItemDto
import at.fenvaria.eventbert.data.blog.BlogDto
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.stub.EventbertServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import retrofit2.Call
import retrofit2.Response
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SyncManagerTest {
    private lateinit var server: EventbertServer
    private lateinit var context: Context
    /**
     * Records the last outcome as "success" or "failure" together with the queued sync names. Only
     * success stores the response map, so after a failure responses still holds the map of the
     * previous success.
     */
    private val fullSync = object : FullSyncCallback {
        var result: Pair<String, ArrayList<String>>? = null
        var responses: HashMap<String, Any>? = null
        override fun onFullSyncSuccess(queuedSyncs: ArrayList<String>, responseMap: HashMap<String, Any>) {
            result = "success" to queuedSyncs
            responses = responseMap
        }
        override fun onFullSyncFailure(queuedSyncs: ArrayList<String>, responseMap: HashMap<String, Any>) {
            result = "failure" to queuedSyncs
        }
    }

    @Before
    fun setUp() {
        // The URL below takes its port from server.port() rather than from the value passed here.
        server = EventbertServer.start(0)
        context = ApplicationProvider.getApplicationContext()
        // commit() writes synchronously, so the host URL and url_key are stored before the
        // SyncManager calls below run.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(SyncManager.CURRENT_HOST_URL, "http://127.0.0.1:${server.port()}/")
            .putString("url_key", "eventbert.DIGI24" + SyncManager.getFormattedApiVersion()).commit()
        DatabaseHandler.createDB(context)
        // These calls drop what an earlier test left in SyncManager, including its token, so a
        // test has no token unless it stores one.
        SyncManager.clearSyncManager()
        SyncManager.clearCurrentToken(context)
        SyncManager.resetUrl(context, null)
        SyncManager.registerFullSyncCallback(fullSync)
    }

    @After
    fun tearDown() {
        SyncManager.deregisterFullSyncCallback(fullSync)
        server.stop()
    }

    // Retrofit answers on the main looper
    private fun waitFor(condition: () -> Boolean) {
        // Polls for up to 15 seconds, running queued main-looper tasks every 10 ms. The final
        // assert fails the test if the condition is still false at the deadline.
        val end = System.currentTimeMillis() + 15000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(condition())
    }

    private fun fullSync(incremental: Boolean): Pair<String, ArrayList<String>> {
        // Clearing result first keeps an outcome from an earlier sync in the same test from being
        // taken as this one's.
        fullSync.result = null
        SyncManager.startFullSync(context, SyncManager.getValidToken(context), incremental)
        waitFor { fullSync.result != null }
        return fullSync.result!!
    }

    @Test
    fun fullSyncOnAFreshInstallFillsTheDatabase() {
        val (result, queued) = fullSync(false)

        assertEquals("success", result)
        // Besides the five top-level types, the queue names blogs and calendars by id, for example
        // BLOG_ITEM/10 and CALENDAR/20. containsAll lets any further entries pass.
        assertTrue(queued.containsAll(listOf("STYLING_ITEM", "MENU_ITEMS", "AGENDA_ITEMS", "ROOM_ITEMS", "MAP_VIEW_ITEMS",
            "BLOG_ITEM/10", "BLOG_ITEM/11", "CALENDAR/20", "CALENDAR/21")))
        val db = DatabaseHandler.getDB()
        assertEquals(13, DatabaseHandler.getCompleteMenuItems(context).size)
        assertEquals(5, DatabaseHandler.getAllAgendaItemsWithRooms(context).size)
        assertEquals(3, db.roomDao().getAllNonDeletedRoomsAsync().size)
        assertEquals(3, db.mapViewItemDao().getAllMapViewItemsAsync().size)
        assertEquals(2, db.blogDao().getBlogByIdAsync(10)!!.content!!.size)
        assertEquals(2, DatabaseHandler.getCalendarWithEventsById(20, context)!!.calendarEvents!!.size)
        assertEquals(1, db.quizDao().getAllQuizAsync().size)
        assertEquals("Digitaltage Linz 2024", db.stylingDao().getAllStylingsAsync()[0].eventApp?.title)
        // The same data must be both in the database and in SyncManager's in-memory fields.
        assertEquals(13, SyncManager.menuList!!.size)
        assertEquals("Digitaltage Linz 2024", SyncManager.styling?.eventApp?.title)
        assertTrue(SyncFlagManager.getFullSyncTimestamp(context) != null)
    }

    @Test
    fun incrementalSyncSendsTheTimestampsAndKeepsWhatWasStored() {
        fullSync(false)
        // clear() drops the current time, so this is midnight UTC on 1 April 2024.
        val since = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { clear(); set(2024, Calendar.APRIL, 1) }
        SyncFlagManager.setAgendaSyncTimestamp(since, context)
        // The flag makes map view items be fetched whole even in an incremental sync.
        SyncFlagManager.setShouldDoSyncFlag(SyncManager.SyncTypes.MAP_VIEW_ITEMS, context)

        assertEquals("success", fullSync(true).first)

        val agenda = fullSync.responses!!["AGENDA_ITEMS"] as Response<*>
        // The "updated" query parameter parses back to exactly since's milliseconds, so the stored
        // timestamp is sent without millis.
        assertEquals(since.timeInMillis, java.text.SimpleDateFormat(SyncManager.ISO_8601_DATE_FORMAT_NO_MILLIS)
            .parse(agenda.raw().request().url().queryParameter("updated")!!)!!.time)
        // The stub answers only items 204 and 205, yet agendaItemList still holds 5 items, so
        // incremental results are merged into what was stored.
        assertEquals(listOf(204L, 205L), (agenda.body() as List<*>).map { (it as AgendaItemDto).id })
        assertEquals(5, SyncManager.agendaItemList!!.size)
        assertEquals(13, DatabaseHandler.getCompleteMenuItems(context).size)
        // flagged to be done again: asked for whole, flag cleared
        val map = fullSync.responses!!["MAP_VIEW_ITEMS"] as Response<*>
        assertEquals("", map.raw().request().url().queryParameter("updated"))
        assertEquals(3, (map.body() as List<*>).size)
        assertFalse(SyncFlagManager.getShouldDoSyncFlag(SyncManager.SyncTypes.MAP_VIEW_ITEMS, context))
    }

    @Test
    fun rejectedTokenIsRenewedAndTheSyncRetried() {
        // This token is unknown to the stub, so the first agenda request is rejected.
        SyncManager.storeToken(context, AccessToken("Bearer", "unknown-to-the-server", 3600))
        var succeeded = false
        SyncManager.registerAgendaCallback(object : AgendaItemSyncCallback {
            override fun onAgendaSyncSuccess(call: Call<List<AgendaItemDto>>, response: Response<List<AgendaItemDto>>) {
                succeeded = true
            }
            override fun onAgendaSyncFailure(call: Call<List<AgendaItemDto>>?, t: Throwable) {}
        })

        SyncManager.syncAgendaWithTokenCheck(false, context)

        waitFor { succeeded }
        // A different token is stored afterwards, and the agenda callback succeeded on the retry.
        assertNotEquals("unknown-to-the-server", SyncManager.getValidToken(context)!!.token)
        assertEquals(5, SyncManager.agendaItemList!!.size)
        // Callback lists outlive the test, so this one is removed here.
        SyncManager.agendaCallbacks.clear()
    }

    @Test
    fun errorOtherThanARejectedTokenTellsTheCallbacksFailure() {
        var failure: String? = null
        SyncManager.registerBlogSyncCallback(object : BlogSyncCallback {
            override fun onBlogSyncSuccess(call: Call<BlogDto>, response: Response<BlogDto>) {}
            override fun onBlogUpdate(updatedBlogId: Long) {}
            override fun onBlogSyncFailure(call: Call<BlogDto>?, t: Throwable) {
                failure = t.message
            }
        })

        // a blog the server does not hold (any longer)
        SyncManager.syncBlogByIdWithTokenCheck(99, false, context)

        waitFor { failure != null }
        // The failure's message carries the HTTP status as text.
        assertEquals("404", failure)
        SyncManager.blogCallbacks.clear()
    }

    @Test
    fun calendarListOfNoCalendarsIsDoneAtOnceAndTheNextListSyncs() {
        var done = 0
        val listCallback = object : EventbertCalendarListCallback {
            override fun onEventbertCalendarListCallbackSuccess() {
                done++
            }
            override fun onEventbertCalendarListCallbackFailure(t: Throwable) {}
        }
        SyncManager.registerCalendarListSyncCallback(listCallback)

        // With an empty list the callback fires before the call returns, so no waiting is needed.
        // The next call with id 20 completes asynchronously.
        SyncManager.syncListOfCalendarItems(arrayListOf(), context)
        assertEquals(1, done)
        SyncManager.syncListOfCalendarItems(arrayListOf(20L), context)

        waitFor { done == 2 }
        assertEquals(2, DatabaseHandler.getCalendarWithEventsById(20, context)!!.calendarEvents!!.size)
        SyncManager.deregisterCalendarListSyncCallback(listCallback)
    }

    @Test
    fun unreachableServerTellsTheCallbacksFailure() {
        SyncManager.storeToken(context, AccessToken("Bearer", "some-token", 3600))
        // With the server stopped, every request fails.
        server.stop()

        val (result, failed) = fullSync(false)

        assertEquals("failure", result)
        // Compared with equals, so the order must match and no BLOG_ITEM or CALENDAR entries may
        // appear, unlike in a successful sync.
        assertEquals(listOf("STYLING_ITEM", "MENU_ITEMS", "AGENDA_ITEMS", "ROOM_ITEMS", "MAP_VIEW_ITEMS"), failed)
        // The in-progress flag is reset after a failed full sync too.
        assertFalse(SyncManager.fullSyncInProgress)
    }

    @Test
    fun eventCodesInALanguage() {
        var codes: List<EventCode>? = null
        SyncManager.registerEventAppSyncCallback(object : EventAppsSyncCallback {
            override fun onEventAppsSyncSuccess(call: Call<List<EventCode>>, response: Response<List<EventCode>>) {
                codes = response.body()
            }
            override fun onEventAppsSyncFailure(call: Call<List<EventCode>>?, t: Throwable) {}
        })

        SyncManager.syncEventCodes(context, "en")

        waitFor { codes != null }
        // The stub's list for "en", in this order.
        assertEquals(listOf("DIGI24EN", "DEMO"), codes!!.map { it.eventCode })
        assertEquals("Digital Days Linz 2024", codes!![0].title)
        assertEquals("Demo ausprobieren", codes!![1].guestConfig?.startButtonTitle)
        SyncManager.eventAppsCallbacks.clear()
    }

    @Test
    fun deviceIsRegisteredThenUpdated() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // updateFCMDevice reads this preference and sends it as the registration_id.
        prefs.edit().putString("fcm_token", "fcm-1").commit()
        SyncManager.updateFCMDevice(context)
        // The id the server assigns is stored under fcm_device_id_prod. A value of 0 means no
        // device has been registered yet.
        waitFor { prefs.getLong("fcm_device_id_prod", 0) != 0L }
        val id = prefs.getLong("fcm_device_id_prod", 0)

        prefs.edit().putString("fcm_token", "fcm-2").commit()
        SyncManager.updateFCMDevice(context)

        waitFor { server.device(id).get("registration_id").asString == "fcm-2" }
        // The second call updated the same device: the stored id is unchanged and no device exists
        // at id + 1.
        assertEquals(id, prefs.getLong("fcm_device_id_prod", 0))
        assertNull(server.device(id + 1))
    }
}
