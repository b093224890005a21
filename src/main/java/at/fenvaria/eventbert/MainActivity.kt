package at.fenvaria.eventbert

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.SparseArray
import android.view.Menu
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.browser.customtabs.CustomTabsIntent
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.NavUtils
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import at.fenvaria.eventbert.apiclient.AccessTokenCallback
import at.fenvaria.eventbert.apiclient.AccessTokenResponse
import at.fenvaria.eventbert.apiclient.FullSyncCallback
import at.fenvaria.eventbert.apiclient.SyncFlagManager
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.apiclient.SyncTypeObject
import at.fenvaria.eventbert.customtabs.ChromeCustomTab
import at.fenvaria.eventbert.customtabs.CustomTabsHelper
import at.fenvaria.eventbert.data.Collection
import at.fenvaria.eventbert.data.ContentObject
import at.fenvaria.eventbert.data.FavoriteReference
import at.fenvaria.eventbert.data.Quiz
import at.fenvaria.eventbert.data.Styling
import at.fenvaria.eventbert.data.agendaitem.AgendaItem
import at.fenvaria.eventbert.data.menuitem.MenuItem
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.notification.ReminderNotificationUtils
import at.fenvaria.eventbert.onboarding.OnBoardingActivity
import at.fenvaria.eventbert.ui.AgendaFragment
import at.fenvaria.eventbert.ui.BlogFragment
import at.fenvaria.eventbert.ui.BlogListFragment
import at.fenvaria.eventbert.ui.CollectionListFragment
import at.fenvaria.eventbert.ui.ContainerFragment
import at.fenvaria.eventbert.ui.ContentFragment
import at.fenvaria.eventbert.ui.ContentListFragment
import at.fenvaria.eventbert.ui.EventChooserListActivity
import at.fenvaria.eventbert.ui.FavoritesFragment
import at.fenvaria.eventbert.ui.FullscreenWebViewFragment
import at.fenvaria.eventbert.ui.MapFragment
import at.fenvaria.eventbert.ui.MoreFragment
import at.fenvaria.eventbert.ui.NotificationInboxFragment
import at.fenvaria.eventbert.ui.RoomsFragment
import at.fenvaria.eventbert.ui.SettingsFragment
import at.fenvaria.eventbert.ui.calendar.CalendarListFragment
import at.fenvaria.eventbert.ui.offlinescreen.OfflineScreenDialogFragment
import at.fenvaria.eventbert.ui.quiz.QuizFragment
import at.fenvaria.eventbert.ui.quiz.QuizListFragment
import at.fenvaria.eventbert.util.DeepLinkParser
import at.fenvaria.eventbert.util.LocationServiceManager
import at.fenvaria.eventbert.util.MyCookieHandler
import at.fenvaria.eventbert.util.PreferenceHelper
import at.fenvaria.eventbert.util.WebkitCookieManagerProxy
import com.bumptech.glide.Glide
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import java.io.IOException
import java.io.InputStream
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.Calendar
import java.util.Date
import java.util.Properties
import net.gotev.cookiestore.SharedPreferencesCookieStore
import retrofit2.Call
import retrofit2.Response

/**
 * Implements NavControllerInterface through addChildFragment and FullSyncCallback through
 * onFullSyncSuccess and onFullSyncFailure. It registers itself with SyncManager in onCreate via
 * initCallbacks and deregisters in onDestroy, so sync results stop reaching a destroyed instance.
 */
class MainActivity : AppCompatActivity(), NavControllerInterface, FullSyncCallback {

    companion object {
        /**
         * Fallback host used by getCurrentUrl when no current_host_url preference is stored or the
         * stored value is empty.
         */
        val BASE_URL = "https://events.example/"
        /**
         * Request code for the event chooser launched by startEventChooser; onActivityResult wipes
         * per-event state when this request returns RESULT_OK.
         */
        const val EVENT_CHOOSER_REQUEST_CODE = 1
        /**
         * Used as the request code, not a result code, when showOnBoarding launches
         * OnBoardingActivity; onActivityResult matches it against requestCode.
         */
        const val ONBOARDING_RESULT_CODE = 2
        const val SAVED_STATE_CONTAINER_KEY = "container_key"
        const val SAVED_STATE_CURRENT_TAB_KEY = "current_tab_key"
        /**
         * Name of the SharedPreferences file that backs the cookie store created in onCreate, so
         * cookies survive process restarts.
         */
        const val COOKIE_STORE_NAME = "eventbert_cookie_store"
        /**
         * Preference key holding the last onboarding version the user finished;
         * checkIfShouldShowOnboarding compares new versions against it, and it defaults to -1 when
         * absent.
         */
        const val SAVED_ONBOARDING_VERSION = "onboarding_version"
        /**
         * Preference key set to true when the onboarding activity returns and reset to false on
         * every successful full sync; checkIntent reads it to decide whether deep links may be
         * processed.
         */
        const val ONBOARDING_ALREADY_SHOWN = "onboarding_already_shown"
    }

    var splashScreenAlreadyShown = false
    /**
     * Set to true in onStop whenever an event code is configured and consumed in onStart to run
     * checkTokenAndStartInitialSync. It is cleared in onCreate, after onboarding and file chooser
     * results, and while a quiz is in progress.
     */
    var doInitialSync = false
    /**
     * In-memory guard set by showOnBoarding so that a later styling sync in the same activity
     * instance does not launch onboarding a second time. The persisted ONBOARDING_ALREADY_SHOWN
     * flag is separate.
     */
    var onBoardingAlreadyShown = false
    /**
     * Agenda item id parsed from a deep link query parameter. checkForAppLinkNavigationTarget
     * opens it once menu and data are ready, and openExternalLink clears it.
     */
    var externalAgendaItem: Long? = null
    /**
     * Pending bottom navigation item id to select. navigateToAppLinkTarget sets it when not
     * navigating instantly. It is consumed, meaning selected and then set back to null, after the
     * splash delay, in onResume, in onFullSyncFailure or in checkForAppLinkNavigationTarget.
     */
    var appLinkTargetMenuItemId: Int? = null
    var appLinkTargetItemId: Long? = null
    lateinit var bottomNavigationView: BottomNavigationView
    lateinit var contentContainer: ConstraintLayout
    lateinit var toolbar: Toolbar
    lateinit var toolbarTitle: TextView
    var menuSynced: Boolean = false
    /**
     * All stored menu items sorted by seqnbr, including ones that checkIfMenuItemShouldBeShown
     * hides. initMenu replaces it; the tab listener and navigateToAppLinkTarget search it by
     * header id.
     */
    var menuList: List<MenuItem> = mutableListOf()
    var agendaItemList: List<AgendaItem> = mutableListOf()
    /**
     * One-shot flag for rescheduleReminder; after the first pass it is set to false, so reminders
     * are rescheduled at most once per activity instance.
     */
    var rescheduleReminder = true
    /**
     * Kept as a field so setStyling can add the toolbar colour later and rebuild customTabIntent
     * from it.
     */
    lateinit var builder: CustomTabsIntent.Builder
    /**
     * Intent used by openExternalUrl; it is rebuilt in setStyling, and each rebuild must have the
     * browser package applied again.
     */
    lateinit var customTabIntent: CustomTabsIntent
    lateinit var customTabHelper: ChromeCustomTab
    /**
     * Fragment SavedState per navigation item id. savedFragmentState fills it when a tab is left,
     * and addFragment reads it when that tab is shown again. initMenu and clearNavigationHistory
     * drop all entries.
     */
    var savedStateSparseArray: SparseArray<Fragment.SavedState?> =
        SparseArray()
    /**
     * Id of the tab whose fragment is currently in the container. It is the key under which that
     * fragment's state is stored on the next navigation, and it starts at the home item id.
     */
    var currentSelectedItemId: Int = R.id.navigation_home
    /**
     * Last ContainerFragment created by a navigateTo method or refreshQuizFragment;
     * addChildFragment and refreshCurrentFragment push child screens into it.
     */
    var currentContainerFragment: ContainerFragment? = null

    /**
     * True until the splash screen has actually been shown. onFullSyncSuccess only chooses between
     * onboarding and splash while it is true, and onDestroy resets it so a new instance shows the
     * splash again.
     */
    var showSplashScreenLogo = true

