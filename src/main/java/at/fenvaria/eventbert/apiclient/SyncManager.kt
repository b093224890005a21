/*
 * Keeps one app-wide sync state: builds a Retrofit client for the server URL held in the default
 * preferences, gets and stores an access token, downloads event data, writes it through the DAOs
 * and keeps in-memory copies for the screens. Every request goes through an interceptor that reads
 * the current accessToken, and Retrofit delivers every callback on the main thread. A full sync
 * runs its steps one at a time on a worker thread that waits for each callback to set a flag. Each
 * answer, a Response or a Throwable, is recorded under a sync identifier, and the registered
 * callbacks are told once every queued identifier has answered. A list-of-calendars sync works the
 * same way with its own id list and result map, and the save methods re-read the database so the
 * in-memory lists hold every stored row, not only the latest answer.
 */
package at.fenvaria.eventbert.apiclient

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Log
import androidx.preference.PreferenceManager
import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.data.FCMRegistration
import at.fenvaria.eventbert.data.Quiz
import at.fenvaria.eventbert.data.Styling
import at.fenvaria.eventbert.data.agendaitem.AgendaItem
import at.fenvaria.eventbert.data.agendaitem.AgendaItemContentCrossReference
import at.fenvaria.eventbert.data.agendaitem.AgendaItemDto
import at.fenvaria.eventbert.data.agendaitem.AgendaItemRoom
import at.fenvaria.eventbert.data.agendaitem.AgendaItemRoomBeaconRegionCrossReference
import at.fenvaria.eventbert.data.agendaitem.AgendaItemRoomCrossReference
import at.fenvaria.eventbert.data.agendaitem.AgendaItemRoomDto
import at.fenvaria.eventbert.data.blog.BlogContentCrossReference
import at.fenvaria.eventbert.data.blog.BlogDto
import at.fenvaria.eventbert.data.calendar.CalendarEventContentCrossReference
import at.fenvaria.eventbert.data.calendar.EventbertCalendarCalendarEventCrossReference
import at.fenvaria.eventbert.data.calendar.EventbertCalendarDto
import at.fenvaria.eventbert.data.collection.CollectionQuizCrossReference
import at.fenvaria.eventbert.data.mapviewitem.MapViewItem
import at.fenvaria.eventbert.data.mapviewitem.MapViewItemContentCrossReference
import at.fenvaria.eventbert.data.mapviewitem.MapViewItemDto
import at.fenvaria.eventbert.data.menuitem.MenuItem
import at.fenvaria.eventbert.data.menuitem.MenuItemBlogCrossReference
import at.fenvaria.eventbert.data.menuitem.MenuItemCalendarCrossReference
import at.fenvaria.eventbert.data.menuitem.MenuItemCollectionCrossReference
import at.fenvaria.eventbert.data.menuitem.MenuItemContentCrossReference
import at.fenvaria.eventbert.data.menuitem.MenuItemDto
import at.fenvaria.eventbert.data.menuitem.MenuItemQuizCrossReference
import at.fenvaria.eventbert.database.AppDatabase
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.util.MyCookieHandler
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import java.io.File
import java.security.KeyStore
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.crypto.KeyGenerator
import kotlin.concurrent.thread

/**
 * Talks to the Eventbert server: keeps the access token, runs the syncs (Retrofit, MyJsonService), saves their
 * answers through the DAOs and holds what the screens show. API base url: current_host_url (default
 * MainActivity.BASE_URL) + url_key without its trailing "/" + "/", e.g. https://events.example/eventbert.DEMO/api/v3/.
 * Token: POST token/ (form grant_type=client_credentials) on that base, answering AccessTokenResponse JSON; it is
 * sent as "Authorization: <token_type> <access_token>". The event list apps/ sits on the host url.
 */
object SyncManager {
    /**
     * The names of these values go into the full-sync queue, and the values are the keys that
     * SyncFlagManager uses for timestamps and "do again" flags.
     */
    enum class SyncTypes { MENU_ITEMS, AGENDA_ITEMS, ROOM_ITEMS, MAP_VIEW_ITEMS, STYLING_ITEM, BLOG_ITEM, CALENDAR }

    enum class MenuItemTypes { CONTENT, QUIZ, AGENDA, MAP, FAVOURITES, EXTERNAL, COLLECTION, ROOMS, BLOG, CALENDAR, SETTINGS }

    const val TAG = "SyncManager"
    /**
     * The 'Z' pattern letter writes the zone offset without a colon, for example +0100, and
     * Locale.US keeps the digits Latin whatever the device language is.
     */
    const val ISO_8601_DATE_FORMAT_NO_MILLIS = "yyyy-MM-dd'T'HH:mm:ssZ"
    /**
     * This key is public because the host URL is stored under it in the default preferences; an
     * empty or missing value falls back to MainActivity.BASE_URL.
     */
    const val CURRENT_HOST_URL = "current_host_url"
    private const val URL_KEY = "url_key"
    private const val API_VERSION = "/api/v3"
    private const val TOKEN_PREFERENCES = "access_token_preferences"
    private const val UNREAD_NOTIFICATION = "unread_notification"
    private const val KEY_ALIAS = "eventbert_key"
    /**
     * These names are queued at the start of every full sync. checkFullSyncDone compares them with
     * the keys that fullSyncCallBackSuccess and fullSyncCallBackFailure store from
     * SyncTypeObject(type).getIdentifier(), so both must give the same text, or a full sync never
     * finishes.
     */
    private val FULL_SYNC_TYPES = listOf(SyncTypes.STYLING_ITEM, SyncTypes.MENU_ITEMS, SyncTypes.AGENDA_ITEMS, SyncTypes.ROOM_ITEMS, SyncTypes.MAP_VIEW_ITEMS)

