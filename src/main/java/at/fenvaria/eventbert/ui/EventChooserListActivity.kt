/*
 * Lets the user pick an event from a list fetched by SyncManager, then points the app at that
 * event and finishes once its data has loaded. onCreate may finish at once if an event URL is
 * already stored; otherwise it styles the screen from the raw config file and requests the event
 * list. The list callback fills a two-column grid and a separate guest button. Picking an entry
 * shows the login button, which may open a language dialog before startInitialSync wipes local
 * data, stores the new URL, fetches a token and starts a full sync. The full-sync callbacks either
 * finish with RESULT_OK or show the offline dialog; SyncManager callbacks are registered in
 * onCreate and removed in onDestroy.
 */
package at.fenvaria.eventbert.ui

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Resources
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.text.Layout
import android.text.SpannableString
import android.text.style.AlignmentSpan
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.AccessTokenCallback
import at.fenvaria.eventbert.apiclient.AccessTokenResponse
import at.fenvaria.eventbert.apiclient.EventAppsSyncCallback
import at.fenvaria.eventbert.apiclient.FullSyncCallback
import at.fenvaria.eventbert.apiclient.SyncFlagManager
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.apiclient.SyncTypeObject
import at.fenvaria.eventbert.data.EventCode
import at.fenvaria.eventbert.data.menuitem.MenuItem
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.notification.ProximityReceiver
import at.fenvaria.eventbert.ui.offlinescreen.OfflineScreenDialogFragment
import at.fenvaria.eventbert.util.EventChooserListAdapter
import at.fenvaria.eventbert.util.MultiTapDetector
import at.fenvaria.eventbert.util.MyCookieHandler
import at.fenvaria.eventbert.util.PreferenceHelper

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions

import java.io.IOException
import java.util.Locale
import java.util.Properties

import jp.wasabeef.glide.transformations.RoundedCornersTransformation

import retrofit2.Call
import retrofit2.Response

/**
 * Receives two kinds of SyncManager results: the event list (EventAppsSyncCallback) and the full
 * data sync for a chosen event (FullSyncCallback).
 */
class EventChooserListActivity : AppCompatActivity(), EventAppsSyncCallback, FullSyncCallback {
    val TAG = this::class.java.simpleName

    var searchLayout: ConstraintLayout? = null
    var searchLabel: TextView? = null
    var toolbar : Toolbar? = null
    var emptyStateRefreshButton: ImageView? = null
    var emptyStateLayout: ConstraintLayout? = null
    var loginButtonCardView: CardView? = null
    var loginButton: Button? = null
    var headerBoxButton: Button? = null
    var headerBoxTitle: TextView? = null
    var headerImageView: ImageView? = null
    var loadingIndicator: ProgressBar? = null
    var eventCodeRecyclerView: RecyclerView? = null
    var eventCodeListAdapter: EventChooserListAdapter? = null
    /**
     * Copy of the last successfully fetched event list, including guest entries that the grid
     * leaves out.
     */
    var eventCodes : ArrayList<EventCode>? = null
    var loadingLayout: ConstraintLayout? = null
    var mainLayout: ConstraintLayout? = null

    /**
     * Language picked in the language dialog. It is non-null only between a dialog item click and
     * the start of the sync. The dialog's dismiss handler uses it to tell a pick from a cancel.
     */
    var chosenLanguage: EventCode.Language? = null

    /**
     * Blocks the login button while true. Both full-sync callbacks and the token failure set it
     * back to false.
     */
    var syncInProgress = false