    /**
     * Registered in onStart for local "update_intent" broadcasts and unregistered in onStop; each
     * broadcast refreshes the unread badge in the toolbar.
     */
    var fcmUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(p0: Context?, p1: Intent?) {
            updateNotificationBadgeInToolbar()
        }
    }

    fun getCurrentUrl(context: Context): String {
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        var currentUrl = sp.getString("current_host_url", "")
        if (currentUrl.isNullOrEmpty()) {
            currentUrl = BASE_URL
        }
        currentUrl += SyncManager.getFlavorUrl(context)
        currentUrl += "/"

        return currentUrl
    }

    /**
     * Resolves the address a menu item should open, in priority order: an explicit header url is
     * used as is; otherwise the first content's relative url on the base URL; otherwise, for
     * collection items only, the first collection's url. Returns null when none apply, and callers
     * then skip navigation.
     */
    private fun urlFromMenuItem(menuItem: MenuItem): String? {
        // assemble url to content object
        return if (menuItem.menuItemHeader.url != null) {
            menuItem.menuItemHeader.url
        } else if (menuItem.content != null && menuItem.content!!.isNotEmpty()) {
            getCurrentUrl(this) + menuItem.content!![0].contentUrl
        } else if (menuItem.menuItemHeader.type == "collection" && menuItem.collection != null && menuItem.collection!!.isNotEmpty()) {
            getCurrentUrl(this) + menuItem.collection!![0].collectionHeader.contentCollectionUrl
        } else {
            null
        }
    }

    /**
     * Launches onboarding for the styled event app. The event app object is serialized to JSON
     * with Gson because it travels as a string extra, and the three onboarding colours are passed
     * alongside it.
     */
    private fun showOnBoarding(styling: Styling) {
        // Set before launching so that a styling sync arriving while onboarding is open does not
        // start it again.
        onBoardingAlreadyShown = true
        val eventAppObject = styling.eventApp
        val intent = Intent(
            applicationContext,
            OnBoardingActivity::class.java
        )
        // serialize event app object for onboarding
        val gsonParser = Gson()
        val mainLayout = findViewById<ConstraintLayout>(R.id.main_layout)
        // The main layout stays invisible behind onboarding until onActivityResult makes it
        // visible again under ONBOARDING_RESULT_CODE.
        mainLayout.visibility = View.INVISIBLE

        val appString = gsonParser.toJson(eventAppObject)
        intent.putExtra(OnBoardingActivity.EVENT_APP, appString)
        val backgroundColor = styling.onboardingBackgroundColor
        intent.putExtra(OnBoardingActivity.ONBOARDING_BACKGROUND_COLOR, backgroundColor)
        intent.putExtra(
            OnBoardingActivity.ONBOARDING_TITLE_COLOR,
            styling.onboardingTitleColor
        )
        intent.putExtra(
            OnBoardingActivity.ONBOARDING_TEXT_COLOR,
            styling.onboardingTextColor
        )
        startActivityForResult(intent, ONBOARDING_RESULT_CODE)
    }

    /**
     * Shows the server-styled splash for duration milliseconds (default 3000) and hides the main
     * layout meanwhile. It needs both a logo and a background colour in SyncManager.styling.
     * Without them it only logs, and showSplashScreenLogo stays true, so a later styling sync can
     * try again.
     */
    private fun showSplashScreen(duration: Long = 3000) {
        if (SyncManager.styling?.splashScreenLogo == null || SyncManager.styling?.splashScreenBackgroundColor == null) {
            Log.d(javaClass.simpleName, "Splashscreen not found")
        }
        else {
            val splashScreenLayout = findViewById<ConstraintLayout>(R.id.splashscreen)
            val splashScreenLogo = findViewById<ImageView>(R.id.splashscreen_logo)
            val mainLayout = findViewById<ConstraintLayout>(R.id.main_layout)
            Glide.with(this).load(
                SyncManager.styling?.splashScreenLogo
            ).centerInside().into(splashScreenLogo)
            // Color.parseColor throws IllegalArgumentException for a value it cannot parse, so the
            // background colour must be a valid colour string.
            splashScreenLayout.setBackgroundColor(
                Color.parseColor(
                    SyncManager.styling?.splashScreenBackgroundColor
                )
            )
            splashScreenLayout.visibility = View.VISIBLE
            mainLayout.visibility = View.GONE
            // After the delay the layouts are swapped back and any deep-link target resolved
            // during the splash is selected. Selecting it earlier would switch tabs while the
            // splash still covers the screen.
            Handler(Looper.getMainLooper()).postDelayed({
                splashScreenLayout.visibility = View.GONE
                mainLayout.visibility = View.VISIBLE
                Log.d(javaClass.simpleName, "check applink target: $appLinkTargetMenuItemId")

                if (appLinkTargetMenuItemId != null) {
                    Log.d(javaClass.simpleName, "Navigate to AppLink")
                    bottomNavigationView.selectedItemId = appLinkTargetMenuItemId!!
                    appLinkTargetMenuItemId = null
                }
            }, duration)
            // Cleared as soon as the splash is scheduled, not when it ends, so onFullSyncSuccess
            // will not schedule a second splash during the delay.
            showSplashScreenLogo = false
        }
    }

    /**
     * Sets up cookies, the database, custom tabs, the keystore key, the layout and the sync
     * callback, in that order. It then either opens the event chooser when no event code is
     * stored, or shows the splash, refreshes the push token and starts the initial sync.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(javaClass.simpleName, "onCreate")
        // The theme is applied before super.onCreate so that views inflated afterwards use it.
        setTheme(R.style.AppTheme)

        super.onCreate(savedInstanceState)
        doInitialSync = false

        // A cookie manager backed by the SharedPreferences cookie store and accepting all cookies.
        // It is installed as the process-wide default handler so java.net connections share and
        // persist the same cookies.
        MyCookieHandler.cookieManager = WebkitCookieManagerProxy(
            SharedPreferencesCookieStore(applicationContext, COOKIE_STORE_NAME),
            CookiePolicy.ACCEPT_ALL)
        CookieHandler.setDefault(MyCookieHandler.cookieManager)
        CookieManager.setDefault(MyCookieHandler.cookieManager)

        // WebView remote debugging is enabled only when the app is built debuggable.
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        // The database is created before any DatabaseHandler or SyncManager reads that later steps
        // of this activity depend on.
        DatabaseHandler.createDB(this)

        builder = CustomTabsIntent.Builder()
        customTabIntent = builder.build()
        // When the helper finds a browser package that supports custom tabs, links open there;
        // otherwise the system chooses the handler.
        val customTabPackage = CustomTabsHelper.getPackageNameToUse(this@MainActivity)
        Log.d(javaClass.simpleName, "customTabPackage: $customTabPackage")
        if (customTabPackage != null) {
            customTabIntent.intent.setPackage(customTabPackage)
        }

        // Resets SyncManager's URL without a token; checkTokenAndStartInitialSync resets it again
        // with the token before syncing.
        SyncManager.resetUrl(this, null)

        // A key generation failure is only logged and startup continues; onResume tries again.
        try {
            SyncManager.generateKey()
        } catch (e: Exception) {
            Log.d(javaClass.simpleName, "AndroidKeystore key generation failed!")
        }

        setContentView(R.layout.activity_main)

        // The callback is registered before any sync is started below, so the activity receives
        // the results.
        initCallbacks()

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        (findViewById<View>(R.id.navigation) as BottomNavigationView).setOnNavigationItemSelectedListener(
            mOnNavigationItemSelectedListener
        )
        // The field is assigned after the listener was attached to the same view; code that reads
        // the field, such as selecting items, runs only later.
        bottomNavigationView = findViewById(R.id.navigation)
        contentContainer = findViewById(R.id.container_fragment)


        // Without a stored event code no sync starts here; the chooser's result is handled in
        // onActivityResult.
        if (!checkEventCodeSet()) {
            Log.d(javaClass.simpleName, "show eventChooser")

            startEventChooser(false, false)
        } else {
            Log.d(javaClass.simpleName, "Event code set")

            // The splash is shown before the sync starts so it covers the loading time.
            showSplashScreen()

            // fetch the firebase token and update the FCM device
            try {
                // The token arrives asynchronously. On success it is stored under fcm_token and
                // then SyncManager.updateFCMDevice is called. On failure the failure is logged and
                // the device update is skipped.
                FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        Log.d(
                            javaClass.simpleName,
                            "Fetching FCM token failed " + task.exception
                        )
                        return@addOnCompleteListener
                    }
                    val tokenFirebase = task.result
                    val msgFirebase = "firebaseToken received"
                    Log.d(javaClass.simpleName, msgFirebase)
                    PreferenceManager.getDefaultSharedPreferences(this@MainActivity).edit()
                        .putString("fcm_token", tokenFirebase).apply()
                    SyncManager.updateFCMDevice(
                        applicationContext
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            checkTokenAndStartInitialSync()
        }
    }

    /**
     * Starts the full sync, reusing a valid stored token when SyncManager has one, otherwise
     * requesting a new token first. Without a token, an HTTP error shows the offline dialog with
     * the response code. A transport failure builds the menu from the database, selects the
     * settings tab and shows the offline dialog with the generic error code.
     */
    private fun checkTokenAndStartInitialSync() {
        val validToken = SyncManager.getValidToken(this@MainActivity)
        if (validToken != null) {
            Log.d(javaClass.simpleName, "reset url before initial sync")
            // The base URL is reset with the token before the sync, and filesDir is handed to
            // SyncManager before startFullSync.
            SyncManager.resetUrl(this@MainActivity, validToken.token)
            SyncManager.filesDir = filesDir
            Log.d(javaClass.simpleName, "Initial Sync...")
            SyncManager.startFullSync(this@MainActivity, validToken, false)
        } else {
            SyncManager.getToken(object : AccessTokenCallback {
                override fun onAccessTokenSuccess(
                    call: Call<AccessTokenResponse>,
                    response: Response<AccessTokenResponse>,
                    context: Context
                ) {
                    Log.d(javaClass.simpleName, "Initial Sync...")
                    // Only an HTTP-successful token response starts the sync; any other status
                    // goes to the offline dialog carrying that status code.
                    if (response.isSuccessful) {
                        SyncManager.startFullSync(this@MainActivity, SyncManager.accessToken, false)
                    } else {
                        Log.d(MainActivity::class.java.simpleName, "showOfflineFragment from accesstoken response not successful")
                        showOfflineFragment(response.code())
                    }
                }

                override fun onAccessTokenFailure(
                    call: Call<AccessTokenResponse>,
                    t: Throwable,
                    context: Context
                ) {
                    Log.d(javaClass.simpleName, "onAccessTokenFailure")
                    // With no token the menu can still be built from previously stored data, so
                    // earlier content stays reachable behind the offline dialog.
                    initMenu()
                    bottomNavigationView.selectedItemId = R.id.navigation_settings
                    Log.d(MainActivity::class.java.simpleName, "showOfflineFragment from accesstoken failure")
                    showOfflineFragment(OfflineScreenDialogFragment.UNDEFINDED_ERROR)
                }
            }, this@MainActivity)
        }
    }

    /**
     * Forwards analytics events to MyApplication, so the application object must be a
     * MyApplication. Defaults of -1 and an empty string stand for values the caller did not
     * supply.
     */
    fun logFirebaseEvent(
        eventCode: String,
        itemId: Long = -1,
        itemName: String = "",
        menuItemIndex: Long = -1,
        fromWhere: String = ""
    ) {
        (application as MyApplication).logFirebaseEvent(
            eventCode,
            itemId,
            itemName,
            menuItemIndex,
            fromWhere
        )
    }

    /**
     * Reports whether an event is configured: true when the url_key preference holds a non-empty
     * value, false when it is missing or empty.
     */
    private fun checkEventCodeSet(): Boolean {
        // check for manual configuration
        val manualConfigUrl = ""
        if (manualConfigUrl.isEmpty()) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(this)
            val urlKey = preferences.getString("url_key", null)

            when {
                urlKey != null && urlKey.isNotEmpty() -> {
                    return true
                }
            }
            return false
        } else {
            return true
        }
    }

    /**
     * Drops every saved tab state and pops the activity's fragment back stack with immediate pops,
     * once per entry counted at the start and once more.
     */
    private fun clearNavigationHistory() {
        savedStateSparseArray = SparseArray()
        // save navigation history stack count
        val count = this.supportFragmentManager.backStackEntryCount
        for (i in 0..count) {
            // clear navigation history
            this.supportFragmentManager.popBackStackImmediate()
        }
    }

    /**
     * Opens the event chooser with flags for a back button, a warning message and whether to
     * ignore an already set event code. The result comes back under EVENT_CHOOSER_REQUEST_CODE.
     */
    fun startEventChooser(back: Boolean, showWarning: Boolean, ignoreSetEventCode: Boolean = false) {
        val intent = Intent(this, EventChooserListActivity::class.java)
        intent.putExtra("back_button", back)
        intent.putExtra("show_warning", showWarning)
        intent.putExtra("ignore_set_eventcode", ignoreSetEventCode)
        startActivityForResult(intent, EVENT_CHOOSER_REQUEST_CODE)
    }

    /**
     * Handles the three request codes in independent if blocks (event chooser, onboarding, file
     * chooser) and always calls super afterwards so fragments receive their results.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d(javaClass.simpleName, "onActivityResult: $resultCode")

        val sp = PreferenceManager.getDefaultSharedPreferences(this)
        if (requestCode == EVENT_CHOOSER_REQUEST_CODE) {
            Log.d(javaClass.simpleName, "requestCode: EVENT_CHOOSER_REQUEST_CODE")
            if (resultCode == Activity.RESULT_OK) {
                Log.d(javaClass.simpleName, "result: Activity.RESULT_OK")

                // A newly chosen event invalidates all per-event state: saved scroll positions,
                // favourites and their cookies, the onboarding version seen, and stored location
                // updates and the running location service.
                PreferenceHelper.clearSavedScrollingState(this)
                PreferenceHelper.clearFavorites(this)
                MyCookieHandler.removeAllFavouriteCookies(PreferenceHelper.loadFavorites(this), this)
                PreferenceHelper.clearOnboardingVersion(this)
                LocationServiceManager.deleteStoredLocationUpdateIntent(applicationContext)
                LocationServiceManager.stopService(applicationContext)

                // The push token is sent again because the device registration belongs to the
                // newly chosen event.
                FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        Log.d(
                            javaClass.simpleName,
                            "Fetching FCM token failed " + task.exception
                        )
                        return@addOnCompleteListener
                    }
                    val tokenFirebase = task.result

                    val msgFirebase = "firebaseToken received"
                    Log.d(javaClass.simpleName, msgFirebase)
                    sp.edit()
                        .putString("fcm_token", tokenFirebase).apply()
                    SyncManager.updateFCMDevice(
                        applicationContext
                    )
                }

                // Clearing these SyncManager flags makes the next sync treat the data, front page
                // and styling as not yet loaded.
                SyncManager.data_fetched = false
                SyncManager.frontpageSetup = false
                SyncManager.stylingSynced = false
                AgendaFragment.resetSavedScrollingStates(this)
            }
        }

        if (requestCode == ONBOARDING_RESULT_CODE) {
            Log.d(javaClass.simpleName, "requestCode: ONBOARDING_RESULT_OK")
            // Onboarding returning should not count as a return from the background that triggers
            // a new sync.
            doInitialSync = false
            val editor = sp.edit()
            editor.putBoolean(ONBOARDING_ALREADY_SHOWN, true)
            editor.apply()
            val mainLayout = findViewById<ConstraintLayout>(R.id.main_layout)
            mainLayout.visibility = View.VISIBLE

            if (resultCode == OnBoardingActivity.FINISH_WITH_RESULT_OK) {
                // The version is recorded only for a regular finish, so other outcomes show
                // onboarding again next time. This reads the version from SyncManager.styling with
                // !!, so styling with an onboarding version must still be loaded here.
                saveViewedOnBoardingVersion()
            }
            // Selecting the first tab fires the navigation listener and shows that tab's screen
            // after onboarding.
            bottomNavigationView.selectedItemId = bottomNavigationView.menu.getItem(0).itemId
        }

        // file chooser result
        if (requestCode == ContentFragment.FILECHOOSER_RESULTCODE && (resultCode == Activity.RESULT_OK || resultCode == RESULT_CANCELED)) {
            // Cancelled results are forwarded too, so a ContentFragment in the container can
            // complete its pending file request either way. Other fragments in the container do
            // not receive the result.
            Log.d(javaClass.simpleName, "result: FILECHOOSER_RESULTCODE")
            val fragment =
                supportFragmentManager.findFragmentById(R.id.container_fragment)
            if (fragment is ContentFragment) {
                doInitialSync = false
                fragment.onActivityResult(requestCode, resultCode, data)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Persists the onboarding version from the current styling so checkIfShouldShowOnboarding
     * stops offering it.
     */
    private fun saveViewedOnBoardingVersion() {
        val sp = PreferenceManager.getDefaultSharedPreferences(this)
        val version = SyncManager.styling?.eventApp?.onBoarding?.version!!
        Log.d(javaClass.simpleName, "saveViewedOnBoardingVersion: $version")
        sp.edit().putInt(SAVED_ONBOARDING_VERSION, version).apply()
    }

    /**
     * Offers onboarding only when the server version is newer than the stored one. The stored
     * value defaults to -1, so version 1 on a fresh install gives true, stored 3 against new 3
     * gives false, and a null version always gives false.
     */
    private fun checkIfShouldShowOnboarding(newVersion: Int?): Boolean {
        val sp = PreferenceManager.getDefaultSharedPreferences(this)
        val lastVersion = sp.getInt(SAVED_ONBOARDING_VERSION, -1)
        Log.d(javaClass.simpleName, "lastVersion: $lastVersion newVersion $newVersion")
        return when {
            newVersion == null -> {
                false
            }
            newVersion > lastVersion -> {
                true
            }
            else -> {
                false
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the activity's intent lets the checkIntent call in onResume see a link
        // delivered to an already running activity.
        setIntent(intent)
        Log.d(javaClass.simpleName, "onNewIntent")
    }

    /**
     * Handles two kinds of intent. A VIEW intent with data is treated as an app link and parsed
     * from its path. A VIEW or "notification_action" intent with extras is handled through its
     * "url" extra. Both resolve content, blog and quiz paths to menu items through
     * navigateToAppLinkTarget and open market place links in a full-screen web dialog. The two
     * passes are independent, so one intent can go through both.
     */
    private fun checkIntent() {
        Log.d(javaClass.simpleName, "checkIntent")

        if (intent != null) {
            val action = intent.action
            val data = intent.data
            val extras = intent.extras
            Log.d(javaClass.simpleName, "action: $action")
            Log.d(javaClass.simpleName, "data: $data")
            if (action == Intent.ACTION_VIEW && data != null) {
                // openExternalLink marks the intent "used", so an agenda item link is opened only
                // once even though checkIntent runs again on each resume and sync.
                if (!intent.getBooleanExtra("used", false)) {
                    val agendaItemIdParam = data.getQueryParameter(getString(R.string.deep_link_agendaitem_id))
                    if (agendaItemIdParam != null) {
                        // A non-numeric id becomes null, so no agenda item is opened.
                        externalAgendaItem = agendaItemIdParam.toLongOrNull()
                    }
                }

                val sp = PreferenceManager.getDefaultSharedPreferences(this)
                val newVersion: Int? = SyncManager.styling?.eventApp?.onBoarding?.version
                val shouldShowOnboarding = checkIfShouldShowOnboarding(newVersion)
                // This local value is the persisted flag and shadows the field of the same name,
                // which only records launches made by this instance.
                val onBoardingAlreadyShown =
                    sp.getBoolean(ONBOARDING_ALREADY_SHOWN, false)
                Log.d(javaClass.simpleName, "shouldShowOnboarding: $shouldShowOnboarding")
                Log.d(
                    javaClass.simpleName,
                    "onBoardingAlreadyShown:   $onBoardingAlreadyShown"
                )

                // Links wait while onboarding is due and not yet shown; onResume and the sync
                // callbacks call checkIntent again later.
                if ((!shouldShowOnboarding || onBoardingAlreadyShown) && data.path != null) {
                    Log.d(javaClass.simpleName, "intent data != null")

                    val host = data.host
                    val currentHost = SyncManager.getCurrentHostUrl(this)
                    if (currentHost != null && host != null && (Uri.parse(currentHost).host ?: currentHost).equals(host, ignoreCase = true)) {


                        // The path checks use contains and are not exclusive, so a path holding
                        // several of these segments triggers several navigations, and the last
                        // pending target wins.
                        if (data.path.toString().contains("/content/")) {

                            val parseResult =
                                DeepLinkParser.parseContentAppLink(data.path.toString())
                            Log.d(javaClass.simpleName, "Content App Link id: $parseResult")

                            // The parser returns -1 when no id could be read, and nothing happens
                            // in that case.
                            if (parseResult != -1L) {
                                navigateToAppLinkTarget(
                                    DeepLinkParser.getMenuItemIdByContentId(
                                        parseResult,
                                        this
                                    )
                                )
                            }
                        }

                        if (data.path.toString().contains("/quiz/")) {

                            val parseResult =
                                DeepLinkParser.parseQuizAppLink(data.path.toString())
                            Log.d(javaClass.simpleName, "Quiz App Link id: $parseResult")

                            if (parseResult != -1L) {
                                navigateToAppLinkTarget(
                                    DeepLinkParser.getMenuItemIdByQuizId(
                                        parseResult
                                    )
                                )
                            }
                        }

                        if (data.path.toString().contains("/blog/")) {
                            Log.d(javaClass.simpleName, "Blog App Link")
                            val parseResult = DeepLinkParser.parseBlogAppLink(data.path.toString())
                            if (parseResult != -1L) {
                                navigateToAppLinkTarget(DeepLinkParser.getMenuItemIdByContentId(parseResult, this))
                            }
                        }
                        if (data.path.toString().contains("/market_place/")) {
                            Log.d(javaClass.simpleName, "MarketPlace App Link")
                            // The data is cleared first so that the next onResume does not open
                            // the same page again; the dialog receives the complete link, not just
                            // its path.
                            intent.data = null
                            val fragment =
                                FullscreenWebViewFragment.newInstance(data.toString(), null)
                            val transaction = supportFragmentManager.beginTransaction()
                            fragment.show(
                                transaction,
                                FullscreenWebViewFragment::class.java.simpleName
                            )
                        }
                    }

                }
            }
            // Notification taps deliver the link as a "url" extra rather than as intent data, so
            // this pass reads the extras.
            if (action == Intent.ACTION_VIEW || action == "notification_action") {
                // handle data from notification
                if (extras != null) {
                    Log.d(javaClass.simpleName, "handle: notification_action")
                    // Opening from a notification stops the location service before navigating.
                    LocationServiceManager.stopService(applicationContext, true)

                    val urlParam = extras.getString("url")
                    var uri: Uri? = null
                    try {
                        // A missing url extra leaves uri null and the block is skipped; parse
                        // errors are printed and also leave uri null.
                        uri = urlParam?.let { Uri.parse(it) }
                    } catch (exception: Exception) {
                        exception.printStackTrace()
                    }
                    Log.d(javaClass.simpleName, "uri: $uri")
                    if (uri != null) {
                        val host = uri.host

                        val currentHost =
                            SyncManager.getCurrentHostUrl(this)
                        if (currentHost != null && host != null && (Uri.parse(currentHost).host ?: currentHost).equals(host, ignoreCase = true)) {
                            if (uri.path.toString().contains("/content/")) {
                                val parseResult =
                                    DeepLinkParser.parseContentAppLink(uri.path.toString())
                                if (parseResult != -1L) {
                                    navigateToAppLinkTarget(
                                        DeepLinkParser.getMenuItemIdByContentId(
                                            parseResult,
                                            this
                                        )
                                    )
                                }
                            }
                            if (uri.path.toString().contains("/blog/")) {
                                val parseResult = DeepLinkParser.parseBlogAppLink(uri.path.toString())
                                if (parseResult != -1L) {
                                    navigateToAppLinkTarget(DeepLinkParser.getMenuItemIdByContentId(parseResult, this))
                                }
                            }

                            if (uri.path.toString().contains("/quiz/")) {
                                val parseResult =
                                    DeepLinkParser.parseQuizAppLink(uri.path.toString())
                                if (parseResult != -1L) {
                                    // The quiz id is stored for QuizListFragment before
                                    // navigating, so the list can open that quiz once it is shown.
                                    PreferenceManager.getDefaultSharedPreferences(this).edit()
                                        .putLong(QuizListFragment.QUIZ_LIST_NAVIGATION_TARGET, parseResult)
                                        .apply()
                                    navigateToAppLinkTarget(
                                        DeepLinkParser.getMenuItemIdByQuizId(
                                            parseResult
                                        )
                                    )
                                }
                            }

                            if (uri.path.toString().contains("/market_place/")) {
                                intent.data = null
                                val fragment =
                                    FullscreenWebViewFragment.newInstance(uri.toString(), null)
                                val transaction = supportFragmentManager.beginTransaction()
                                fragment.show(
                                    transaction,
                                    FullscreenWebViewFragment::class.java.simpleName
                                )
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Maps a menu item id to a tab. Tab ids are the menu header ids converted to Int, so a visible
     * item is selected directly. An item that sits after the first four in menuList is reached
     * through the More tab, with its id saved under navigate_to_id for the More screen. With
     * navigateInstantly false the selection is only stored in appLinkTargetMenuItemId and applied
     * later.
     */
    fun navigateToAppLinkTarget(menuItemId: Long, navigateInstantly: Boolean = false) {
        Log.d(javaClass.simpleName, " navigateToAppLinkTarget menuItemId: $menuItemId")

        val menu = findViewById<BottomNavigationView>(R.id.navigation).menu
        var targetMenuItem = menu.findItem(menuItemId.toInt())
        if (targetMenuItem != null) {
            // is in root menu
            Log.d(this.javaClass.simpleName, "menu item found in first page")
            // The intent data and url extra are removed so that the same link is not resolved
            // again by the next checkIntent call.
            intent.data = null
            intent.removeExtra("url")

            if (navigateInstantly) {
                bottomNavigationView.selectedItemId = targetMenuItem.itemId
            } else {
                appLinkTargetMenuItemId = targetMenuItem.itemId
            }

        } else {
            // For example, with six items in menuList an id matching the fifth or sixth item
            // routes to More; with four or fewer items nothing matches and no navigation happens.
            if (menuList.size > 4) {
                val restList = mutableListOf<MenuItem>()
                restList.addAll(menuList.subList(4, menuList.size))
                for (menuItem in restList) {
                    if (menuItem.menuItemHeader.id == menuItemId) {
                        targetMenuItem = menu.findItem(R.id.navigation_more)
                    }
                }
            }
            Log.d(this.javaClass.simpleName, "menu item found in more section")
            if (targetMenuItem != null) {
                intent.data = null
                intent.removeExtra("url")
                // MoreFragment reads this preference to open the target item inside the More
                // section.
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putLong("navigate_to_id", menuItemId).apply()
                // Go to more section, with target menu item saved (shown in more fragment)
                if (navigateInstantly) {
                    bottomNavigationView.selectedItemId = R.id.navigation_more
                } else {
                    appLinkTargetMenuItemId = R.id.navigation_more
                }
            }
        }
    }

    /**
     * Runs before super.onResume and does four things in order. A pending
     * "return_from_intent_chooser" flag is consumed and opens the event chooser, skipping intent
     * handling for this resume. Data is reloaded from files. A new-data flag rebuilds the menu.
     * Otherwise the intent is checked and a pending tab target is applied.
     */
    override fun onResume() {
        Log.d(javaClass.simpleName, "onResume")
        val sp = PreferenceManager.getDefaultSharedPreferences(this)
        val showIntentChooser = sp.getBoolean("return_from_intent_chooser", false)
        if (showIntentChooser) {
            sp.edit().remove("return_from_intent_chooser").apply()
            startEventChooser(false, false)
        }
        SyncManager.filesDir = filesDir
        // filesDir is set before readData so SyncManager reads from this app's file directory.
        SyncManager.readData(this)
        try {
            SyncManager.generateKey()
        } catch (e: Exception) {
            Log.d(javaClass.simpleName, "AndroidKeystore key generation failed!")
        }
        // The flag is removed after initMenu so the menu is rebuilt only once per new data set.
        val hasNewData = sp.getBoolean(PreferenceHelper.NEW_DATA_KEY, false)
        if (hasNewData) {
            Log.d(javaClass.simpleName, "new data flag -> initMenu()")
            initMenu()
            PreferenceHelper.removeNewDataFlag(this)
        }
        if (!showIntentChooser) {
            checkIntent()
            if (appLinkTargetMenuItemId != null) {
                bottomNavigationView.selectedItemId = appLinkTargetMenuItemId!!
                appLinkTargetMenuItemId = null
            }
        }

        super.onResume()
    }

    override fun onPause() {
        super.onPause()
        Log.d(javaClass.simpleName, "onPause")
    }

    /**
     * Registers the badge receiver and decides whether to resync. A sync runs only when an event
     * code is set and doInitialSync was left true by onStop. A missing event code opens the
     * chooser.
     */
    override fun onStart() {
        Log.d(javaClass.simpleName, "onStart")
        super.onStart()

        LocalBroadcastManager.getInstance(this).registerReceiver(fcmUpdateReceiver,
            IntentFilter("update_intent")
        )


        Log.d(javaClass.simpleName, "doInitialSync: $doInitialSync")

        //set doInitialSync to false if a quiz is currently in progress
        val quizFragmentOnPause = SyncFlagManager.getQuizInProgressFlag(this)
        Log.d(javaClass.simpleName, "quiz in progress: $quizFragmentOnPause")
        // While the quiz-in-progress flag is set no sync is started on return, leaving the running
        // quiz's data unchanged.
        if (quizFragmentOnPause) {
            doInitialSync = false
        }

        Log.d(javaClass.simpleName, "doInitialSync: $doInitialSync")
        Log.d(javaClass.simpleName, "eventCodeSet : ${checkEventCodeSet()}")
        // Check if EventCode already set?
        if (checkEventCodeSet()) {
            // check for necessary syncs, when returning from background
            if (doInitialSync) {
                Log.d(javaClass.simpleName, "check necessary syncs in onStart")
                // Cleared before syncing so a second onStart does not start another sync while
                // this one runs.
                doInitialSync = false
                // check for tokens
                checkTokenAndStartInitialSync()
            }
        } else {
            startEventChooser(false, false)
        }
    }

    /**
     * Marks that the next onStart is a return from the background needing a sync, but only once an
     * event is configured, and stops listening for badge updates.
     */
    override fun onStop() {
        Log.d(javaClass.simpleName, "onStop")

        super.onStop()
        if (checkEventCodeSet()) {
            doInitialSync = true
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(fcmUpdateReceiver)
    }

    /**
     * Resets the splash flag and SyncManager's front page flag, and deregisters the callback, so a
     * recreated activity starts with a splash and sync results no longer reach this instance.
     */
    override fun onDestroy() {
        Log.d(javaClass.simpleName, "onDestroy")
        showSplashScreenLogo = true
        SyncManager.frontpageSetup = false
        SyncManager.deregisterFullSyncCallback(this)
        super.onDestroy()
    }

    private fun initCallbacks() {
        SyncManager.registerFullSyncCallback(this)
    }

    /**
     * Fetches the current push token, stores it under fcm_token and asks SyncManager to update the
     * device registration. A failed fetch is only logged.
     */
    fun updateFCM() {
        // Fetch the tokenFirebase
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.d(
                    javaClass.simpleName,
                    "Fetching FCM token failed " + task.exception
                )
                return@addOnCompleteListener
            }
            // Get new FCM registration token
            val tokenFirebase = task.result

            val msgFirebase = "firebaseToken received"
            Log.d(javaClass.simpleName, msgFirebase)

            PreferenceManager.getDefaultSharedPreferences(this@MainActivity).edit()
                .putString("fcm_token", tokenFirebase).apply()

            SyncManager.updateFCMDevice(applicationContext)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Rebuilds the bottom navigation from the database. Items are sorted by seqnbr and filtered by
     * checkIfMenuItemShouldBeShown; the first four shown items become tabs with their header id as
     * item id. The next shown item, if menuList holds more than four entries, adds a More tab
     * instead, and later items add nothing because the menu already holds five. Settings is
     * appended only when no More tab was added. For example, three shown items give three tabs
     * plus Settings, and six give four tabs plus More.
     */
    fun initMenu(): Menu {
        Log.d(javaClass.simpleName, "initMenu")
        // Saved tab states are cleared because tab ids may refer to different screens after a
        // rebuild.
        resetSavedFragmentStates()
        val navView: BottomNavigationView = findViewById(R.id.navigation)
        var menu: Menu = navView.menu
        menu.clear()
        val menuItemList = DatabaseHandler.getCompleteMenuItems(this)
        menuList = menuItemList.sortedBy { it.menuItemHeader.seqnbr }
        var moreButtonShown = false
        for (menuItem in menuList) {
            // Only show MenuItem if it contains content
            if (checkIfMenuItemShouldBeShown(menuItem)) {
                // show maximal 4 menuitems in first layer
                if (menu.size() < 1) {
                    // The icon name is mapped to a drawable resource by replacing hyphens with
                    // underscores, so "calendar-alt" looks up "calendar_alt". getIdentifier
                    // returns 0 when no drawable matches.
                    val iconInt: Int = this.resources.getIdentifier(
                        menuItem.menuItemHeader.icon?.replace("-", "_"),
                        "drawable",
                        this.packageName
                    )
                    // A title equal to one fixed name, compared ignoring case, gets a bundled
                    // drawable instead of the looked-up icon.
                    menu.add(0, menuItem.menuItemHeader.id.toInt(), 0, menuItem.menuItemHeader.title)
                        .setIcon(if (menuItem.menuItemHeader.title.lowercase() == "Feedbackr".lowercase()) R.drawable.feedbackr else iconInt)
                } else if (menu.size() == 4) {
                    // only add more if there is at least one item in the rest
                    if (menuList.size > 4) {
                        moreButtonShown = true
                        menu.add(0, R.id.navigation_more, 0, getString(R.string.title_more_fragment))
                            .setIcon(R.drawable.ic_more_horiz_black_24dp)
                    }
                } else if (menu.size() < 4) {
                    val iconInt: Int = this.resources.getIdentifier(
                        menuItem.menuItemHeader.icon?.replace("-", "_"),
                        "drawable",
                        this.packageName
                    )
                    menu.add(0, menuItem.menuItemHeader.id.toInt(), 0, menuItem.menuItemHeader.title)
                        .setIcon(if (menuItem.menuItemHeader.title.lowercase() == "Feedbackr".lowercase()) R.drawable.feedbackr else iconInt)
                }
            }
        }
        if (!moreButtonShown) {
            menu.add(0, R.id.navigation_settings, 0, getString(R.string.settings_title))
                .setIcon(R.drawable.cog)

        }

        findViewById<BottomNavigationView>(R.id.navigation).let {
            it.invalidate()
        }
        // Selecting the first item fires mOnNavigationItemSelectedListener, which shows that tab.
        // The menu always has at least one item here, because Settings is added whenever More is
        // not.
        bottomNavigationView.selectedItemId =
            bottomNavigationView.menu.getItem(0).itemId
        return menu

    }


    /**
     * Decides whether a stored menu item becomes a tab. Deleted items are rejected, and so are
     * types that match no MenuItemTypes name, compared in upper case. Content items need an
     * undeleted content or a url, and the quiz, collection, blog, calendar, map and agenda types
     * need at least one undeleted entry of their kind. Any other known type is always shown; for
     * example, a "quiz" item with zero undeleted quizzes returns false.
     */
    fun checkIfMenuItemShouldBeShown(item: MenuItem): Boolean {
        if (item.menuItemHeader.deleted) {
            Log.d(
                this@MainActivity::class.java.simpleName,
                "Menu item marked as deleted: ${item.menuItemHeader.title}"
            )
            return false
        }
        // The list of known type names is rebuilt on every call from the enum, so new
        // MenuItemTypes entries are accepted automatically.
        val allMenuItemTypes = SyncManager.MenuItemTypes.values()
        val allMenuItemTypesString = mutableListOf<String>()
        allMenuItemTypes.forEach {
            allMenuItemTypesString.add(it.name.uppercase())
        }
        if (!allMenuItemTypesString.contains(item.menuItemHeader.type.uppercase())) {
            Log.d(
                this@MainActivity::class.java.simpleName,
                "Unknown menuItem type: ${item.menuItemHeader.title}/${item.menuItemHeader.type}"
            )
            return false
        }
        when (item.menuItemHeader.type.uppercase()) {
            SyncManager.MenuItemTypes.CONTENT.name -> {
                if (item.getNumberOfUndeletedContents() == 0 && item.menuItemHeader.url.isNullOrEmpty()
                ) {
                    return false
                }
            }
            SyncManager.MenuItemTypes.QUIZ.name -> {
                if (item.getNumberOfUndeletedQuiz() == 0) {
                    return false
                }
            }
            SyncManager.MenuItemTypes.COLLECTION.name -> {
                if (item.getNumberOfUndeletedCollections() == 0) {
                    return false
                }
            }
            SyncManager.MenuItemTypes.BLOG.name -> {
                if (item.getNumberOfUndeletedBlog() == 0) {
                    return false
                }
            }
            SyncManager.MenuItemTypes.CALENDAR.name -> {
                if (item.getNumberOfUndeletedCalendar() == 0) {
                    return false
                }
            }
            SyncManager.MenuItemTypes.MAP.name -> {
                if (item.getNumberOfUndeletedMapViewItems() == 0) {
                    return false
                }
            }
            SyncManager.MenuItemTypes.AGENDA.name -> {
                if (item.getNumberOfUndeletedAgendaItems() == 0) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * Applies the server styling to the custom tab toolbar and the bottom navigation. The
     * background uses tabBarBarTintColor, and the item text and icons use selectors built from
     * tabBarTintColor and tabBarItemTextColor.
     */
    private fun setStyling() {
        if (SyncManager.styling?.tabBarBarTintColor != null) {
            builder.setToolbarColor(Color.parseColor(SyncManager.styling?.tabBarBarTintColor))
        }
        // build creates a new intent, so the browser package chosen in onCreate has to be set
        // again below.
        customTabIntent = builder.build()
        val customTabPackage = CustomTabsHelper.getPackageNameToUse(this@MainActivity)
        Log.d(javaClass.simpleName, "customTabPackage: $customTabPackage")
        if (customTabPackage != null) {
            customTabIntent.intent.setPackage(customTabPackage)
        }

        val bottomNavigationBar =
            (findViewById<View>(R.id.navigation) as BottomNavigationView).apply {
                SyncManager.styling?.tabBarBarTintColor?.let { setBackgroundColor(Color.parseColor(it)) }
                itemTextColor = this@MainActivity.makeTextSelector()
                itemIconTintList = this@MainActivity.makeIconSelector()
            }
        bottomNavigationBar.invalidate()
    }

    /**
     * The checked tab uses tabBarTintColor, and enabled unchecked tabs use tabBarItemTextColor.
     * ColorStateList takes the first state set that matches, so the checked entry has to come
     * first.
     */
    fun makeIconSelector(): ColorStateList {
        val states = arrayOf(
            intArrayOf(android.R.attr.state_checked),
            intArrayOf(android.R.attr.state_enabled, -android.R.attr.state_checked)
        )
        val colors = intArrayOf(
            Color.parseColor(SyncManager.styling?.tabBarTintColor),
            Color.parseColor(SyncManager.styling?.tabBarItemTextColor)
        )
        return ColorStateList(states, colors)
    }

    /**
     * Same state mapping as makeIconSelector, applied to the tab labels so text and icons change
     * colour together.
     */
    fun makeTextSelector(): ColorStateList {
        val states = arrayOf(
            intArrayOf(android.R.attr.state_checked),
            intArrayOf(android.R.attr.state_enabled, -android.R.attr.state_checked)
        )
        val textColors = intArrayOf(
            Color.parseColor(SyncManager.styling?.tabBarTintColor),
            Color.parseColor(SyncManager.styling?.tabBarItemTextColor)
        )
        return ColorStateList(states, textColors)
    }


    /**
     * Styles a fragment's toolbar and sets its title, with null shown as empty text. With styling
     * loaded it applies the title size and colour, the bar background, the status bar colour and
     * the system-bar drawing flag needed for that colour. Without styling only the title and the
     * primary colour are set. The notification icon is handled in both cases.
     */
    fun setToolbarStyle(toolbar: Toolbar, title: String?) {
        if (SyncManager.styling != null) {
            val navBarTitle = toolbar.findViewById<View>(R.id.toolbar_title) as TextView

            navBarTitle.textSize = SyncManager.styling!!.navBarTitleFontSize.toFloat()
            navBarTitle.text = if (title == null) "" else title
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            toolbar.setBackgroundColor(Color.parseColor(SyncManager.styling?.navBarBackgroundColor))
            navBarTitle.setTextColor(Color.parseColor(SyncManager.styling?.navBarTitleColor))
            setStatusBarColor()
        } else {
            val navBarTitle = toolbar.findViewById<View>(R.id.toolbar_title) as TextView
            navBarTitle.text = if (title == null) "" else title
            toolbar.setBackgroundColor(getColor(R.color.colorPrimary))
        }
        setNotificationIcon(toolbar)
    }

    /**
     * Same styling as the titled overload but leaves the title text untouched, and does nothing
     * besides the notification icon when no styling is loaded.
     */
    fun setToolbarStyle(toolbar: Toolbar) {
        if (SyncManager.styling != null) {
            val navBarTitle = toolbar.findViewById<View>(R.id.toolbar_title) as TextView
            navBarTitle.textSize = SyncManager.styling!!.navBarTitleFontSize.toFloat()
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            navBarTitle.setTextColor(Color.parseColor(SyncManager.styling?.navBarTitleColor))
            toolbar.setBackgroundColor(Color.parseColor(SyncManager.styling?.navBarBackgroundColor))
            setStatusBarColor()
        }
        setNotificationIcon(toolbar)
    }

    /**
     * Styles the toolbar and then shows or removes a back arrow. The arrow is tinted with
     * navBarTintColor when styling exists: through BlendModeColorFilter on Android Q and later,
     * and through the older PorterDuff filter before that. Tapping it runs onBackPressed, so it
     * follows the same child back stack rules.
     */
    fun setToolbarStyle(toolbar: Toolbar, back: Boolean) {
        setToolbarStyle(toolbar)
        if (back) {
            val upArrow: Drawable? =
                ResourcesCompat.getDrawable(resources, R.drawable.baseline_arrow_back, null)
            if (SyncManager.styling != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    upArrow?.colorFilter =
                        BlendModeColorFilter(
                            Color.parseColor(SyncManager.styling?.navBarTintColor),
                            BlendMode.SRC_ATOP
                        )
                } else {
                    upArrow?.setColorFilter(
                        Color.parseColor(
                            SyncManager.styling?.navBarTintColor
                        ), PorterDuff.Mode.SRC_ATOP
                    )
                }
            }
            toolbar.navigationIcon = upArrow
            toolbar.setNavigationContentDescription(R.string.content_label_toolbar_back_button);

            toolbar.setNavigationOnClickListener {
                onBackPressed()
            }
        } else {
            toolbar.navigationIcon = null
        }

    }


    /**
     * With styling loaded, shows a tinted inbox icon that opens the notification inbox dialog and
     * shows the unread badge only when SyncManager reports unread notifications. Without styling
     * both views are hidden; the nullable lookups let this work on toolbars lacking those views.
     */
    private fun setNotificationIcon(toolbar: Toolbar) {
        if (SyncManager.styling != null) {
            val notificationIconView = toolbar.findViewById<ImageView>(R.id.action_notification)
            val notificationIcon =
                ResourcesCompat.getDrawable(resources, R.drawable.ic_inbox_envelope, null)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                notificationIcon?.colorFilter =
                    BlendModeColorFilter(
                        Color.parseColor(SyncManager.styling?.navBarTintColor),
                        BlendMode.SRC_ATOP
                    )
            } else {
                notificationIcon?.setColorFilter(
                    Color.parseColor(
                        SyncManager.styling?.navBarTintColor
                    ), PorterDuff.Mode.SRC_ATOP
                )
            }
            notificationIconView.setImageDrawable(notificationIcon)
            notificationIconView.setOnClickListener {
                // show notification Inbox
                val fragment = NotificationInboxFragment.newInstance()
                val transaction = supportFragmentManager.beginTransaction()
                fragment.show(transaction, NotificationInboxFragment::class.java.simpleName)
            }

            val notificationBadge = toolbar.findViewById<ImageView>(R.id.notification_badge)

            if (SyncManager.checkForUnreadNotifications(this)) {
                notificationBadge.visibility = View.VISIBLE
            } else {
                notificationBadge.visibility = View.GONE
            }
        } else {
            // hide notification icon
            val notificationIconView = toolbar.findViewById<ImageView?>(R.id.action_notification)
            val notificationBadge = toolbar.findViewById<ImageView?>(R.id.notification_badge)
            notificationIconView?.visibility = View.GONE
            notificationBadge?.visibility = View.GONE
        }
    }

    /**
     * Called by fcmUpdateReceiver when a push arrives. It does nothing when the current layout has
     * no toolbar, otherwise it shows or hides the badge from the unread check.
     */
    fun updateNotificationBadgeInToolbar() {
        val toolbar = findViewById<Toolbar?>(R.id.toolbar)
        if (toolbar != null) {
            val notificationBadge = toolbar.findViewById<ImageView>(R.id.notification_badge)
            if (SyncManager.checkForUnreadNotifications(this)) {
                notificationBadge.visibility = View.VISIBLE
            } else {
                notificationBadge.visibility = View.GONE
            }

        }
    }

    /**
     * Colours the status bar like the navigation bar. When statusBarDarkMode is true it requests a
     * light status bar appearance, which draws dark icons; otherwise it draws light icons. The
     * appearance is only changed on Android M and later.
     */
    private fun setStatusBarColor() {
        window.statusBarColor = Color.parseColor(SyncManager.styling?.navBarBackgroundColor)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (SyncManager.styling?.statusBarDarkMode == true) {
                Log.d(javaClass.simpleName, "statusBarColor darkmode TRUE")
                WindowInsetsControllerCompat(window, findViewById(android.R.id.content)).isAppearanceLightStatusBars =
                    true
            } else {
                Log.d(javaClass.simpleName, "statusBarColor darkmode FALSE")
                WindowInsetsControllerCompat(window, findViewById(android.R.id.content)).isAppearanceLightStatusBars =
                    false
            }
        }
    }

    /**
     * Shows a tab's container. The state saved for that tab id is applied before the fragment is
     * added, because setInitialSavedState must be set before the fragment is added. When a state
     * exists, the fragment's arguments are flagged so it knows it is resuming; requireArguments
     * throws if the fragment has no arguments bundle. commitAllowingStateLoss lets this run after
     * the activity saved its state, for example from sync callbacks.
     */
    private fun addFragment(
        fragment: Fragment,
        id: Int,
        tag: String
    ) {

        fragment.setInitialSavedState(savedStateSparseArray[id])
        if (savedStateSparseArray[id] != null) {
            fragment.requireArguments().putBoolean("fragment_resume_with_state", true)
        }
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.container_fragment, fragment, tag)
            .commitAllowingStateLoss()
    }

    /**
     * Stores the state of the fragment now in the container under the tab that was current, then
     * makes actionId current. For example, leaving tab 10 for tab 20 stores the state at key 10
     * and sets currentSelectedItemId to 20; returning to 10 lets addFragment restore it.
     */
    fun savedFragmentState(actionId: Int) {
        val currentFragment =
            supportFragmentManager.findFragmentById(R.id.container_fragment)

        if (currentFragment != null) {
            savedStateSparseArray.put(
                currentSelectedItemId,
                supportFragmentManager.saveFragmentInstanceState(currentFragment)
            )
        }
        currentSelectedItemId = actionId
    }


    /**
     * Handles every tab selection, including the selections made in code through selectedItemId.
     * It logs an analytics event with the item's position, then dispatches Settings, More or a
     * menu item by type. It returns true to accept the selection; the home id and ids not found in
     * menuList return false and leave the selection unchanged.
     */
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener {
        Log.d(javaClass.simpleName, "menu navigation to: ${it.title}/${it.itemId}")

        val event_fragmentName_ReachedFromTab_Clicked =
            getString(R.string.fa_menuItem_selected) // This is the event, which is monitored
        val index = if (menuList.isNotEmpty()) {
            // The position is the index in menuList sorted by seqnbr. Items with seqnbr 3, 1 and 2
            // sort as the second, third and first, so tapping the seqnbr-2 item logs index 1; with
            // no match the value stays -1.
            val sortedList = menuList.sortedBy { menuItem -> menuItem.menuItemHeader.seqnbr }
            var indexTmp = -1L
            for (tmpMenu in sortedList) {
                if (tmpMenu.menuItemHeader.id == it.itemId.toLong()) {
                    indexTmp = sortedList.indexOf(tmpMenu).toLong()
                }
            }
            indexTmp
        } else {
            -1L
        }
        when (it.itemId) {
            // navigateUpFromSameTask needs a parent activity declared for this activity, and this
            // branch still ends in the final return of false.
            android.R.id.home -> {
                NavUtils.navigateUpFromSameTask(this)
            }

            R.id.navigation_settings -> {
                // Send to Firebase
                logFirebaseEvent(
                    event_fragmentName_ReachedFromTab_Clicked,
                    itemId = it.itemId.toLong(),
                    itemName = it.title.toString(),
                    menuItemIndex = index
                )
                navigateToSettingsFragment(R.id.navigation_settings.toLong(), it.itemId, false)
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_more -> {
                // Send to Firebase
                logFirebaseEvent(
                    event_fragmentName_ReachedFromTab_Clicked,
                    itemId = it.itemId.toLong(),
                    itemName = it.title.toString(),
                    menuItemIndex = index
                )
                navigateToMoreFragment(R.id.navigation_more.toLong(), it.itemId)
                return@OnNavigationItemSelectedListener true
            }
            else -> {
                for (menuItem in menuList) {
                    if (it.itemId.toLong() == menuItem.menuItemHeader.id) {
                        logFirebaseEvent(
                            event_fragmentName_ReachedFromTab_Clicked,
                            itemId = menuItem.menuItemHeader.id,
                            itemName = menuItem.menuItemHeader.title,
                            menuItemIndex = index
                        )
                        when (menuItem.menuItemHeader.type.uppercase()) {
                            SyncManager.MenuItemTypes.CONTENT.name -> {
                                // One content entry or a header url opens a single content page,
                                // and more than one entry opens a list. An item with no entries
                                // and no url navigates nowhere, but the selection is still
                                // accepted.
                                if (menuItem.content!!.size == 1 || menuItem.menuItemHeader.url != null) {
                                    val url = urlFromMenuItem(menuItem)
                                    if (url != null) {
                                        navigateToContentFragment(
                                            menuItem.menuItemHeader.title,
                                            url,
                                            menuItem.menuItemHeader.id,
                                            it.itemId,
                                            null,
                                            false
                                        )
                                    }
                                }
                                else if (menuItem.content!!.size > 1) {
                                    navigateToContentListFragment(
                                        menuItem.menuItemHeader.title,
                                        ArrayList(menuItem.content!!),
                                        menuItem.menuItemHeader.headerImg,
                                        menuItem.menuItemHeader.id,
                                        it.itemId,
                                        false,
                                        ContentListFragment.Companion.ListType.DEFAULT
                                    )
                                }
                            }
                            SyncManager.MenuItemTypes.QUIZ.name -> {
                                // More than one quiz opens the list; otherwise the quiz fragment
                                // receives the list and uses its first quiz.
                                if (menuItem.quiz != null && menuItem.quiz!!.size > 1) {
                                    navigateToQuizListFragment(
                                        menuItem.menuItemHeader.title,
                                        ArrayList(menuItem.quiz!!),
                                        menuItem.menuItemHeader.id,
                                        it.itemId,
                                        false
                                    )
                                } else {
                                    navigateToQuizFragment(
                                        menuItem.menuItemHeader.title,
                                        ArrayList(menuItem.quiz!!),
                                        menuItem.menuItemHeader.id,
                                        it.itemId,
                                        false
                                    )
                                }
                            }
                            SyncManager.MenuItemTypes.AGENDA.name -> {
                                navigateToAgendaFragment(
                                    menuItem.menuItemHeader.title,
                                    menuItem.menuItemHeader.id,
                                    it.itemId
                                )
                            }
                            SyncManager.MenuItemTypes.MAP.name -> {
                                navigateToMapFragment(menuItem.menuItemHeader.id, it.itemId, false)
                            }
                            SyncManager.MenuItemTypes.FAVOURITES.name -> {
                                navigateToFavoritesFragment(
                                    menuItem.menuItemHeader.title,
                                    menuItem.menuItemHeader.id,
                                    it.itemId,
                                    false
                                )
                            }
                            SyncManager.MenuItemTypes.EXTERNAL.name -> {
                                // External items open their url in the content screen with
                                // isExternalLink set, and are ignored when the url is empty.
                                if (!menuItem.menuItemHeader.url.isNullOrEmpty()) {
                                    navigateToContentFragment(
                                        menuItem.menuItemHeader.title,
                                        menuItem.menuItemHeader.url!!,
                                        menuItem.menuItemHeader.id,
                                        it.itemId,
                                        collectionId = null,
                                        fragmentBack = false,
                                        isExternalLink = true
                                    )
                                }
                            }
                            SyncManager.MenuItemTypes.COLLECTION.name -> {
                                // Several collections open the collection list. Otherwise
                                // urlFromMenuItem supplies the first collection's page, and that
                                // collection's id is passed on with it.
                                if (menuItem.collection != null && menuItem.collection!!.size > 1) {
                                    navigateToCollectionListFragment(
                                        menuItem.menuItemHeader.title,
                                        menuItem.collection,
                                        menuItem.menuItemHeader.id,
                                        it.itemId,
                                        false
                                    )
                                } else {
                                    val url = urlFromMenuItem(menuItem)
                                    if (url != null) {
                                        navigateToContentFragment(
                                            menuItem.menuItemHeader.title,
                                            url,
                                            menuItem.menuItemHeader.id,
                                            it.itemId,
                                            menuItem.collection!![0].collectionHeader.id,
                                            false
                                        )
                                    }
                                }
                            }
                            SyncManager.MenuItemTypes.ROOMS.name -> {
                                navigateToRoomListFragment(
                                    menuItem.menuItemHeader.title,
                                    menuItem.menuItemHeader.id,
                                    it.itemId,
                                    false
                                )
                            }
                            SyncManager.MenuItemTypes.BLOG.name -> {
                                // More than one blog opens the list, exactly one opens the blog
                                // directly with the header image, and none opens nothing.
                                if (menuItem.blog != null && menuItem.blog!!.size > 1) {
                                    navigateToBlogListFragment(
                                        menuItem.menuItemHeader.title,
                                        menuItem.blog!!,
                                        menuItem.menuItemHeader.id,
                                        it.itemId,
                                        false
                                    )
                                } else if (!menuItem.blog.isNullOrEmpty()) {
                                    navigateToBlogFragment(
                                        menuItem.menuItemHeader.title,
                                        menuItem.blog!!.first(),
                                        menuItem.menuItemHeader.id,
                                        it.itemId,
                                        menuItem.menuItemHeader.headerImg,
                                        false
                                    )
                                }
                            }
                            SyncManager.MenuItemTypes.CALENDAR.name -> {
                                Log.d(javaClass.simpleName, "Start calendar list fragment")
                                navigateToCalendarListFragment(
                                    menuItem.menuItemHeader.title,
                                    menuItem.calendar!!,
                                    menuItem.menuItemHeader.id,
                                    it.itemId,
                                    false
                                )
                            }
                        }
                        // Returns as soon as the matching menu item is handled, so items sharing
                        // an id are not processed twice.
                        return@OnNavigationItemSelectedListener true
                    }
                }
            }
        }
        return@OnNavigationItemSelectedListener false
    }

    /**
     * Runs block with the receiver as T only when the receiver is a T, and otherwise does nothing.
     * It is reified and inline so the type check happens at run time.
     */
    inline fun <reified T> Any?.tryCast(block: T.() -> Unit) {
        if (this is T) {
            block(this)
        }
    }

    /**
     * Runs the navigation lambda and returns true, matching the Boolean that selection listeners
     * expect.
     */
    fun consume(navigate: () -> Unit): Boolean {
        navigate()
        return true
    }

    /**
     * Pushes a child screen into the current tab's container, but only while that container is
     * attached. Otherwise, or when no container exists yet, the request is dropped after a log
     * line.
     */
    override fun addChildFragment(fragment: Fragment) {
        Log.d(javaClass.simpleName, "addChildFragment: $fragment")
        if (currentContainerFragment != null) {
            if (currentContainerFragment!!.isAdded) {
                currentContainerFragment?.showFragment(fragment)
            } else {
                Log.d(
                    javaClass.simpleName,
                    "cant add childFragment - currentContainerFragment is not attached to context"
                )
            }
        }
    }

    /**
     * Each navigateTo method follows the same steps. When no fragment tagged with this menu item
     * id exists, the outgoing tab's state is saved and actionId becomes current. When one exists,
     * meaning the same tab was selected again, the saved state for actionId is cleared instead, so
     * the screen is rebuilt fresh. The new ContainerFragment then becomes current and replaces the
     * container content under that tag.
     */
    fun navigateToAgendaFragment(title: String, menuItemId: Long, actionId: Int) {
        if (supportFragmentManager.findFragmentByTag(menuItemId.toString()) == null) {
            savedFragmentState(actionId)
        } else {
            savedStateSparseArray.put(actionId, null)
        }
        val fragment = ContainerFragment.newInstance(
            title,
            menuItemId,
            AgendaFragment::class.java.simpleName
        ) as ContainerFragment
        currentContainerFragment = fragment
        addFragment(fragment, actionId, menuItemId.toString())
    }

    /**
     * Builds the More screen container with the same save-or-reset step; the More item id doubles
     * as the fragment tag.
     */
    fun navigateToMoreFragment(menuItemId: Long, actionId: Int) {
        if (supportFragmentManager.findFragmentByTag(menuItemId.toString()) == null) {
            savedFragmentState(actionId)
        } else {
            savedStateSparseArray.put(actionId, null)
        }
        val fragment = ContainerFragment.newInstance(
            menuItemId,
            MoreFragment::class.java.simpleName
        ) as ContainerFragment
        currentContainerFragment = fragment
        addFragment(fragment, actionId, menuItemId.toString())
    }

    /**
     * Opens a web content page in a container. collectionId links the page to a collection when it
     * was opened from one, and isExternalLink is passed through for external menu items.
     */
    fun navigateToContentFragment(
        title: String,
        contentUrl: String,
        menuItemId: Long,
        actionId: Int,
        collectionId: Long?,
        fragmentBack: Boolean,
        isExternalLink: Boolean = false
    ) {
        Log.d(javaClass.simpleName, "navigateToContentFragment id: $menuItemId")

        if (supportFragmentManager.findFragmentByTag(menuItemId.toString()) == null) {
            savedFragmentState(actionId)
        } else {
            savedStateSparseArray.put(actionId, null)
        }
        val fragment = ContainerFragment.newInstance(
            title,
            contentUrl,
            menuItemId,
            ContentFragment::class.java.simpleName,
            collectionId,
            fragmentBack,
            isExternalLink
        ) as ContainerFragment
        currentContainerFragment = fragment
        addFragment(fragment, actionId, menuItemId.toString())
    }

    /**
     * Shows several content entries as a list with an optional header image; listType selects the
     * list's presentation inside ContentListFragment.
     */
    fun navigateToContentListFragment(
        title: String,
        list: ArrayList<ContentObject>,
        headerImg: String?,
        menuItemId: Long,
        actionId: Int,
        fragmentBack: Boolean,
        listType: ContentListFragment.Companion.ListType,
    ) {
        if (supportFragmentManager.findFragmentByTag(menuItemId.toString()) == null) {
            savedFragmentState(actionId)
        } else {
            savedStateSparseArray.put(actionId, null)
        }
        val fragment = ContainerFragment.newInstance(
            title,
            menuItemId,
            list,
            headerImg,
            ContentListFragment::class.java.simpleName,
            fragmentBack,
            listType
        ) as ContainerFragment
        currentContainerFragment = fragment
        addFragment(fragment,  actionId, menuItemId.toString())
    }

    /**
     * Opens a single blog, given by its id, with an optional header image.
     */
    fun navigateToBlogFragment(title: String, blog: Long, menuItemId: Long, actionId: Int, headerImage: String?, fragmentBack: Boolean) {
        if (supportFragmentManager.findFragmentByTag(menuItemId.toString()) == null) {
            savedFragmentState(actionId)
        } else {
            savedStateSparseArray.put(actionId, null)
        }
        val fragment = ContainerFragment.newInstance(
            title,
            menuItemId,
            blog,
            headerImage,
            BlogFragment::class.java.simpleName,
            fragmentBack
        ) as ContainerFragment
        currentContainerFragment = fragment
        addFragment(fragment,  actionId, menuItemId.toString())
    }

    /**
     * Opens a list of blogs given by their ids.
     */
    fun navigateToBlogListFragment(
        title: String,
        blogList: ArrayList<Long>,
        menuItemId: Long,
        actionId: Int,
        fragmentBack: Boolean
    ) {
        if (supportFragmentManager.findFragmentByTag(menuItemId.toString()) == null) {
            savedFragmentState(actionId)
        } else {
            savedStateSparseArray.put(actionId, null)
        }
        val fragment = ContainerFragment.newInstance(
            title,
            menuItemId,
            blogList,
            BlogListFragment::class.java.simpleName,
            fragmentBack
        ) as ContainerFragment
        currentContainerFragment = fragment
        addFragment(fragment,  actionId, menuItemId.toString())
    }

    /**
     * The container receives only the first quiz of the list, or null when no list is given; first
     * throws on an empty list.
     */
    fun navigateToQuizFragment(title: String, quiz: ArrayList<Quiz>?, menuItemId: Long, actionId: Int, fragmentBack: Boolean) {
        if (supportFragmentManager.findFragmentByTag(menuItemId.toString()) == null) {
            savedFragmentState(actionId)
        } else {
            savedStateSparseArray.put(actionId, null)
        }
        val fragment = ContainerFragment.newInstance(
            title,
            quiz?.first(),
            menuItemId,
            QuizFragment::class.java.simpleName,
            fragmentBack
        ) as ContainerFragment
        currentContainerFragment = fragment
        addFragment(fragment, actionId, menuItemId.toString())
    }

    /**
     * Swaps in a fresh quiz container without the save-or-reset step or a tag, so
     * currentSelectedItemId and the saved states stay as they were.
     */
    fun refreshQuizFragment(title: String, quiz: Quiz, fragmentBack: Boolean) {
        currentContainerFragment = ContainerFragment.newInstance(title, quiz, QuizFragment::class.java.simpleName, fragmentBack) as ContainerFragment
        supportFragmentManager.beginTransaction().replace(R.id.container_fragment, currentContainerFragment!!).commitAllowingStateLoss()
    }

    /**
     * Opens the quiz list with all quizzes of the menu item.
     */
    fun navigateToQuizListFragment(
        title: String,
        quiz: ArrayList<Quiz>?,
        menuItemId: Long,
        actionId: Int,
        fragmentBack: Boolean
    ) {
        if (supportFragmentManager.findFragmentByTag(menuItemId.toString()) == null) {
            savedFragmentState(actionId)
        } else {
            savedStateSparseArray.put(actionId, null)
        }
        val fragment = ContainerFragment.newInstance(
            title,
            quiz,
            menuItemId,
            QuizListFragment::class.java.simpleName,
            fragmentBack
        ) as ContainerFragment
        currentContainerFragment = fragment
        addFragment(fragment,  actionId, menuItemId.toString())
    }

    /**
     * Opens the list of collections for a menu item; the collections go first in this newInstance
     * overload.
     */
    fun navigateToCollectionListFragment(
        title: String,
        collections: ArrayList<Collection>?,
        menuItemId: Long,
        actionId: Int,
        fragmentBack: Boolean
    ) {
        if (supportFragmentManager.findFragmentByTag(menuItemId.toString()) == null) {
            savedFragmentState(actionId)
        } else {
            savedStateSparseArray.put(actionId, null)
        }
        val fragment = ContainerFragment.newInstance(
            collections,
            title,
            menuItemId,
            CollectionListFragment::class.java.simpleName,
            fragmentBack
        ) as ContainerFragment
        currentContainerFragment = fragment
        addFragment(fragment, actionId, menuItemId.toString())
    }

    /**
     * Opens the favourites screen for the menu item.
     */
    fun navigateToFavoritesFragment(
        title: String,
        menuItemId: Long,
        actionId: Int,
        fragmentBack: Boolean
    ) {
        if (supportFragmentManager.findFragmentByTag(menuItemId.toString()) == null) {
            savedFragmentState(actionId)
        } else {
            savedStateSparseArray.put(actionId, null)
        }
        val fragment = ContainerFragment.newInstance(
            title,
            menuItemId,
            FavoritesFragment::class.java.simpleName,
            fragmentBack
        ) as ContainerFragment
        currentContainerFragment = fragment
        addFragment(fragment, actionId, menuItemId.toString())
    }

    /**
     * Opens the settings screen; the Settings navigation id is used both as the tag and as the
     * menu item id.
     */
    fun navigateToSettingsFragment(menuItemId: Long, actionId: Int, fragmentBack: Boolean) {
        if (supportFragmentManager.findFragmentByTag(menuItemId.toString()) == null) {
            savedFragmentState(actionId)
        } else {
            savedStateSparseArray.put(actionId, null)
        }
        val fragment = ContainerFragment.newInstance(
            menuItemId,
            SettingsFragment::class.java.simpleName,
            fragmentBack
        ) as ContainerFragment
        currentContainerFragment = fragment
        addFragment(fragment, actionId, menuItemId.toString())
    }

    /**
     * Opens the map screen for the menu item.
     */
    fun navigateToMapFragment(menuItemId: Long, actionId: Int, fragmentBack: Boolean) {
        if (supportFragmentManager.findFragmentByTag(menuItemId.toString()) == null) {
            savedFragmentState(actionId)
        } else {
            savedStateSparseArray.put(actionId, null)
        }
        val fragment = ContainerFragment.newInstance(
            menuItemId,
            MapFragment::class.java.simpleName,
            fragmentBack
        ) as ContainerFragment
        currentContainerFragment = fragment
        addFragment(fragment, actionId, menuItemId.toString())
    }

    /**
     * Opens the rooms screen for the menu item.
     */
    fun navigateToRoomListFragment(
        title: String,
        menuItemId: Long,
        actionId: Int,
        fragmentBack: Boolean
    ) {
        if (supportFragmentManager.findFragmentByTag(menuItemId.toString()) == null) {
            savedFragmentState(actionId)
        } else {
            savedStateSparseArray.put(actionId, null)
        }
        val fragment = ContainerFragment.newInstance(
            title,
            menuItemId,
            RoomsFragment::class.java.simpleName,
            fragmentBack
        ) as ContainerFragment
        currentContainerFragment = fragment
        addFragment(fragment,  actionId, menuItemId.toString())
    }

    /**
     * Opens the calendar list for the given calendar ids.
     */
    fun navigateToCalendarListFragment(
        title: String,
        calendarIdList: ArrayList<Long>,
        menuItemId: Long,
        actionId: Int,
        fragmentBack: Boolean
    ) {
        if (supportFragmentManager.findFragmentByTag(menuItemId.toString()) == null) {
            savedFragmentState(actionId)
        } else {
            savedStateSparseArray.put(actionId, null)
        }
        val fragment = ContainerFragment.newInstance(
            title,
            menuItemId,
            calendarIdList,
            CalendarListFragment::class.java.simpleName,
            fragmentBack
        ) as ContainerFragment
        currentContainerFragment = fragment
        addFragment(fragment, actionId, menuItemId.toString())
    }



    /**
     * Opens the agenda item from a deep link: its contents as a list when there are several,
     * otherwise its first content page on the base URL. The intent is marked "used" and the
     * pending id cleared so it opens only once. The current tab's state is saved first. The screen
     * replaces the container directly, tagged by class name, and currentContainerFragment keeps
     * pointing at the previous container.
     */
    fun openExternalLink(agendaItem: AgendaItem) {
        intent.putExtra("used", true)
        externalAgendaItem = null
        var fragment: Fragment =
            if (agendaItem.content!!.size > 1) {
                ContentListFragment.newInstance(
                    ArrayList(agendaItem.content!!),
                    agendaItem,
                    agendaItem.agendaItemHeader.headerImg,
                    agendaItem.agendaItemHeader.name,
                    ContentListFragment.Companion.ListType.DEFAULT,
                    false
                )
            } else {
                val url =
                    getCurrentUrl(this@MainActivity) + agendaItem.content!![0].contentUrl
                ContentFragment.newInstance(
                    agendaItem.content!![0].title,
                    url,
                    null,
                    false
                )
            }
        savedFragmentState(currentSelectedItemId)
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.container_fragment, fragment, fragment.javaClass.simpleName)
            .commit()
    }

    /**
     * Opens the url in the custom tab prepared in onCreate and styled in setStyling.
     */
    fun openExternalUrl(url: String) {
        Log.d(javaClass.simpleName, "launch external custom tab url: $url")
        customTabIntent.launchUrl(this, Uri.parse(url))
    }

    /**
     * Back handling first looks at each visible top-level fragment. A child back stack deeper than
     * one entry is popped; otherwise a ContainerFragment may consume the event through its own
     * onBackPressed. If nothing consumes it, the task moves to the background instead of finishing
     * the activity.
     */
    override fun onBackPressed() {
        Log.d(javaClass.simpleName, "onBackPressed")
        val fragmentManager = supportFragmentManager
        val fragmentList = fragmentManager.fragments
        for (fragment in fragmentList) {
            if (fragment != null && fragment.isVisible) {
                val fragmentChildManager = fragment.childFragmentManager
                if (fragmentChildManager.backStackEntryCount > 1) {
                    fragmentChildManager.popBackStack()
                    return
                } else {
                    if ((fragment as? ContainerFragment)?.onBackPressed() == true) {
                        return
                    }
                }
            }
        }
        moveTaskToBack(true)
    }

    /**
     * Applies a successful full sync. The persisted onboarding-shown flag is reset first. Menu
     * results rebuild the tabs and handle pending links, and an unsuccessful menu response opens
     * the chooser with a warning. Styling results restyle the screen and pick onboarding or
     * splash. Work on views is posted with runOnUiThread. When the sync carried no menu or
     * styling, both fall back to stored data.
     */
    override fun onFullSyncSuccess(
        queuedSyncs: ArrayList<String>,
        responseMap: HashMap<String, Any>
    ) {
        Log.d(javaClass.simpleName, "onFullSyncSuccess: $queuedSyncs")
        val sp = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = sp.edit()
        editor.putBoolean(ONBOARDING_ALREADY_SHOWN, false)
        editor.apply()
        var menuInitialized = false
        var stylingSet = false
        for (syncName in queuedSyncs) {
            if (syncName == SyncManager.SyncTypes.MENU_ITEMS.name) {
                Log.d(javaClass.simpleName, "onFullSyncSuccess for: $syncName")
                val sto = SyncTypeObject(SyncManager.SyncTypes.MENU_ITEMS)
                // The response is read from responseMap under the sync type's identifier and cast
                // unchecked to a list response, so the stored value must be that Retrofit Response
                // type.
                if (responseMap.containsKey(sto.getIdentifier()) && responseMap[sto.getIdentifier()] != null) {
                    runOnUiThread(Runnable {
                        val response = responseMap[sto.getIdentifier()] as Response<List<MenuItem>>
                        // A non-empty body rebuilds the menu, then re-checks the intent and
                        // applies any pending target, now that the tabs exist.
                        if (response.body() != null && response.body()!!.isNotEmpty()) {
                            if (!response.body().isNullOrEmpty()) {
                                initMenu()
                            }
                            checkIntent()
                            menuInitialized = true
                            checkForAppLinkNavigationTarget()
                        }
                        if (!response.isSuccessful) {
                            startEventChooser(false, true)
                        }
                    })
                }
                continue
            }

            if (syncName == SyncManager.SyncTypes.STYLING_ITEM.name) {
                Log.d(javaClass.simpleName, "onFullSyncSuccess for: $syncName")
                val sto = SyncTypeObject(SyncManager.SyncTypes.STYLING_ITEM)
                runOnUiThread(Runnable {
                    if (responseMap.containsKey(sto.getIdentifier()) && responseMap[sto.getIdentifier()] != null) {
                        val response = responseMap[sto.getIdentifier()] as Response<List<Styling>>
                        if (response.body() != null && response.body()!!.isNotEmpty()) {
                            stylingSet = true
                            setStyling()
                            setStatusBarColor()
                            // Onboarding or splash is chosen only on the first styling result of
                            // this instance. Onboarding is shown when its version is newer, the
                            // app is in the foreground and this instance has not launched it yet.
                            // Otherwise the splash is shown if the app is in the foreground.
                            if (showSplashScreenLogo && response.body()!![0].eventApp != null) {
                                val newVersion: Int? = response.body()!![0].eventApp?.onBoarding?.version
                                if (checkIfShouldShowOnboarding(newVersion)) {
                                    if (!MyApplication.isAppInBackground && !onBoardingAlreadyShown) {
                                        Log.d(javaClass.simpleName, "show Onboarding")
                                        showOnBoarding(response.body()!![0])
                                    }
                                } else {
                                    if (!MyApplication.isAppInBackground) {
                                        Log.d(javaClass.simpleName, "show Splashscreen")
                                        showSplashScreen()
                                    }
                                }
                            }
                        } else {
                            // Missing or empty styling is treated as an unusable event, and the
                            // chooser opens with a warning.
                            startEventChooser(false, true)
                        }
                    } else {
                        startEventChooser(false, true)
                    }
                })
            }
        }
        // Falls back to the menu already on screen, or builds it from the database when the bar is
        // still empty, and then handles links and pending targets.
        if (!menuInitialized) {
            //set menu items if no menu items were included in full sync
            Log.d(javaClass.simpleName, "no menu sync in full sync - init menu from database")
            runOnUiThread {
                val bottomNavigationBar = findViewById<View>(R.id.navigation) as BottomNavigationView
                val menu = bottomNavigationBar.menu
                Log.d(javaClass.simpleName, "previous menu size: ${menu.size()}")
                Log.d(javaClass.simpleName, "previous menu: $menu")
                if (menu.size() == 0) {
                    //initialize menu if menu is still empty
                    Log.d(javaClass.simpleName, "menu is Empty -> initMenu")
                    initMenu()
                }
                checkIntent()
                checkForAppLinkNavigationTarget()
            }
        }

        if (!stylingSet) {
            Log.d(javaClass.simpleName, "no styling sync in full sync - set styling from database")
            // The first stored styling row becomes the current styling; the database query runs on
            // the calling thread, and only the view updates are posted.
            val styling = DatabaseHandler.getDB().stylingDao().getAllStylingsAsync()
            if (styling.isNotEmpty()) {
                runOnUiThread {
                    SyncManager.styling = styling[0]
                    setStyling()
                    setStatusBarColor()
                }
            }
        }
    }

    /**
     * Recovers from a failed sync using cached data. A failed menu sync rebuilds the tabs from
     * stored items and selects the pending target or the first tab; with no cached menu it selects
     * Settings. Failed styling reuses SyncManager.styling. The menu and styling are rebuilt from
     * the database when still missing.
     */
    override fun onFullSyncFailure(
        queuedSyncs: ArrayList<String>,
        responseMap: HashMap<String, Any>
    ) {

        Log.d(javaClass.simpleName, "onFullSyncFailure")
        val bottomNavigation = (findViewById<View>(R.id.navigation) as BottomNavigationView)
        val menu = bottomNavigation.menu
        var menuInitialized = false
        var stylingSet = false

        for (syncName in queuedSyncs) {
            Log.d(javaClass.simpleName, "Failed Sync: $syncName")

            if (syncName == SyncManager.SyncTypes.MENU_ITEMS.name) {
                runOnUiThread {
                    // A non-empty cached menu means the previous data can still be shown, so links
                    // are handled as usual.
                    if (SyncManager.menuList != null && SyncManager.menuList!!.isNotEmpty()) {
                        menuInitialized = true
                        initMenu()
                        checkIntent()
                        if (appLinkTargetMenuItemId == null) {
                            bottomNavigationView.selectedItemId =
                                bottomNavigationView.menu.getItem(0).itemId
                        } else {
                            bottomNavigationView.selectedItemId = appLinkTargetMenuItemId!!
                            appLinkTargetMenuItemId = null
                        }
                    } else {
                        Log.d(javaClass.simpleName, "initMenu in onFullSyncFailure")
                        initMenu()
                        bottomNavigationView.selectedItemId = R.id.navigation_settings
                    }
                }
                continue
            }

            // Styling is reapplied only when SyncManager still holds styling from an earlier load.
            if (syncName == SyncManager.SyncTypes.STYLING_ITEM.name && SyncManager.styling != null) {
                runOnUiThread {
                    stylingSet = true
                    setStyling()
                    setStatusBarColor()
                }
            }
        }

        // menu was not initialized from fullSync -> initialize
        if (menu.size() == 0) {
            // The size is read when the callback runs, before the posted tasks above execute, so
            // an empty bar also queues this rebuild together with link handling.
            Log.d(javaClass.simpleName, "fullSyncFailure -> menu not initialized -> init menu")
            runOnUiThread {
                initMenu()
                checkIntent()
                checkForAppLinkNavigationTarget()
            }

        }

        if (!stylingSet) {
            Log.d(javaClass.simpleName, "fullSyncFailure -> styling not initialized -> setStyling")
            // The first stored styling row becomes the current styling and is applied on the main
            // thread.
            val stylingList = DatabaseHandler.getDB().stylingDao().getAllStylingsAsync()

            if (stylingList.isNotEmpty()) {
                runOnUiThread {
                    SyncManager.styling = stylingList[0]
                    setStyling()
                    setStatusBarColor()
                }
            }
        }
    }

    /**
     * Selects and clears the pending tab target, then opens the deep-linked agenda item if
     * SyncManager can find it. It is called once the menu exists, so both the tab and the item
     * resolve.
     */
    private fun checkForAppLinkNavigationTarget() {
        if (appLinkTargetMenuItemId == null) {
            Log.d(javaClass.simpleName, "no appLinkTarget")
        } else {
            Log.d(javaClass.simpleName, "SHOW applinkTarget")
            bottomNavigationView.selectedItemId = appLinkTargetMenuItemId!!
            appLinkTargetMenuItemId = null
        }
        externalAgendaItem?.let { id -> SyncManager.getAgendaItemById(id)?.let { openExternalLink(it) } }
    }

    /**
     * Shows the offline dialog with the error code and a full-sync retry type. Nothing is shown
     * once the activity is finishing or destroyed, because the dialog transaction needs a live
     * activity.
     */
    fun showOfflineFragment(errorCode: Int) {
        var fragment = OfflineScreenDialogFragment.newInstance(
            errorCode,
            OfflineScreenDialogFragment.RETRY_SYNC_TYPE_FULL
        )
        val transaction = supportFragmentManager.beginTransaction()
        if (!isFinishing && !isDestroyed) fragment.show(
            transaction,
            OfflineScreenDialogFragment::class.java.simpleName
        )
    }

    /**
     * Shows the fragment inside the current container through addChildFragment; without a
     * container nothing happens.
     */
    fun refreshCurrentFragment(fragment: Fragment) {
        if (currentContainerFragment != null) {
            addChildFragment(fragment)
        }
    }

    /**
     * Runs once per instance. For each saved favourite, the reminder time is its start time minus
     * REMIND_TIME_BEFORE minutes. Only reminders still in the future are cancelled and scheduled
     * again; for an item starting at 10:00 the reminder lands REMIND_TIME_BEFORE minutes earlier
     * and is skipped if that moment has already passed. A favourite without an agenda item or
     * start time throws on the !!.
     */
    private fun rescheduleReminder() {
        if (rescheduleReminder) {
            val favoritesList: List<FavoriteReference>? = PreferenceHelper.loadFavorites(this@MainActivity)
            if (favoritesList!= null) {
                for (favorite in favoritesList) {
                    val cal = Calendar.getInstance()
                    cal.timeInMillis = favorite.agendaItem?.agendaItemHeader?.startTime?.timeInMillis!!
                    cal.add(Calendar.MINUTE, -ReminderNotificationUtils.REMIND_TIME_BEFORE)
                    if (java.util.Date(cal.timeInMillis).after(Date())) {
                        // cancel the old reminder before scheduling it again
                        ReminderNotificationUtils.cancelNotification(favorite, this)
                        ReminderNotificationUtils.scheduleNotification(favorite, this)
                    }
                }
            }
            rescheduleReminder = false
        }
    }

    /**
     * Discards all saved tab states so every tab is rebuilt without restored state.
     */
    fun resetSavedFragmentStates() {
        savedStateSparseArray = SparseArray<Fragment.SavedState?>()
    }

    /**
     * Reads one property from the raw config resource, loading the file again on every call. It
     * returns null when the key is absent, the resource is missing or reading fails; the last two
     * cases are logged.
     */
    fun readPropertyByName(context: Context, name: String): String? {
        val resources: Resources = context.getResources()
        var url: String? = null
        try {
            val rawResource: InputStream = resources.openRawResource(R.raw.config)
            val properties = Properties()
            properties.load(rawResource)
            url = properties.getProperty(name, null)
        } catch (e: Resources.NotFoundException) {
            Log.e(javaClass.simpleName, "Unable to find the config file: " + e.message)
        } catch (e: IOException) {
            Log.e(javaClass.simpleName, "Failed to open config file")
        }
        return url
    }

    /**
     * The isInitialized check turns calls made before onCreate assigns the view into no-ops
     * instead of exceptions.
     */
    fun showBottomNavigationView() {
        if (::bottomNavigationView.isInitialized) {
            bottomNavigationView.visibility = View.VISIBLE
        }
    }

    /**
     * GONE removes the bar from the layout, so the container can use its space; calls made before
     * the view is assigned do nothing.
     */
    fun hideBottomNavigationView() {
        if (::bottomNavigationView.isInitialized) {
            bottomNavigationView.visibility = View.GONE
        }
    }
}