    // what the screens show (read back from the database after each save)
    @JvmField var styling: Styling? = null
    var menuList: List<MenuItem>? = null
    @JvmField var agendaItemList: List<AgendaItem>? = null
    var mapViewItemList: MutableList<MapViewItem>? = null
    @JvmField var roomList: List<AgendaItemRoom>? = null
    var quizList: List<Quiz>? = null
    var data_fetched = false
    var frontpageSetup = false
    /**
     * saveStyling sets stylingSynced only when the answer held a styling; clearSyncManager resets
     * all three flags.
     */
    var stylingSynced = false
    @JvmField var filesDir: File? = null
    /**
     * The interceptor reads this field on every request, so a new token takes effect without
     * rebuilding Retrofit.
     */
    @JvmField var accessToken: AccessToken? = null

    fun getStyling(): Styling? = styling
    fun getAgendaItemList(): List<AgendaItem>? = agendaItemList
    fun getRoomList(): List<AgendaItemRoom>? = roomList
    fun getAccessToken(): AccessToken? = accessToken
    fun setFilesDir(dir: File) {
        filesDir = dir
    }

    // full sync: the queued sync identifiers (SyncTypeObject.getIdentifier()) and their Response or Throwable
    var fullSyncInProgress = false
    /**
     * Besides the five base names this can hold per-item identifiers, and executeMenuItemSubSyncs
     * runs only entries whose text after the first '/' parses as a Long.
     */
    var syncsToBeExecutedInFullSync: ArrayList<String>? = ArrayList()
    var fullSyncResponses: HashMap<String, Any>? = HashMap()
    /**
     * A copy of fullSyncCallbacks taken when a full sync starts, so registering or deregistering
     * during the sync does not change who hears its result.
     */
    var temporaryFullSyncCallbacks: List<FullSyncCallback>? = ArrayList()
    /**
     * This is set only after the worker thread has enqueued its last step. Until then
     * checkFullSyncDone cannot finish, even when every identifier queued so far has answered.
     */
    private var fullSyncStepsDone = false

    // list of calendars: the ids asked for and their failures (null = success)
    var calendarSyncInProgress = false
    private var calendarSyncIds = ArrayList<Long>()
    /**
     * The value is null for a calendar that synced and the Throwable for one that failed; the
     * completion check needs a key for every requested id.
     */
    private var calendarSyncResults = HashMap<Long, Throwable?>()

    /**
     * forEach on these lists iterates a snapshot, so a callback may deregister itself while it is
     * being notified, and addIfAbsent keeps one entry per callback.
     */
    private val fullSyncCallbacks = CopyOnWriteArrayList<FullSyncCallback>()
    private val stylingCallbacks = CopyOnWriteArrayList<StylingSyncCallback>()
    private val batchSyncCallbacks = CopyOnWriteArrayList<BatchSyncCallback>()
    val agendaCallbacks = CopyOnWriteArrayList<AgendaItemSyncCallback>()
    val blogCallbacks = CopyOnWriteArrayList<BlogSyncCallback>()
    val menuCallbacks = CopyOnWriteArrayList<MenuItemSyncCallback>()
    val mapViewItemCallbacks = CopyOnWriteArrayList<MapViewItemSyncCallback>()
    val quizCallbacks = CopyOnWriteArrayList<QuizSyncCallback>()
    val eventAppsCallbacks = CopyOnWriteArrayList<EventAppsSyncCallback>()
    val eventbertCalendarCallbacks = CopyOnWriteArrayList<EventbertCalendarSyncCallback>()
    val eventbertCalendarListSyncCallback = CopyOnWriteArrayList<EventbertCalendarListCallback>()

    private var retrofit: Retrofit? = null
    private var jsonService: MyJsonService? = null
    /**
     * Each access builds a new Handler on the main looper, so anything posted through it runs on
     * the UI thread.
     */
    private val mainThread get() = Handler(Looper.getMainLooper())

    /**
     * This service is created from the same Retrofit, so it gets the same base URL and
     * interceptor, and it sends an Authorization header whenever some token is already known.
     */
    private interface TokenService {
        @FormUrlEncoded
        @POST("token/")
        fun getAccessToken(@Field("grant_type") grantType: String): Call<AccessTokenResponse>
    }