    /**
     * Of these keys, this activity reads BACK_BUTTON and IGNORE_SET_EVENTCODE from its launching
     * intent.
     */
    companion object {
        const val BACK_BUTTON = "back_button"
        const val NEW_EVENT_CHOSEN = "event_chosen"
        const val SHOW_WARNING = "show_warning"
        const val IGNORE_SET_EVENTCODE = "ignore_set_eventcode"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate")
        setContentView(R.layout.event_chooser_list_activity)
        super.onCreate(savedInstanceState)

        // This is a nullable Boolean. An intent with no extras gives null, so the stored-URL check
        // below is skipped. Extras without this key give false, so the check runs.
        val ignoreSetEventCode = intent?.extras?.getBoolean(IGNORE_SET_EVENTCODE, false)

        Log.d(TAG,"ignoreSetEventCode: " + ignoreSetEventCode)
        if (ignoreSetEventCode == false) {
            // If a previous choice already wrote url_key, the screen closes at once. The rest of
            // onCreate still runs on this pass.
            if (checkEventCodeSet()) {
                Log.d(TAG, "eventCodeAlreadySet - finish")
                finish()
            }
        }

        // These registrations must be matched by the deregistration in onDestroy, so that
        // SyncManager stops calling into a destroyed activity.
        SyncManager.registerEventAppSyncCallback(this)
        SyncManager.registerFullSyncCallback(this)

        emptyStateLayout = findViewById(R.id.eventChooserListEmptyStateLayout)
        emptyStateRefreshButton = findViewById(R.id.eventChooserListReloadButton)
        // Tints the reload icon with the platform's dark gray.
        emptyStateRefreshButton?.setColorFilter(ResourcesCompat.getColor(this.resources, android.R.color.darker_gray, null))
        headerImageView = findViewById(R.id.headerBoxImage)
        headerBoxTitle = findViewById(R.id.headerBoxTitle)
        headerBoxButton = findViewById(R.id.headerBoxButton)
        loginButton = findViewById(R.id.loginButton)
        loginButtonCardView = findViewById(R.id.loginButtonCardView)
        toolbar = findViewById(R.id.eventChooserListToolbar)
        searchLayout = findViewById(R.id.searchBox)
        searchLabel = findViewById(R.id.searchLabel)
        loadingLayout = findViewById(R.id.loadingLayout)
        mainLayout = findViewById(R.id.mainLayout)
        loadingIndicator = findViewById(R.id.loadingIndicator)
        eventCodeRecyclerView = findViewById(R.id.eventCodeRecyclerView)

        // These steps run in order. The views must be looked up first. applyConfig runs after
        // loadHeaderImage so that a configured header drawable can replace the default one. The
        // list sync starts last, once the listeners are in place.
        initToolbar(this.intent)
        loadHeaderImage()
        applyConfig(this)
        initListeners()
        syncEventCodes()
    }