    /**
     * Each register uses addIfAbsent, so registering the same callback twice still notifies it
     * only once.
     */
    fun registerFullSyncCallback(callback: FullSyncCallback) { fullSyncCallbacks.addIfAbsent(callback) }
    fun deregisterFullSyncCallback(callback: FullSyncCallback) { fullSyncCallbacks.remove(callback) }
    fun registerStylingCallBack(callback: StylingSyncCallback) { stylingCallbacks.addIfAbsent(callback) }
    fun deregisterStylingCallback(callback: StylingSyncCallback) { stylingCallbacks.remove(callback) }
    fun registerAgendaCallback(callback: AgendaItemSyncCallback) { agendaCallbacks.addIfAbsent(callback) }
    fun deregisterAgendaCallback(callback: AgendaItemSyncCallback) { agendaCallbacks.remove(callback) }
    fun registerBlogSyncCallback(callback: BlogSyncCallback) { blogCallbacks.addIfAbsent(callback) }
    fun deregisterBlogSyncCallback(callback: BlogSyncCallback) { blogCallbacks.remove(callback) }
    fun registerMenuCallback(callback: MenuItemSyncCallback) { menuCallbacks.addIfAbsent(callback) }
    fun deregisterMenuCallback(callback: MenuItemSyncCallback) { menuCallbacks.remove(callback) }
    fun registerMapViewItemCallback(callback: MapViewItemSyncCallback) { mapViewItemCallbacks.addIfAbsent(callback) }
    fun deregisterMapViewItemCallback(callback: MapViewItemSyncCallback) { mapViewItemCallbacks.remove(callback) }
    fun registerCalendarSyncCallback(callback: EventbertCalendarSyncCallback) { eventbertCalendarCallbacks.addIfAbsent(callback) }
    fun deregisterCalendarSyncCallback(callback: EventbertCalendarSyncCallback) { eventbertCalendarCallbacks.remove(callback) }
    fun registerCalendarListSyncCallback(callback: EventbertCalendarListCallback) { eventbertCalendarListSyncCallback.addIfAbsent(callback) }
    fun deregisterCalendarListSyncCallback(callback: EventbertCalendarListCallback) { eventbertCalendarListSyncCallback.remove(callback) }
    fun registerEventAppSyncCallback(callback: EventAppsSyncCallback) { eventAppsCallbacks.addIfAbsent(callback) }
    fun deregisterEventAppsSyncCallback(callback: EventAppsSyncCallback) { eventAppsCallbacks.remove(callback) }
    fun registerBatchSyncCallback(callback: BatchSyncCallback) { batchSyncCallbacks.addIfAbsent(callback) }
    fun deregisterBatchSyncCallback(callback: BatchSyncCallback) { batchSyncCallbacks.remove(callback) }

    ///////////////////////////////// urls /////////////////////////////////

    fun getCurrentHostUrl(context: Context): String? {
        // With no stored host, getString returns "", which gives MainActivity.BASE_URL.
        val host = PreferenceManager.getDefaultSharedPreferences(context).getString(CURRENT_HOST_URL, "")
        return if (host.isNullOrEmpty()) MainActivity.BASE_URL else host
    }

    // url_key is FLAVOR_URL_PREFIX + event code + getFormattedApiVersion(); callers append "/"
    fun getFlavorUrl(context: Context): String =
        PreferenceManager.getDefaultSharedPreferences(context).getString(URL_KEY, "")!!.removeSuffix("/")

    /**
     * For example host "H/" and url_key "K/" give "H/K/", which is the base that service()
     * compares against.
     */
    fun getCurrentUrl(context: Context): String = getCurrentHostUrl(context) + getFlavorUrl(context) + "/"

    fun getFormattedApiVersion(): String = API_VERSION

    /**
     * Replaces both the Retrofit and the service built from it. The token argument is sent only
     * while accessToken is null.
     */
    fun resetUrl(context: Context, token: String?) {
        retrofit = buildRetrofit(getCurrentUrl(context), token)
        jsonService = retrofit!!.create(MyJsonService::class.java)
    }

    private fun buildRetrofit(baseUrl: String, token: String?): Retrofit {
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request().newBuilder()
            (accessToken?.token ?: token)?.let { request.header("Authorization", "${accessToken?.tokenType ?: "Bearer"} $it") }
            chain.proceed(request.build())
        }.cookieJar(object : CookieJar {
            // the app's cookie handler (WebkitCookieManagerProxy) keeps them in step with the WebViews'
            override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
                // The cookies go to the java.net cookie handler as Set-Cookie header values; while
                // cookieManager is null they are dropped.
                MyCookieHandler.cookieManager?.put(url.uri(), mapOf("Set-Cookie" to cookies.map { it.toString() }))
            }

            override fun loadForRequest(url: HttpUrl): List<Cookie> =
                MyCookieHandler.cookieManager?.get(url.uri(), emptyMap())?.get("Cookie").orEmpty().mapNotNull { Cookie.parse(url, it) }
        }).build()
        // callbacks on the main thread, as Retrofit does on a device, also where it can't tell (JVM tests)
        return Retrofit.Builder().baseUrl(baseUrl).client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .callbackExecutor { mainThread.post(it) }
            .build()
    }

    private fun service(context: Context): MyJsonService {
        // Rebuilds the client when the host or url_key in the preferences no longer matches, so a
        // changed event code is picked up on the next request.
        if (retrofit?.baseUrl()?.toString() != getCurrentUrl(context)) resetUrl(context, null)
        return jsonService!!
    }

    private fun db(context: Context): AppDatabase {
        // Creates the database on first use, so the save and read methods can run before anything
        // else has opened it.
        if (!DatabaseHandler.dbExists()) DatabaseHandler.createDB(context)
        return DatabaseHandler.getDB()
    }

    // `updated` parameter: empty (everything) unless incremental, synced before and not flagged to be done again
    private fun updated(incremental: Boolean, type: SyncTypes, timestamp: Calendar?, context: Context, id: Long = -1): String =
        if (!incremental || timestamp == null || SyncFlagManager.getShouldDoSyncFlag(type, context, id)) ""
        else SimpleDateFormat(ISO_8601_DATE_FORMAT_NO_MILLIS, Locale.US).format(timestamp.time)

    ///////////////////////////////// token /////////////////////////////////

    fun getToken(callback: AccessTokenCallback, context: Context) {
        // This call is made for its side effect: it makes sure that retrofit exists and matches
        // the current URL before the !! below.
        service(context)
        retrofit!!.create(TokenService::class.java).getAccessToken("client_credentials").enqueue(object : Callback<AccessTokenResponse> {
            override fun onResponse(call: Call<AccessTokenResponse>, response: Response<AccessTokenResponse>) {
                val body = response.body()
                // The token is stored only for a successful answer with a body. The callback is
                // called either way, so callers must check response.isSuccessful, as
                // updateFCMDevice does.
                if (response.isSuccessful && body != null) {
                    storeToken(context, AccessToken(body.tokenType, body.accessToken, body.expiresIn))
                }
                callback.onAccessTokenSuccess(call, response, context)
            }

            override fun onFailure(call: Call<AccessTokenResponse>, t: Throwable) {
                callback.onAccessTokenFailure(call, t, context)
            }
        })
    }

    /**
     * The memory copy is set first, and then the type, token and expiry in milliseconds are
     * written to the private preferences; expiryTimestamp must be non-null here.
     */
    fun storeToken(context: Context, token: AccessToken) {
        accessToken = token
        context.getSharedPreferences(TOKEN_PREFERENCES, Context.MODE_PRIVATE).edit()
            .putString("token_type", token.tokenType).putString("token", token.token)
            .putLong("expiry", token.expiryTimestamp!!.time).apply()
    }

    fun getValidToken(context: Context): AccessToken? {
        val prefs = context.getSharedPreferences(TOKEN_PREFERENCES, Context.MODE_PRIVATE)
        // The memory token is used first. The stored one is rebuilt only when memory is empty, and
        // a missing expiry reads as 0, which has already passed.
        val token = accessToken ?: prefs.getString("token", null)?.let {
            AccessToken(prefs.getString("token_type", "Bearer")!!, it, 0).apply { expiryTimestamp = Date(prefs.getLong("expiry", 0)) }
        }
        // An expired or missing token gives null, and the caller then has to fetch a new one
        // through getToken.
        if (token?.expiryTimestamp?.after(Date()) != true) return null
        accessToken = token
        return token
    }

    fun clearCurrentToken(context: Context) {
        accessToken = null
        // Clears the whole token preferences file, not only the token field.
        context.getSharedPreferences(TOKEN_PREFERENCES, Context.MODE_PRIVATE).edit().clear().apply()
    }

    // the app's key in the AndroidKeyStore; throws where there is no AndroidKeyStore (callers log it)
    fun generateKey() {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // Creates the AES key only when the alias is absent, so repeated calls keep the same key.
        if (!keyStore.containsAlias(KEY_ALIAS)) {
            val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            keyGenerator.init(
                KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build()
            )
            keyGenerator.generateKey()
        }
    }

    ///////////////////////////////// full sync /////////////////////////////////

    // forceRestart: start even when a full sync is still marked as running (retry from the offline screen)
    fun startFullSync(context: Context, token: AccessToken?, executeIncremental: Boolean, forceRestart: Boolean = false) {
        // A second call while a sync runs does nothing unless forceRestart is set; with
        // forceRestart set, the queue and the responses are reset all the same.
        if (fullSyncInProgress && !forceRestart) return
        fullSyncInProgress = true
        clearFullSyncStatus()
        FULL_SYNC_TYPES.forEach { syncsToBeExecutedInFullSync!!.add(it.name) }
        temporaryFullSyncCallbacks = ArrayList(fullSyncCallbacks)
        // An incremental sync needs both the caller's request and no pending full-sync flag from
        // SyncFlagManager.
        val incremental = executeIncremental && !SyncFlagManager.getShouldDoFullSyncFlag(context)
        // A token given with a future expiry starts the sync at once; otherwise a new token is
        // fetched first, and the closure carries the incremental choice.
        if (token?.expiryTimestamp?.after(Date()) == true) {
            accessToken = token
            executeFullSync(context, incremental)
        } else {
            getToken(SyncManagerStartFullSyncClosure(AtomicReference<Boolean?>(incremental)), context)
        }
    }

    // styling, menu (which queues the blog and calendar syncs it names), agenda, rooms, map view items and
    // quizzes, one after another; each closure sets its waitOn when done
    fun executeFullSync(context: Context, doIncremental: Boolean) {
        // The service is resolved on the calling thread, before the worker thread starts, and
        // every step uses that same instance.
        val service = service(context)
        thread {
            // Enqueues one request and polls every 20 ms until its callback sets waitOn, so the
            // steps run in order. Every callback used here must set waitOn on each path, or the
            // loop never ends.
            fun step(enqueue: (AtomicBoolean) -> Unit) {
                val waitOn = AtomicBoolean(false)
                enqueue(waitOn)
                while (!waitOn.get()) Thread.sleep(20)
            }
            // asked for whole: the screens take an empty styling answer for a wrong event code
            step { service.getStylingItem("").enqueue(fullSyncStep(context, SyncTypes.STYLING_ITEM, it,
                { call, response -> saveStyling(response.body()!!, context); stylingCallbacks.forEach { c -> c.onStylingSyncSucess(call, response) } },
                { call, t -> stylingCallbacks.forEach { c -> c.onStylingSyncFailure(call, t) } })) }
            // The menu comes before agenda, rooms, map view items and quizzes, so anything the
            // menu closure queues is known before the steps are done.
            step { service.getMenuItems(updated(doIncremental, SyncTypes.MENU_ITEMS, SyncFlagManager.getMenuItemSyncTimestamp(context), context))
                .enqueue(SyncManagerSyncMenuClosure(context, false, true, it, doIncremental)) }
            step { service.getAgendaItems(updated(doIncremental, SyncTypes.AGENDA_ITEMS, SyncFlagManager.getAgendaSyncTimestamp(context), context))
                .enqueue(SyncManagerSyncAgendaClosure(context, false, true, it)) }
            step { service.getRoomItems(updated(doIncremental, SyncTypes.ROOM_ITEMS, SyncFlagManager.getRoomSyncTimestamp(context), context))
                .enqueue(fullSyncStep(context, SyncTypes.ROOM_ITEMS, it, { _, response -> saveRooms(response.body()!!, context) })) }
            step { service.getMapViewItems(updated(doIncremental, SyncTypes.MAP_VIEW_ITEMS, SyncFlagManager.getMapSyncTimestamp(context), context))
                .enqueue(SyncManagerSyncMapViewItemsClosure(context, false, true, it)) }
            step { service.getQuizItems().enqueue(SyncManagerSyncQuizClosure(context, false, it)) }
            // Posted after the last step has answered, because that answer may have come while
            // fullSyncStepsDone was still false, and no later answer would trigger the check.
            mainThread.post {
                fullSyncStepsDone = true
                checkFullSyncDone(context)
            }
        }
    }

    /**
     * Builds the Callback for a plain full-sync step. It saves and then records the result, and it
     * sets waitOn last, so the next step starts only after the save.
     */
    private fun <T> fullSyncStep(
        context: Context, type: SyncTypes, waitOn: AtomicBoolean,
        save: (Call<T>, Response<T>) -> Unit, fail: (Call<T>, Throwable) -> Unit = { _, _ -> }
    ) = object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
            if (response.isSuccessful) {
                save(call, response)
                fullSyncCallBackSuccess(SyncTypeObject(type), response, context)
            } else {
                // A non-2xx answer takes the failure path with the HTTP code as its message, so a
                // 404 is recorded as a Throwable with message "404".
                onFailure(call, Throwable(response.code().toString()))
            }
            waitOn.set(true)
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            Log.d(TAG, "$type sync failed: ${t.message}")
            fail(call, t)
            fullSyncCallBackFailure(SyncTypeObject(type), t, context)
            waitOn.set(true)
        }
    }

    /**
     * A LinkedHashSet keeps the first-seen order and drops repeats, so two menu items that both
     * name blog 5 give one BLOG_ITEM identifier.
     */
    fun createSyncListBasedOnMenuItems(menuList: List<MenuItem>, context: Context): Collection<String> {
        val syncs = LinkedHashSet<String>()
        for (menuItem in menuList) {
            menuItem.blog?.forEach { syncs.add(SyncTypeObject(SyncTypes.BLOG_ITEM, it).getIdentifier()) }
            menuItem.calendar?.forEach { syncs.add(SyncTypeObject(SyncTypes.CALENDAR, it).getIdentifier()) }
        }
        return syncs
    }

    fun executeMenuItemSubSyncs(context: Context, doIncremental: Boolean) {
        val service = service(context)
        // Iterates a copy of the queue, so closures that change the queue while requests are being
        // enqueued do not disturb this loop.
        for (identifier in ArrayList(syncsToBeExecutedInFullSync.orEmpty())) {
            // The five base names have no '/', so substringAfter gives "", which does not parse,
            // and those entries are skipped.
            val id = identifier.substringAfter('/', "").toLongOrNull() ?: continue
            // Any entry with an id that does not start with BLOG_ITEM goes to the calendar branch.
            // These requests are enqueued together, without the step-by-step wait.
            if (identifier.startsWith(SyncTypes.BLOG_ITEM.name)) {
                service.getBlogById(id, updated(doIncremental, SyncTypes.BLOG_ITEM, SyncFlagManager.getBlogSyncTimestamp(id, context), context, id))
                    .enqueue(SyncManagerSyncBlogFromMenuItemInFullSyncClosure(id, context))
            } else {
                service.getCalendarById(id, updated(doIncremental, SyncTypes.CALENDAR, SyncFlagManager.getCalendarSyncTimestamp(id, context), context, id))
                    .enqueue(SyncManagerSyncCalendarFromMenuItemInFullSyncClosure(id, context))
            }
        }
    }

    fun fullSyncCallBackSuccess(syncTypeObject: SyncTypeObject, response: Response<*>, context: Context) {
        // A later answer for the same identifier replaces the earlier one.
        fullSyncResponses?.put(syncTypeObject.getIdentifier(), response)
        checkFullSyncDone(context)
    }

    fun fullSyncCallBackFailure(syncTypeObject: SyncTypeObject, t: Throwable, context: Context) {
        fullSyncResponses?.put(syncTypeObject.getIdentifier(), t)
        checkFullSyncDone(context)
    }

    // when every queued sync has answered: success with all queued syncs, or failure with the failed ones
    private fun checkFullSyncDone(context: Context) {
        val queued = syncsToBeExecutedInFullSync ?: return
        val responses = fullSyncResponses ?: return
        // All three must hold: a sync is marked as running, every step has been enqueued, and
        // every queued identifier has an answer.
        if (!fullSyncInProgress || !fullSyncStepsDone || !responses.keys.containsAll(queued)) return
        // For example, if five identifiers are queued and only ROOM_ITEMS holds a Throwable, the
        // callbacks get onFullSyncFailure with [ROOM_ITEMS] and all five answers.
        val failed = ArrayList(queued.filter { responses[it] is Throwable })
        val callbacks = temporaryFullSyncCallbacks.orEmpty()
        if (failed.isEmpty()) {
            // The full-sync timestamp and the cleared flag are written only when nothing failed,
            // so a failed sync leaves the next one able to run in full.
            SyncFlagManager.setFullSyncTimestamp(Calendar.getInstance(), context)
            SyncFlagManager.clearShouldDoFullSyncFlag(context)
        }
        // The state is reset before the callbacks run, so a callback can start a new full sync;
        // the callbacks still get the old queue and map through the local references.
        clearFullSyncStatus()
        fullSyncInProgress = false
        if (failed.isEmpty()) {
            callbacks.forEach { it.onFullSyncSuccess(queued, responses) }
        } else {
            callbacks.forEach { it.onFullSyncFailure(failed, responses) }
        }
    }

    fun clearFullSyncStatus() {
        // New collections are assigned instead of clearing the old ones, so the queue and map
        // already handed to callbacks stay unchanged.
        syncsToBeExecutedInFullSync = ArrayList()
        fullSyncResponses = HashMap()
        fullSyncStepsDone = false
    }

    ///////////////////////////////// syncs with token check /////////////////////////////////

    fun syncAgendaWithTokenCheck(reportAsBatch: Boolean, context: Context, isRetry: Boolean = false) {
        // These single syncs always ask incrementally, so updated() decides from the stored
        // timestamp and the flags whether the answer is partial.
        service(context).getAgendaItems(updated(true, SyncTypes.AGENDA_ITEMS, SyncFlagManager.getAgendaSyncTimestamp(context), context))
            .enqueue(SyncManagerSyncAgendaWithTokenCheckClosure(context, isRetry, reportAsBatch))
    }

    fun syncMapViewItemsWithTokenCheck(reportAsBatch: Boolean, context: Context, isRetry: Boolean = false) {
        service(context).getMapViewItems(updated(true, SyncTypes.MAP_VIEW_ITEMS, SyncFlagManager.getMapSyncTimestamp(context), context))
            .enqueue(SyncManagerSyncMapViewItemsWithTokenCheckClosure(context, reportAsBatch, false, isRetry))
    }

    fun syncBlogByIdWithTokenCheck(id: Long, reportAsBatch: Boolean, context: Context, isRetry: Boolean = false) {
        service(context).getBlogById(id, updated(true, SyncTypes.BLOG_ITEM, SyncFlagManager.getBlogSyncTimestamp(id, context), context, id))
            .enqueue(SyncManagerSyncBlogByIdWithTokenCheckClosure(id, context, reportAsBatch, isRetry))
    }

    fun syncCalendarByIdWithTokenCheck(id: Long, reportAsBatch: Boolean, context: Context, isRetry: Boolean = false) {
        service(context).getCalendarById(id, updated(true, SyncTypes.CALENDAR, SyncFlagManager.getCalendarSyncTimestamp(id, context), context, id))
            .enqueue(SyncManagerSyncCalendarByIdWithTokenCheckClosure(id, context, reportAsBatch, isRetry))
    }

    // a valid token first, then every calendar; the list callbacks hear once all have answered
    fun syncListOfCalendarItems(idList: ArrayList<Long>, context: Context) {
        // Only one list sync runs at a time, and calls made while one runs are ignored rather than
        // queued.
        if (calendarSyncInProgress) return
        calendarSyncInProgress = true
        clearCalendarSyncStatus()
        calendarSyncIds.addAll(idList)
        // An empty list has nothing to wait for, so the check runs at once and reports success.
        if (idList.isEmpty()) {
            checkCalendarSyncDone()
        } else if (getValidToken(context) != null) {
            idList.forEach { syncCalendarById(it, context) }
        } else {
            // With no valid token, a new token is fetched first, and the closure gets the same id
            // list.
            getToken(SyncManagerSyncListOfCalendarItemsClosure(idList), context)
        }
    }

    fun syncCalendarById(id: Long, context: Context) {
        service(context).getCalendarById(id, updated(true, SyncTypes.CALENDAR, SyncFlagManager.getCalendarSyncTimestamp(id, context), context, id))
            .enqueue(SyncManagerSyncCalendarByIdClosure(id, context))
    }

    fun onListCalendarItemsSyncSuccess(id: Long, response: Response<EventbertCalendarDto>, context: Context) {
        // Duplicate ids in the request share one key, so a single answer covers them.
        calendarSyncResults[id] = null
        checkCalendarSyncDone()
    }

    fun onListCalendarItemsSyncFailure(id: Long, t: Throwable, context: Context) {
        calendarSyncResults[id] = t
        checkCalendarSyncDone()
    }

    private fun checkCalendarSyncDone() {
        if (!calendarSyncInProgress || !calendarSyncResults.keys.containsAll(calendarSyncIds)) return
        // When several calendars failed, the one reported depends on HashMap iteration order.
        val failure = calendarSyncResults.values.firstOrNull { it != null }
        // The state is reset before notifying, so a list callback can start another list sync.
        clearCalendarSyncStatus()
        calendarSyncInProgress = false
        eventbertCalendarListSyncCallback.forEach {
            if (failure == null) it.onEventbertCalendarListCallbackSuccess() else it.onEventbertCalendarListCallbackFailure(failure)
        }
    }

    fun clearCalendarSyncStatus() {
        calendarSyncIds = ArrayList()
        calendarSyncResults = HashMap()
    }

    fun syncEventCodes(context: Context) {
        // Event apps live on the host URL without url_key, so a new client is built for each call;
        // its interceptor still sends accessToken when one is set.
        eventAppsService(context).getEventApps().enqueue(SyncManagerSyncEventCodesClosure())
    }

    fun syncEventCodes(context: Context, languageCode: String) {
        eventAppsService(context).getEventApps(languageCode).enqueue(SyncManagerSyncEventCodesClosure())
    }

    private fun eventAppsService(context: Context) =
        buildRetrofit(getCurrentHostUrl(context)!!, null).create(MyJsonService::class.java)

    fun notifyBlogCallbacksAboutBlogUpdate(updatedBlogId: Long) {
        blogCallbacks.forEach { it.onBlogUpdate(updatedBlogId) }
    }

    ///////////////////////////////// save / read /////////////////////////////////

    private fun saveStyling(stylings: List<Styling>, context: Context) {
        // The timestamp is set and the flag is cleared even for an empty answer, so an empty
        // styling still counts as synced.
        SyncFlagManager.setStylingSyncTimestamp(Calendar.getInstance(), context)
        SyncFlagManager.clearShouldDoSyncFlag(SyncTypes.STYLING_ITEM, context)
        if (stylings.isEmpty()) return
        // Only the first styling is kept: the table is emptied, then that one styling is inserted
        // and also held in memory.
        db(context).stylingDao().deleteAllStylingsAsync()
        db(context).stylingDao().insertAsync(stylings[0])
        styling = stylings[0]
        stylingSynced = true
    }

    fun saveMenuItems(dtoList: List<MenuItemDto>, context: Context) {
        val dao = db(context).menuItemDao()
        for (dto in dtoList) {
            // Each item's header, content and quiz rows are inserted first, and then the cross
            // references between them.
            dao.insertAsync(dto.toMenuItem().menuItemHeader, dto.content, dto.quiz)
            dto.content?.forEach { dao.insertMenuItemContentRelationAsync(MenuItemContentCrossReference(dto.id, it.id)) }
            dto.quiz?.forEach { dao.insertMenuItemQuizRelationAsync(MenuItemQuizCrossReference(dto.id, it.id)) }
            dto.collection?.forEach {
                val collection = it.toCollection()
                db(context).collectionDao().insertAsync(collection.collectionHeader, collection.quiz)
                dao.insertMenuItemCollectionRelationAsync(MenuItemCollectionCrossReference(dto.id, it.id))
                collection.quiz?.let { quiz -> db(context).collectionDao().insertCollectionQuizRelationAsync(CollectionQuizCrossReference(it.id, quiz.id)) }
            }
            // Blog and calendar entries are ids, so only the relations are stored here; their data
            // comes from the per-id syncs.
            dto.blog?.forEach { dao.insertMenuItemBlogRelationAsync(MenuItemBlogCrossReference(dto.id, it)) }
            dto.calendar?.forEach { dao.insertMenuItemCalendarRelationAsync(MenuItemCalendarCrossReference(dto.id, it)) }
        }
        // The list is re-read from the database, so it also holds items from earlier syncs that
        // this answer did not include, ordered by seqnbr.
        menuList = DatabaseHandler.getCompleteMenuItems(context).sortedBy { it.menuItemHeader.seqnbr }
    }

    fun saveAgendaItems(dtoList: List<AgendaItemDto>, context: Context) {
        val dao = db(context).agendaItemDao()
        for (dto in dtoList) {
            val agendaItem = dto.toAgendaItem()
            val id = agendaItem.agendaItemHeader.id
            dao.insertAsync(agendaItem.agendaItemHeader, agendaItem.content)
            agendaItem.content?.forEach { dao.insertAgendaItemContentRelationAsync(AgendaItemContentCrossReference(id, it.id)) }
            agendaItem.rooms?.forEach {
                // Each room is saved before its link, so the agenda-room cross reference points at
                // a stored room.
                saveRoom(it, context)
                dao.insertAgendaItemRoomRelationAsync(AgendaItemRoomCrossReference(id, it.agendaItemRoomHeader.id))
            }
        }
        agendaItemList = DatabaseHandler.getAllAgendaItemsWithRooms(context)
        roomList = db(context).roomDao().getAllNonDeletedRoomsAsync()
    }

    private fun saveRooms(dtoList: List<AgendaItemRoomDto>, context: Context) {
        // The timestamp and flag are set before the rooms are written.
        SyncFlagManager.setRoomSyncTimestamp(Calendar.getInstance(), context)
        SyncFlagManager.clearShouldDoSyncFlag(SyncTypes.ROOM_ITEMS, context)
        dtoList.forEach { saveRoom(it.toAgendaItemRoom(), context) }
        roomList = db(context).roomDao().getAllNonDeletedRoomsAsync()
    }

    private fun saveRoom(room: AgendaItemRoom, context: Context) {
        val dao = db(context).roomDao()
        // The room header and beacons are inserted first, and then one cross reference per beacon.
        dao.insertAsync(room.agendaItemRoomHeader, room.beacons)
        room.beacons?.forEach {
            dao.insertAgendaItemRoomBeaconCrossReference(AgendaItemRoomBeaconRegionCrossReference(room.agendaItemRoomHeader.id, it.id))
        }
    }

    fun saveMapViewItems(dtoList: List<MapViewItemDto>, context: Context) {
        val dao = db(context).mapViewItemDao()
        for (dto in dtoList) {
            dao.insertAsync(dto.toMapViewItem().mapViewItemHeader, dto.content)
            // content is used without a null check here, unlike the other DTOs.
            dto.content.forEach { dao.insertMapViewItemContentRelationAsync(MapViewItemContentCrossReference(dto.id, it.id)) }
        }
        mapViewItemList = readMapViewItems(context)
    }

    /**
     * Writes the blog and its content relations only; the in-memory lists and blog callbacks are
     * not touched, and notifyBlogCallbacksAboutBlogUpdate is a separate call.
     */
    fun saveBlogItem(blogDto: BlogDto, context: Context) {
        val blog = blogDto.toBlog()
        db(context).blogDao().insertAsync(blog.blogHeader, blog.content)
        blog.content?.forEach { db(context).blogDao().insertBlogContentRelationAsync(BlogContentCrossReference(blogDto.id, it.id)) }
    }

    fun saveCalendarItem(calendarDto: EventbertCalendarDto, context: Context) {
        val calendar = calendarDto.toEventbertCalendar()
        // The calendar header is stored first, and then each event with its content, its link to
        // this calendar and its content relations.
        db(context).calendarDao().insertAsync(calendar.calendarHeader)
        calendar.calendarEvents?.forEach { event ->
            val eventId = event.calendarEventHeader.id
            db(context).calendarEventDao().insertAsync(event.calendarEventHeader, event.content)
            db(context).calendarDao().insertEventbertCalendarCalendarEventRelation(EventbertCalendarCalendarEventCrossReference(calendarDto.id, eventId))
            event.content?.forEach {
                db(context).calendarEventDao().insertCalendarEventContentRelationAsync(CalendarEventContentCrossReference(eventId, it.id))
            }
        }
    }

    /**
     * Only the database is updated; quizList changes on the next readData.
     */
    fun saveQuizItems(quizList: List<Quiz>, context: Context) {
        quizList.forEach { db(context).quizDao().insertAsync(it) }
    }

    fun readMapViewItems(context: Context): MutableList<MapViewItem> =
        db(context).mapViewItemDao().getAllNonDeletedMapViewItemsAsync().toMutableList()

    fun readQuizItems(context: Context): List<Quiz> = db(context).quizDao().getAllQuizAsync()

    // what the screens show, from the database
    fun readData(context: Context) {
        menuList = DatabaseHandler.getCompleteMenuItems(context).sortedBy { it.menuItemHeader.seqnbr }
        agendaItemList = DatabaseHandler.getAllAgendaItemsWithRooms(context)
        roomList = db(context).roomDao().getAllNonDeletedRoomsAsync()
        mapViewItemList = readMapViewItems(context)
        quizList = readQuizItems(context)
        // The styling is replaced only when the database holds one, so a styling already in memory
        // is kept otherwise.
        db(context).stylingDao().getAllStylingsAsync().firstOrNull()?.let { styling = it }
    }

    /**
     * Searches the in-memory list only, giving null before readData or saveAgendaItems has filled
     * it.
     */
    fun getAgendaItemById(id: Long): AgendaItem? = agendaItemList?.firstOrNull { it.agendaItemHeader.id == id }

    /**
     * Resets the screen data and the sync progress, while the access token, the Retrofit client
     * and the registered callbacks are kept.
     */
    fun clearSyncManager() {
        styling = null
        menuList = null
        agendaItemList = null
        mapViewItemList = null
        roomList = null
        quizList = null
        data_fetched = false
        frontpageSetup = false
        stylingSynced = false
        fullSyncInProgress = false
        clearFullSyncStatus()
        calendarSyncInProgress = false
        clearCalendarSyncStatus()
    }

    ///////////////////////////////// FCM device, notifications /////////////////////////////////

    // devices/: POST the first time, PUT with the stored id after; the id is kept per host as the quiz screens read it
    fun updateFCMDevice(context: Context) {
        // With a valid token the device is registered at once; otherwise the registration waits
        // for a successful token answer, and a failure is only logged.
        if (getValidToken(context) != null) {
            registerFCMDevice(context)
            return
        }
        getToken(object : AccessTokenCallback {
            override fun onAccessTokenSuccess(call: Call<AccessTokenResponse>, response: Response<AccessTokenResponse>, context: Context) {
                if (response.isSuccessful) registerFCMDevice(context)
            }

            override fun onAccessTokenFailure(call: Call<AccessTokenResponse>, t: Throwable, context: Context) {
                Log.d(TAG, "updateFCMDevice: no token: ${t.message}")
            }
        }, context)
    }

    private fun registerFCMDevice(context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // Without a stored FCM token there is nothing to send, so the method returns without a
        // request.
        val fcmToken = prefs.getString("fcm_token", null) ?: return
        val hostUrl = getCurrentHostUrl(context) + getFlavorUrl(context)
        // The device id is stored per server by checking host plus url_key for a substring; for
        // example, a host containing "eventbert-stg" uses the staging key.
        val key = when {
            hostUrl.contains("eventbert-stg") -> "fcm_device_id_staging"
            hostUrl.contains("eventbert-dev") -> "fcm_device_id_dev"
            else -> "fcm_device_id_prod"
        }
        val deviceId = prefs.getLong(key, 0)
        val appVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        // A stored id of 0 means no device is registered yet, so it is created with a POST;
        // otherwise the stored id is updated.
        val call = if (deviceId == 0L) {
            service(context).postFCMRegistration(Build.MODEL, "android", fcmToken, appVersion)
        } else {
            service(context).updateFCMRegistration(deviceId, Build.MODEL, "android", fcmToken, appVersion)
        }
        call.enqueue(object : Callback<FCMRegistration> {
            override fun onResponse(call: Call<FCMRegistration>, response: Response<FCMRegistration>) {
                val body = response.body()
                // The id returned by the server is saved, so the next call updates that record
                // instead of creating a new one.
                if (response.isSuccessful && body != null) prefs.edit().putLong(key, body.id).apply()
                else Log.d(TAG, "FCM device registration: ${response.code()}")
            }

            override fun onFailure(call: Call<FCMRegistration>, t: Throwable) {
                Log.d(TAG, "FCM device registration failed: ${t.message}")
            }
        })
    }

    /**
     * The flag is kept in the default preferences, so it survives restarts.
     */
    fun setUnreadNotification(unread: Boolean, context: Context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(UNREAD_NOTIFICATION, unread).apply()
    }

    /**
     * The value is false until setUnreadNotification has stored something.
     */
    fun checkForUnreadNotifications(context: Context): Boolean =
        PreferenceManager.getDefaultSharedPreferences(context).getBoolean(UNREAD_NOTIFICATION, false)
}