    /**
     * The toolbar is shown only when the BACK_BUTTON extra is present and true. In that case it
     * gets the settings title and a back arrow. In every other case it is hidden.
     */
    private fun initToolbar(intent: Intent) {
        if (intent.hasExtra(BACK_BUTTON)) {
            if (intent.getBooleanExtra(BACK_BUTTON, false)) {
                setToolbarStyle(
                        toolbar!!,
                        getString(R.string.settings_title)
                )

                // back button symbol
                val backButtonDrawable: Drawable? = ResourcesCompat.getDrawable(resources, R.drawable.baseline_arrow_back, null)
                if (SyncManager.styling != null) {
                    // BlendModeColorFilter exists only from API 29 (Q). Older devices use the
                    // PorterDuff overload for the same SRC_ATOP tint.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        backButtonDrawable?.colorFilter = BlendModeColorFilter(Color.parseColor(SyncManager.styling?.navBarTintColor), BlendMode.SRC_ATOP)
                    } else {
                        backButtonDrawable?.setColorFilter(Color.parseColor(SyncManager.styling?.navBarTintColor), PorterDuff.Mode.SRC_ATOP)
                    }
                }
                toolbar?.navigationIcon = backButtonDrawable
                toolbar?.setNavigationContentDescription(R.string.content_label_toolbar_back_button)
                toolbar?.setNavigationOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // Back navigation goes through the normal back handling, so the result
                        // code stays unset unless a full sync already succeeded.
                        onBackPressed()
                    }
                })
            } else {
                toolbar?.visibility = View.GONE
            }
        } else {
            toolbar?.visibility = View.GONE
        }
    }

    private fun loadHeaderImage() {
        // Crops the image to fill the view, then rounds all four corners with a 10 px radius and
        // no margin.
        val requestOptions = RequestOptions().transform(
                        CenterCrop(),
                        RoundedCornersTransformation(
                                10,
                                0, RoundedCornersTransformation.CornerType.ALL
                        )
                )

        Glide.with(this)
                .load(R.drawable.schnitzeljagd_header)
                .apply(requestOptions)
                .into(headerImageView!!)
        // Tags the view with the drawable's name, so the shown image can be identified by its tag.
        headerImageView?.tag = "R.drawable.schnitzeljagd_header"
    }

    /**
     * Each setting is optional. A missing or empty property leaves the layout default in place,
     * except the header title, which is hidden. Bad color strings are caught and logged, so a
     * broken config entry does not stop the screen.
     */
    private fun applyConfig(context: Context) {
        // button text color
        var color = readPropertyByName(context, "demo_button_foreground_color")
        if (!color.isNullOrEmpty()) {
            try {
                loginButton?.setTextColor(Color.parseColor(color))
            } catch (exception: Exception) {
                Log.d(TAG, "Error parsing button text color")
            }
        }

        // button background color
        color = readPropertyByName(context, "demo_button_background_color")
        if (!color.isNullOrEmpty()) {
            try {
                // RoundRectShape takes eight values, an x and y radius for each of the four
                // corners. That gives 5 px rounding on every corner, and the null arguments mean
                // no inner cut-out.
                val shape = ShapeDrawable(
                        RoundRectShape(
                                floatArrayOf(
                                        5f,
                                        5f,
                                        5f,
                                        5f,
                                        5f,
                                        5f,
                                        5f,
                                        5f
                                ), null, null
                        )
                )
                shape.paint.color = Color.parseColor(color)
                loginButton?.setBackground(shape)
            } catch (exception: Exception) {
                Log.d(TAG, "Error parsing button background color")
            }
        }

        var value = readPropertyByName(context, "event_code_list_header_image")
        if (!value.isNullOrEmpty()) {
            try {
                // The property holds a drawable resource name, not an id. An unknown name gives id
                // 0, and getDrawable then throws. That is caught below, and the image from
                // loadHeaderImage stays.
                val resourceId = resources.getIdentifier(value, "drawable", context.applicationInfo.packageName)
                val drawale = ResourcesCompat.getDrawable(resources, resourceId, null)
                headerImageView?.setImageDrawable(drawale)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        value = readPropertyByName(context, "event_code_list_header_text")
        if (!value.isNullOrEmpty()) {
            headerBoxTitle?.text = value
        } else {
            headerBoxTitle?.visibility = View.GONE
        }

        value = readPropertyByName(context, "event_code_list_subtitle")
        // This property names a string resource, so the visible subtitle is localised. The search
        // box is shown only when the resolved text is non-empty.
        value = resources.getString(resources.getIdentifier(value, "string", packageName))
        if (value.isNullOrEmpty()) {
            searchLayout?.visibility = View.GONE
        } else {
            Log.d(TAG, "set subtitle: " + value)
            searchLayout?.visibility = View.VISIBLE
            searchLabel?.text = value
        }
    }

    private fun initListeners() {
        // Keeps the detector in a field so it stays alive. Tap counts on the header image are
        // passed to tapDetectorCallback.
        multiTapDetector = MultiTapDetector(headerImageView!!, tapDetectorCallback)

        loginButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The adapter's selected item comes from selectedPosition, which the grid click
                // listener sets.
                val selectedEventCode = eventCodeListAdapter?.getSelectedItem()

                if (selectedEventCode != null && !syncInProgress) {
                    val eventCode = selectedEventCode.eventCode

                    val languages = selectedEventCode.languages

                    // The language dialog appears only for more than one language. With zero or
                    // one language, the entry's own eventCode is synced directly.
                    if (!languages.isNullOrEmpty() && selectedEventCode.languages?.size!! > 1) {
                        showLanguageDialog(selectedEventCode)
                    } else {
                        startInitialSync(eventCode!!)
                    }
                }
            }
        })

        emptyStateRefreshButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Log.d(TAG, "empty state refresh")
                // Any shown login button is hidden and the guest button disabled before reloading.
                // The reload creates a new adapter, so the old selection would be meaningless.
                hideLoginButton()
                disableGuestButton()
                syncEventCodes()
            }
        })
    }

    private fun showLanguageDialog(selectedEventCode: EventCode) {
        // Each language's langTitle becomes a row in the same order as the languages list, so the
        // dialog's "which" index maps straight back to a language.
        if (!selectedEventCode.languages.isNullOrEmpty() && selectedEventCode.languages?.size!! >= 1) {
            Log.d(TAG, "start language selection")
            val languageStringList = ArrayList<String>()
            selectedEventCode.languages!!.forEach { language ->
                languageStringList.add(language.langTitle!!)
            }
            val builder = AlertDialog.Builder(this)
            val arrayAdapter = ArrayAdapter<String>(this, R.layout.layout_custom_list_dialog_cell)
            for (language in languageStringList) {
                arrayAdapter.add(language)
            }

            // title
            val titleStyled = SpannableString(getString(R.string.event_chooser_language_dialog_title))
            // Centres the whole title text by spanning it from index 0 to its length.
            titleStyled.setSpan(AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, titleStyled?.length!!, 0)
            builder.setTitle(titleStyled)

            builder.setAdapter(arrayAdapter, object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface?, which: Int) {
                    Log.d(TAG, "language dialog on click: " + which)
                    // The bounds check keeps an index outside the languages list from being used.
                    // chosenLanguage then keeps its previous value.
                    if (which < selectedEventCode.languages!!.size) {
                        chosenLanguage = selectedEventCode.languages?.get(which)
                    }

                    if (chosenLanguage != null) {
                        // The sync uses the language entry's own eventCode, not the parent entry's
                        // code. chosenLanguage is cleared right after.
                        startInitialSync(chosenLanguage?.eventCode!!)
                        chosenLanguage = null
                    }
                }
            })
            builder.setOnDismissListener(object : DialogInterface.OnDismissListener {
                override fun onDismiss(di: DialogInterface?) {
                    Log.d(TAG, "Language Dialog dismiss")
                    // A null chosenLanguage here counts as a cancel. The grid selection is
                    // cleared, the guest button re-enabled and the login button hidden, which
                    // returns the screen to its unselected state.
                    if (chosenLanguage == null) {
                        eventCodeListAdapter?.selectedPosition = -1 // clear selected event code
                        eventCodeListAdapter?.notifyDataSetChanged()
                        enableGuestButton()
                        hideLoginButton()
                    }
                }
            })

            val alertDialog = builder.create()
            alertDialog.show()
        }
    }

    /**
     * Switches the app to a new event. The order matters: the URL is stored and applied first,
     * then the old event's alerts, notifications, preferences, cookies, sync flags and tables are
     * cleared, and only then is a token requested and the full sync started. The full-sync
     * callbacks finish the screen.
     */
    private fun startInitialSync(eventCode: String) {
        showLoadingLayout()
        // set eventcode url
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // The stored URL is the flavor prefix string, then the event code, then the formatted API
        // version, joined with no separators. This same url_key is what checkEventCodeSet looks
        // for on the next start.
        val flavour = getString(R.string.FLAVOR_URL_PREFIX) + eventCode + SyncManager.getFormattedApiVersion()
        Log.d(TAG, "flavorUrl: " + flavour)
        sharedPreferences.edit().putString("url_key", flavour).apply()

        // The URL is reset here with a null token. It is reset again with the real token once the
        // token request succeeds.
        SyncManager.resetUrl(this, null)

        cancelProximityAlerts(this)
        SyncManager.setUnreadNotification(false, this)
        // clear preferences
        PreferenceHelper.clearFavorites(this)
        PreferenceHelper.clearOnboardingVersion(this)
        // remove cookies
        MyCookieHandler.removeAllFavouriteCookies(PreferenceHelper.loadFavorites(this), this)
        // clear sqlite db
        SyncFlagManager.clearAllSyncFlagsAndTimestamps(this)
        DatabaseHandler.clearAllTables(this)
        // set preference that event has been chosen manually
        sharedPreferences.edit().putBoolean("event_chosen", true).apply()

        // get access token from server
        SyncManager.getToken(object : AccessTokenCallback {
            override fun onAccessTokenSuccess(call: Call<AccessTokenResponse>, response: Response<AccessTokenResponse>, context: Context) {
                Log.d(TAG, "onAccessTokenSuccess: " + response.body()?.accessToken)
                // Takes the token from SyncManager.accessToken rather than from the response body,
                // so it relies on getToken having stored it first. The application context is
                // passed to the sync, but the results still come back to this activity through the
                // registered FullSyncCallback.
                SyncManager.resetUrl(this@EventChooserListActivity, SyncManager.accessToken?.token)
                SyncManager.startFullSync(this@EventChooserListActivity.applicationContext, SyncManager.accessToken, false)
            }

            override fun onAccessTokenFailure(call: Call<AccessTokenResponse>, t: Throwable, context: Context) {
                syncInProgress = false
                Log.d(TAG, "showOfflineFragment from access token failure")
                // Shows the offline dialog with the full-sync retry type and no dismiss button.
                showOfflineFragment(
                    OfflineScreenDialogFragment.UNDEFINDED_ERROR,
                    OfflineScreenDialogFragment.RETRY_SYNC_TYPE_FULL,
                    false
                )
            }
        }, this)
    }

    /**
     * Returns true only when url_key holds a non-empty string. A missing key or an empty string
     * counts as no event chosen yet.
     */
    private fun checkEventCodeSet(): Boolean {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        var eventCodeAlreadySet = false
        if ("".length == 0) {
            // determine current eventCode
            val hostUrl = sharedPreferences.getString("url_key", null)
            Log.d(TAG, "checkEventCodeSet: " + hostUrl)
            if (hostUrl != null && hostUrl.length > 0) {
                eventCodeAlreadySet = true
            }
        }
        return eventCodeAlreadySet
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Deregistration comes before super.onDestroy, so that no SyncManager callback reaches this
     * activity after it is destroyed.
     */
    override fun onDestroy() {
        SyncManager.deregisterEventAppsSyncCallback(this)
        SyncManager.deregisterFullSyncCallback(this)
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * The default empty languageCode calls the overload without a language. Any non-empty code is
     * passed through. Either way the loading layout replaces the main layout until a callback
     * hides it.
     */
    private fun syncEventCodes(languageCode: String = "") {
        showLoadingLayout()
        if (!languageCode.isNullOrEmpty()) {
            SyncManager.syncEventCodes(this, languageCode)
        } else {
            SyncManager.syncEventCodes(this)
        }
    }

    /**
     * A non-2xx HTTP status is treated as a failure. The grid is emptied and the offline dialog is
     * shown with the HTTP code and no retry. The loading layout is hidden in both branches.
     */
    override fun onEventAppsSyncSuccess(call: Call<List<EventCode>>, response: Response<List<EventCode>>) {
        if (response.isSuccessful) {
            // The body is copied into a new ArrayList, so later changes to the list do not touch
            // the response object.
            eventCodes = ArrayList(response.body()!!)
            updateRecyclerView(eventCodes!!)
            checkIfGuestButtonShouldBeShown(response.body()!!)
        } else {
            Log.d(TAG, "showOfflineFragment from onEventAppsSuccess")
            clearListAdapter()
            showOfflineFragment(
                response.code(),
                    OfflineScreenDialogFragment.RETRY_SYNC_NONE, true,
                getString(R.string.offline_screen_back_button_text))
        }

        hideLoadingLayout()
    }

    private fun clearListAdapter() {
        // An empty list takes the empty-state branch of updateRecyclerView, which hides the grid
        // and shows the reload button.
        updateRecyclerView( arrayListOf<EventCode>())
    }

    override fun onEventAppsSyncFailure(call: Call<List<EventCode>>?, t: Throwable) {
        Log.d(TAG, "Event Apps Sync Failure")
        hideLoadingLayout()

        Log.d(TAG, "showOfflineFragment from onEventAppsSyncFailure")
        clearListAdapter()
        // A transport failure, as opposed to an HTTP error status, is reported as having no
        // internet connection, with a retry of the event-list sync.
        showOfflineFragment(
            OfflineScreenDialogFragment.NO_INTERNET_CONENCTION,
                OfflineScreenDialogFragment.RETRY_SYNC_APPS, true,
            getString(R.string.offline_screen_back_button_text))
    }

    /**
     * A new dialog is shown only if none with this tag is attached, or the attached one is not
     * visible. This stops repeated callbacks from stacking several offline screens.
     */
    fun showOfflineFragment(errorCode: Int, retrySyncType: String, showDismissButton: Boolean = true, backButtonText: String = "") {
        val offlineScreenDialogFragment = OfflineScreenDialogFragment.newInstance(errorCode, retrySyncType, showDismissButton, backButtonText)
        val offlineScreenDialogFragmentPresented = supportFragmentManager.findFragmentByTag(OfflineScreenDialogFragment::class.java.simpleName)
        if (offlineScreenDialogFragmentPresented == null || !offlineScreenDialogFragmentPresented.isVisible) {
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            offlineScreenDialogFragment.show(fragmentTransaction, OfflineScreenDialogFragment::class.java.simpleName)
        }
    }

    /**
     * The first entry with a guestConfig becomes the guest event, and its startButtonTitle becomes
     * the header button's label. With no such entry the button stays hidden. The click listener is
     * still set but then does nothing.
     */
    private fun checkIfGuestButtonShouldBeShown(eventCodeList: List<EventCode>) {
        var demoEventCode : EventCode? = null
        headerBoxButton?.visibility = View.GONE
        for (item in eventCodeList) {
            if (item.guestConfig != null) {
                headerBoxButton?.text = item.guestConfig?.startButtonTitle
                headerBoxButton?.visibility = View.VISIBLE
                enableGuestButton()
                demoEventCode = item
                break
            }
        }

        headerBoxButton?.setOnClickListener(object :View.OnClickListener {
            override fun onClick(v: View?) {
                if (demoEventCode != null) {
                    val languages = demoEventCode.languages
                    // Same rule as the login button: more than one language opens the dialog,
                    // otherwise the guest entry's own code is synced.
                    if (!languages.isNullOrEmpty() && (demoEventCode.languages?.size!! > 1)) {
                        showLanguageDialog(demoEventCode)
                    } else {
                        startInitialSync(demoEventCode?.eventCode!!)
                    }
                }
            }
        } )
    }

    private fun resetGuestButtonText() {
        headerBoxButton?.text = getString(R.string.event_chooser_guest_button_text)
    }

    /**
     * A new adapter is built on every call, so any earlier selection is lost. The grid shows the
     * sorted list minus guest entries. For example, entries A with no guestConfig and B with start
     * title "Try" give a grid of just A, and B is offered only through the header button.
     */
    private fun updateRecyclerView(eventCodeList: ArrayList<EventCode>) {
        if (!eventCodeList.isEmpty()) {
            emptyStateLayout?.visibility = View.GONE
            eventCodeRecyclerView?.visibility = View.VISIBLE

            val sortedEventCodeList = ArrayList(eventCodeList.sortedWith(EventChooserListActivityUpdateRecyclerViewInlinedSortedByClosure()))
            val eventsWithoutDemo = ArrayList<EventCode>()
            for (eventCode in sortedEventCodeList) {
                val startButtonText = eventCode.guestConfig?.startButtonTitle
                // Entries with a null or empty start title count as regular events. Only a
                // non-empty title moves an entry out of the grid.
                if (startButtonText.isNullOrEmpty()) {
                    eventsWithoutDemo.add(eventCode)
                }
            }

            eventCodeListAdapter = EventChooserListAdapter(eventsWithoutDemo, this)
            // Two columns. The adapter reports stable ids, and item clicks go to
            // eventChooserListItemClickListener.
            val layoutManager = GridLayoutManager(this, 2)
            eventCodeRecyclerView?.layoutManager = layoutManager
            eventCodeRecyclerView?.addItemDecoration(EventChooserListAdapter.EventChooserListItemDecoration())
            eventCodeListAdapter?.setHasStableIds(true)
            eventCodeListAdapter?.setItemClickListener(eventChooserListItemClickListener)
            eventCodeRecyclerView?.adapter = eventCodeListAdapter
            eventCodeRecyclerView?.adapter?.notifyDataSetChanged()
        } else {
            eventCodeRecyclerView?.visibility = View.GONE
            emptyStateLayout?.visibility = View.VISIBLE
        }
    }

    private fun getCurrentLanguageCode() : String {
        // Returns the default locale as a BCP 47 tag, for example "de-AT".
        return Locale.getDefault().toLanguageTag()
    }

    var multiTapDetector : MultiTapDetector? = null

    // five or more taps on the header image cycle the backend host: production -> staging -> development -> production
    private val tapDetectorCallback = { taps: Int, isLastTap: Boolean ->
        Log.d(TAG, "onTapDetectorCallback")
        if (isLastTap) {
            Log.d(TAG, "isLastTap")
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
            var currentHost = sharedPreferences.getString("current_host_url", "")

            if (taps >= 5) {
                Log.d(TAG, "taps>=5")
                when (currentHost) {
                    "https://api.example/" -> {
                        Toast.makeText(this, "staging", Toast.LENGTH_SHORT).show()
                        currentHost = "https://api-stg.example/"
                        Log.d(TAG, "environment switched to: " + "staging")
                    }
                    "https://api-stg.example/" -> {
                        Toast.makeText(this, "dev", Toast.LENGTH_SHORT).show()
                        currentHost = "https://api-dev.example/"
                        Log.d(TAG, "environment switched to: " + "development")
                    }
                    "https://api-dev.example/" -> {
                        Toast.makeText(this, "production", Toast.LENGTH_SHORT).show()
                        currentHost = "https://api.example/"
                        Log.d(TAG, "environment switched to: " + "production")
                    }
                }

                sharedPreferences.edit().putString("current_host_url", currentHost).apply()

                syncEventCodes()
            }
        }
    }

    /**
     * Tapping an entry toggles it. For example, from selectedPosition -1, tapping 3 selects 3,
     * shows the login button and disables the guest button. Tapping 3 again sets -1 and reverses
     * both. Tapping 5 while 3 is selected only moves the selection, and the buttons stay as they
     * are.
     */
    val eventChooserListItemClickListener = object : EventChooserListAdapter.EventCodeListClickListener {
        override fun onItemClick(view: View, pos: Int) {
            Log.d(TAG, "eventChooserListItem onItemClick: " + pos)
            chosenLanguage = null

            val selectedPos = eventCodeListAdapter?.selectedPosition

            if (eventCodeListAdapter?.selectedPosition == pos) {
                eventCodeListAdapter?.selectedPosition = -1
                hideLoginButton()
                enableGuestButton()
            } else {
                eventCodeListAdapter?.selectedPosition = pos
                // selectedPos is read before the update, so the button changes happen only on the
                // move from no selection to a selection.
                if (selectedPos == -1) {
                    showLoginButton()
                    disableGuestButton()
                }
            }

            // A full rebind is needed because both the old and the new selected cells must redraw.
            eventCodeListAdapter?.notifyDataSetChanged()
        }
    }

    private fun showLoginButton() {
        val bottomUpAnimation = AnimationUtils.loadAnimation(this, R.anim.bottom_up)
        loginButtonCardView?.startAnimation(bottomUpAnimation)
        loginButtonCardView?.visibility = View.VISIBLE
    }

    private fun hideLoginButton() {
        val bottomDownAnimation = AnimationUtils.loadAnimation(this, R.anim.bottom_down)
        loginButtonCardView?.startAnimation(bottomDownAnimation)
        // Visibility is set to GONE at once, while the slide-down animation plays.
        loginButtonCardView?.visibility = View.GONE
    }

    /**
     * showLoadingLayout and hideLoadingLayout swap between the loading layout and the main layout,
     * so only one is visible at a time.
     */
    private fun showLoadingLayout() {
        mainLayout?.visibility = View.GONE
        loadingLayout?.visibility = View.VISIBLE
    }

    private fun hideLoadingLayout() {
        loadingLayout?.visibility = View.GONE
        mainLayout?.visibility = View.VISIBLE
    }

    /**
     * A disabled guest button gets the dimmed background and ignores taps, so the guest event
     * cannot be started while a grid entry is selected.
     */
    private fun disableGuestButton() {
        headerBoxButton?.background = getDrawable(R.drawable.layout_bg_rounded_corners_dark_disabled)
        headerBoxButton?.isEnabled = false
    }

    private fun enableGuestButton() {
        headerBoxButton?.background = getDrawable(R.drawable.layout_bg_rounded_corners_dark)
        headerBoxButton?.isEnabled = true

    }

    /**
     * Parses the whole raw config file as Java properties on every call. Returns null when the key
     * is absent, the resource is missing or reading fails.
     */
    fun readPropertyByName(context: Context, name: String): String? {
        val resources = context.resources

        try {
            val rawResource = resources.openRawResource(
                    R.raw.config
            )

            val properties = Properties()
            properties.load(rawResource)
            return properties.getProperty(name, null)
        } catch (e: Resources.NotFoundException) {
            Log.e(TAG, "Unable to find the config file: " + e.message)
        } catch (e: IOException) {
            Log.e(TAG, "Failed to open config file")
        }
        return null
    }

    /**
     * Removes proximity alerts for the current map items that carry an enter or leave message. It
     * rebuilds a PendingIntent that matches the registered one, using the same receiver, action
     * and request code (the item id as an Int). Extras do not affect PendingIntent matching.
     */
    fun cancelProximityAlerts(context: Context) {
        if (SyncManager.mapViewItemList != null) {
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            for (mapViewItem in SyncManager.mapViewItemList!!) {
                if (mapViewItem.mapViewItemHeader.onEnterMessage != null || (mapViewItem.mapViewItemHeader.onLeaveMessage != null)) {
                    val proximityIntent = Intent(context, ProximityReceiver::class.java)
                    proximityIntent.setAction("at.fenvaria.eventbert.PROXIMITY_ALERT")
                    proximityIntent.putExtra("map_item_id", mapViewItem.mapViewItemHeader.id)
                    proximityIntent.putExtra("location_title", mapViewItem.mapViewItemHeader.title)
                    proximityIntent.putExtra("entering_message", mapViewItem.mapViewItemHeader.onEnterMessage)
                    proximityIntent.putExtra("leaving_message", mapViewItem.mapViewItemHeader.onLeaveMessage)

                    val proximityPendingIntent = PendingIntent.getBroadcast(context, mapViewItem.mapViewItemHeader.id.toInt(), proximityIntent, PendingIntent.FLAG_CANCEL_CURRENT)
                    locationManager.removeProximityAlert(proximityPendingIntent)
                }
            }
        }
    }

    /**
     * Does nothing unless SyncManager.styling is set. A null title becomes an empty string.
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for the status bar color set in
     * setStatusBarColor to be drawn.
     */
    fun setToolbarStyle(toolbar: Toolbar, title: String?) {
        if (SyncManager.styling != null) {
            val toolbarTitle: TextView = toolbar.findViewById(R.id.toolbar_title)
            toolbarTitle.textSize = SyncManager.styling!!.navBarTitleFontSize.toFloat()
            toolbarTitle.text = if (title != null) title else ""
            this.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

            toolbarTitle.setTextColor(Color.parseColor(SyncManager.styling?.navBarTitleColor))
            toolbar.setBackgroundColor(Color.parseColor(SyncManager.styling?.navBarBackgroundColor))

            setStatusBarColor()
        }

    }

    private fun setStatusBarColor() {
        val window = window
        // statusBarDarkMode true sets the light-status-bar appearance, which draws dark status bar
        // icons on the navigation bar's background color.
        window.statusBarColor = Color.parseColor(SyncManager.styling?.navBarBackgroundColor)
        if (SyncManager.styling?.statusBarDarkMode == true) {
            Log.d(this.javaClass.simpleName, "statusBarColor darkmode TRUE")
            WindowInsetsControllerCompat(window, findViewById(android.R.id.content)).isAppearanceLightStatusBars = true
        } else {
            Log.d(this.javaClass.simpleName, "statusBarColor darkmode FALSE")
            WindowInsetsControllerCompat(window, findViewById(android.R.id.content)).isAppearanceLightStatusBars = false
        }
    }

    /**
     * Only the MENU_ITEMS result decides the outcome. A present, non-empty menu list marks the
     * event code correct, sets RESULT_OK and finishes. MENU_ITEMS queued but missing or empty
     * shows the offline dialog. If MENU_ITEMS was not queued, this callback changes nothing but
     * the in-progress flag.
     */
    override fun onFullSyncSuccess(queuedSyncs: ArrayList<String>, responseMap: HashMap<String, Any>) {
        Log.d(TAG, "full Sync Success")

        syncInProgress = false

        var sync_success = false
        for (syncType in queuedSyncs) {
            Log.d(TAG, "onFullSyncSuccess for " + syncType)
            if (syncType == SyncManager.SyncTypes.MENU_ITEMS.name) {
                val menuItems = SyncTypeObject(SyncManager.SyncTypes.MENU_ITEMS)
                if (responseMap.containsKey(menuItems.getIdentifier()) && responseMap[menuItems.getIdentifier()] != null) {
                    Log.d(TAG, "Success for MenuItems")
                    // The map holds values as Any, so the Retrofit response is cast back to its
                    // menu item list type using the key from SyncTypeObject.
                    val menuItemsResponse = responseMap[menuItems.getIdentifier()] as Response<List<MenuItem>>
                    if (menuItemsResponse.body() != null && menuItemsResponse.body()!!.isNotEmpty()) {
                        Log.d(TAG, "response not empty")
                        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
                        sharedPreferences.edit().putBoolean("correct_eventcode", true).apply()
                        setResult(Activity.RESULT_OK)
                        sync_success = true
                    }
                }
            }
        }

        if (sync_success) {
            Log.d(TAG, "finish")
            finish()
        } else if (queuedSyncs.contains(SyncManager.SyncTypes.MENU_ITEMS.name)) {
            hideLoadingLayout()
            Log.d(TAG, "showOfflineFragment from onFullSyncSuccess")
            showOfflineFragment(
                OfflineScreenDialogFragment.UNDEFINDED_ERROR,
                    OfflineScreenDialogFragment.RETRY_SYNC_TYPE_FULL, true,
                getString(R.string.offline_screen_back_button_text))
        }
    }

    /**
     * The loading layout is hidden and the offline screen shown only when MENU_ITEMS was part of
     * the failed batch. Failures of other sync types leave the screen as it is.
     */
    override fun onFullSyncFailure(queuedSyncs: ArrayList<String>, responseMap: HashMap<String, Any>) {
        syncInProgress = false

        for (syncType in queuedSyncs) {
            if (syncType == SyncManager.SyncTypes.MENU_ITEMS.name) {
                hideLoadingLayout()
                Log.d(TAG, "showOfflineFragment from onFullSyncFailure")
                showOfflineFragment(
                    OfflineScreenDialogFragment.NO_INTERNET_CONENCTION,
                        OfflineScreenDialogFragment.RETRY_SYNC_TYPE_FULL, true,
                    getString(R.string.offline_screen_back_button_text))
            }
        }
    }
}
