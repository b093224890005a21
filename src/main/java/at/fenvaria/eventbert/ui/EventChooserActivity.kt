/*
 * Lets the user enter an event code, submits it through the OK button's listener, and then waits
 * for SyncManager's full-sync callbacks to learn whether the code was accepted. onCreate binds the
 * views, applies branding read from the raw properties file, wires the listeners, and either
 * styles or hides the toolbar based on intent extras. A successful menu-items sync marks the code
 * correct and finishes with RESULT_OK; a failed one removes the stored "url_key" and shows the
 * warning. Shared preferences carry state between this screen and the rest of the app, and the
 * activity registers with SyncManager in onCreate and deregisters in onDestroy.
 */
package at.fenvaria.eventbert.ui

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.preference.PreferenceManager

import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.FullSyncCallback
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.notification.ProximityReceiver
import at.fenvaria.eventbert.util.MultiTapDetector

import java.io.IOException
import java.util.ArrayList
import java.util.HashMap
import java.util.Properties

/**
 * Activity for entering the event code
 */
class EventChooserActivity : AppCompatActivity(), TextView.OnEditorActionListener, FullSyncCallback {

    val TAG: String = EventChooserActivity::class.java.simpleName
    lateinit var etEventCode: EditText
    lateinit var tvWarning: TextView
    lateinit var tvMore: TextView
    lateinit var btnOk: Button
    lateinit var progressBar: ProgressBar
    /**
     * Only reset here, in onFullSyncFailure; nothing else in this class reads or sets it.
     */
    var syncInProgress = false
    /**
     * Kept as a field so the detector built in initListeners stays referenced for the activity's
     * lifetime.
     */
    var multiTapDetector: MultiTapDetector? = null
    lateinit var bannerView: ImageView

    lateinit var marketingText: TextView
    lateinit var emojiTv: TextView
    val emoji = 0x1F4C8
    lateinit var demoButton: Button
    lateinit var seperatorLine: LinearLayout
    lateinit var demoButtonLayout: LinearLayout

    /**
     * NEW_EVENT_CHOSEN, RETURN_FROM_INTENT_CHOOSER and CORRECT_EVENT_CODE are used here as
     * shared-preference keys; IGNORE_SET_EVENTCODE, SHOW_WARNING and BACK_BUTTON are read as
     * intent extras.
     */
    companion object {
        const val NEW_EVENT_CHOSEN = "event_chosen"
        const val IGNORE_SET_EVENTCODE = "ignore_set_eventcode"
        const val RETURN_FROM_INTENT_CHOOSER = "return_from_intent_chooser"
        const val CORRECT_EVENT_CODE = "correct_eventcode"
        const val SHOW_WARNING = "show_warning"
        const val BACK_BUTTON = "back_button"
    }

    // Five or more taps on the separator cycle the backend host: production -> staging -> dev -> production
    private val tapDetectorCallback = { taps: Int, isLastTap: Boolean ->
        if (isLastTap) {
            val sp = PreferenceManager.getDefaultSharedPreferences(this)
            var hostUrl = sp.getString("current_host_url", "")
            // Counts below five, and callbacks that are not the last tap, leave the host
            // untouched.
            if (taps >= 5) {
                // A stored value matching none of the three hosts, including the empty default,
                // falls through unchanged and is written back as-is.
                when (hostUrl) {
                    "https://app.example/" -> {
                        hostUrl = "https://app-stg.example/"
                        Toast.makeText(this, "staging", Toast.LENGTH_SHORT).show()
                        Log.d(TAG, "environment switched to: staging")
                    }

                    "https://app-dev.example/" -> {
                        hostUrl = "https://app.example/"
                        Toast.makeText(this, "production", Toast.LENGTH_SHORT).show()
                        Log.d(TAG, "environment switched to: production")
                    }

                    "https://app-stg.example/" -> {
                        hostUrl = "https://app-dev.example/"
                        Toast.makeText(this, "dev", Toast.LENGTH_SHORT).show()
                        Log.d(TAG, "environment switched to: development")
                    }
                }

                sp.edit().putString("current_host_url", hostUrl).apply()
            }
        }
    }

    /**
     * Initializes the layout; finishes right away if an event code is already set
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_event_chooser)
        super.onCreate(savedInstanceState)
        // Null when the intent has no extras, so the already-set check below runs only when the
        // extra is explicitly false or the extras bundle exists without it.
        val ignoreSetEventCode = intent?.extras?.getBoolean(IGNORE_SET_EVENTCODE, false)
        Log.d(TAG, "ignoreSetEventCode: $ignoreSetEventCode")
        if (ignoreSetEventCode == false && checkEventCodeSet()) {
            Log.d(TAG, "eventCode already set - finish")
            // finish() does not end onCreate, so the view binding and callback registration below
            // still run; onDestroy's deregistration pairs with that registration.
            finish()
        }
        SyncManager.registerFullSyncCallback(this)
        tvWarning = findViewById(R.id.tvEventChooserWarning)
        tvMore = findViewById(R.id.tvEventChooserMore)
        etEventCode = findViewById(R.id.etEventCode)
        btnOk = findViewById(R.id.eventChooserButton)
        progressBar = findViewById(R.id.eventChooserProgressBar)
        demoButtonLayout = findViewById(R.id.demoButtonLayout)
        bannerView = findViewById(R.id.eventBertLogo)
        marketingText = findViewById(R.id.marketingText)
        emojiTv = findViewById(R.id.marketingEmoji)
        demoButton = findViewById(R.id.demoButton)
        seperatorLine = findViewById(R.id.separatorLayout)
        // Must run before initListeners: applyConfig may make tvMore invisible, and initListeners
        // only attaches tvMore's click handler while it is visible.
        applyConfig(this)
        initListeners()
        val toolbar: Toolbar = findViewById(R.id.eventChooserToolbar)
        // Missing extra yields false, so the warning appears only when a caller asks for it.
        val showWarning: Boolean = intent.getBooleanExtra(SHOW_WARNING, false)
        if (intent != null && intent.hasExtra(BACK_BUTTON)) {
            if (intent.getBooleanExtra(BACK_BUTTON, false)) {
                setToolbarStyle(toolbar, getString(R.string.event_chooser_title))
                val icon =
                    ResourcesCompat.getDrawable(resources, R.drawable.baseline_arrow_back, null)
                // Without SyncManager styling the back arrow keeps its drawable's own colours.
                if (SyncManager.styling != null) {
                    // API 29 and later use BlendModeColorFilter; older versions fall back to the
                    // PorterDuff overload, both with SRC_ATOP so the tint replaces the icon's
                    // colour inside its shape.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        icon?.colorFilter =
                            BlendModeColorFilter(
                                Color.parseColor(SyncManager.styling?.navBarTintColor),
                                BlendMode.SRC_ATOP
                            )
                    } else {
                        icon?.setColorFilter(
                            Color.parseColor(SyncManager.styling?.navBarTintColor),
                            PorterDuff.Mode.SRC_ATOP
                        )
                    }
                }
                toolbar.navigationIcon = icon
                toolbar.setNavigationContentDescription(R.string.content_label_toolbar_back_button)
                toolbar.setNavigationOnClickListener { onBackPressed() }
            } else {
                // INVISIBLE rather than GONE, so the toolbar still takes up its layout space.
                toolbar.visibility = View.INVISIBLE
            }
        } else {
            toolbar.visibility = View.INVISIBLE
        }
        if (showWarning) {
            showWarning()
        }
    }

    override fun onDestroy() {
        SyncManager.deregisterFullSyncCallback(this)
        super.onDestroy()
    }

    internal fun showWarning() {
        // Clearing "url_key" means onBackPressed will no longer finish this screen until a new
        // code is stored.
        PreferenceManager.getDefaultSharedPreferences(this).edit().remove("url_key").apply()
        tvWarning.text = getString(R.string.event_chooser_incorrect_event_code_message)
        tvWarning.visibility = View.VISIBLE
    }

    override fun onBackPressed() {
        // Back only closes the screen once an event URL is stored; otherwise the press is
        // swallowed and the user stays here.
        val eventUrl =
            PreferenceManager.getDefaultSharedPreferences(this).getString("url_key", "")
        if (!eventUrl.isNullOrEmpty()) {
            finish()
        }
    }

    override fun onPause() {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val newEventChosen = sharedPreferences.getBoolean(NEW_EVENT_CHOSEN, false)
        // Once a new event has been chosen, leaving the screen no longer sets the return flag.
        if (!newEventChosen) {
            sharedPreferences.edit().putBoolean(RETURN_FROM_INTENT_CHOOSER, true).apply()
        }
        super.onPause()
    }

    fun applyConfig(
        context: Context
    ) {
        // Every readPropertyByName call reopens and reparses the config file, so each lookup here
        // is independent.
        val demoCode = readPropertyByName(context, "demo_code")
        if (demoCode.isNullOrEmpty()) {
            demoButtonLayout.visibility = View.GONE
        } else {
            // With a demo code present, the demo button replaces the "more" link; tvMore becomes
            // INVISIBLE, which also stops initListeners from attaching its handler.
            tvMore.visibility = View.INVISIBLE
        }

        demoButton.setOnClickListener {
            if (!demoCode.isNullOrEmpty()) {
                // Fills the field and triggers the OK button's listener as if the user had typed
                // the demo code and tapped OK.
                etEventCode.setText(demoCode)
                btnOk.callOnClick()
            }
        }

        val appLogo = readPropertyByName(context, "app_logo")
        if (!appLogo.isNullOrEmpty()) {
            // The property names a drawable resource, which is looked up by name within this app's
            // package.
            val id = resources.getIdentifier(appLogo, "drawable", context.applicationInfo.packageName)
            val drawable = ResourcesCompat.getDrawable(resources, id, null)
            bannerView.setImageDrawable(drawable)
        }

        val appLogoLink = readPropertyByName(context, "app_logo_link")
        if (!appLogoLink.isNullOrEmpty()) {
            bannerView.setOnClickListener {
                // Sets the return flag before leaving for the browser chooser, matching what the
                // "more" link does.
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(
                    RETURN_FROM_INTENT_CHOOSER, true).apply()
                val browse = Intent(Intent.ACTION_VIEW)
                browse.data = Uri.parse(appLogoLink)
                startActivity(Intent.createChooser(browse, appLogoLink))
            }
        }

        val marketingIcon = readPropertyByName(context, "marketing_icon")
        if (!marketingIcon.isNullOrEmpty()) {
            // Integer.decode accepts decimal, "0x"/"#" hex and leading-zero octal; for example
            // "0x41" becomes 65, and toChars turns that into the one-character string "A". Code
            // points above 0xFFFF produce a two-char surrogate pair.
            val iconCodeInt = Integer.decode(marketingIcon)
            val iconChars = Character.toChars(iconCodeInt)
            emojiTv.text = String(iconChars)
        }

        val marketingTextProperty = readPropertyByName(context, "marketing_text")
        if (!marketingTextProperty.isNullOrEmpty()) {
            val converted =  marketingTextProperty.toByteArray(charset = Charsets.UTF_8)
            marketingText.text = String(converted, charset = Charsets.UTF_8)
        }

        val demoButtonForegroundColor = readPropertyByName(context, "demo_button_foreground_color")
        if (!demoButtonForegroundColor.isNullOrEmpty()) {
            // Color.parseColor takes "#RRGGBB", "#AARRGGBB" or a named colour and throws on
            // anything else; the catch leaves the button's default colour in place.
            try {
                demoButton.setTextColor(Color.parseColor(demoButtonForegroundColor))
            } catch (e: Exception) {
                Log.d(TAG, "Error parsing button text color")
            }
        }

        val demoButtonBackgroundColor = readPropertyByName(context, "demo_button_background_color")
        if (!demoButtonBackgroundColor.isNullOrEmpty()) {
            try {
                demoButton.setBackgroundColor(Color.parseColor(demoButtonBackgroundColor))
            } catch (e: Exception) {
                Log.d(TAG, "Error parsing button background color")
            }
        }


        val foregroundColor = readPropertyByName(context, "foreground_color")
        if (!foregroundColor.isNullOrEmpty()) {
            try {
                marketingText.setTextColor(Color.parseColor(foregroundColor))
            } catch (e: Exception) {
                Log.d(TAG, "Error parsing foreground color")
            }

        }

        val bgImage = readPropertyByName(context, "bg_image")
        // A background image takes precedence; background_color is only consulted when bg_image is
        // absent or empty.
        if (!bgImage.isNullOrEmpty()) {
            val id = resources.getIdentifier(bgImage, "drawable", context.applicationInfo.packageName)
            val drawable = ResourcesCompat.getDrawable(resources, id, null)
            val constraintLayout = findViewById<ConstraintLayout>(R.id.eventChooserMainLAyout)
            constraintLayout.background = drawable
        } else {
            val bgColor = readPropertyByName(context, "background_color")
            if (!bgColor.isNullOrEmpty()) {
                try {
                    val constraintLayout = findViewById<ConstraintLayout>(R.id.eventChooserMainLAyout)
                    constraintLayout.setBackgroundColor(Color.parseColor(bgColor))
                } catch (e: Exception) {
                    Log.d(TAG, "Error parsing background color")
                }
            }
        }

        etEventCode.hint = getString(R.string.event_chooser_hint_tourbert)

    }

    /**
     * Returns the named property from res/raw/config, or null when the key is missing or the file
     * can't be found or read; callers treat null and empty alike via isNullOrEmpty.
     * Properties.load on a stream decodes it as ISO-8859-1.
     */
    fun readPropertyByName(context: Context, name: String) : String? {

        val res: Resources = context.resources
        try {
            val rawResource = res.openRawResource(R.raw.config)
            val config = Properties()
            config.load(rawResource)
            return config.getProperty(name,null)
        }
        catch (e: Resources.NotFoundException) {
            Log.e(TAG, "Unable to find the config file: ${e.message}")
        }
        catch (e: IOException) {
            Log.e(TAG, "Failed to open config file")
        }
        return null
    }

    /**
     * Initialize listeners
     */
    private fun initListeners() {
        btnOk.setOnClickListener(EventChooserActivityInitListenersClosure(this))
        // Visibility here reflects what applyConfig already decided, so this depends on being
        // called after it.
        if (tvMore.visibility == View.VISIBLE) {
            tvMore.setOnClickListener {
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(RETURN_FROM_INTENT_CHOOSER, true).apply()
                val browse = Intent(Intent.ACTION_VIEW)
                browse.data = Uri.parse(getString(R.string.settings_link_eventbert))
                startActivity(Intent.createChooser(browse, getString(R.string.settings_link_eventbert)))
                }
        }
        etEventCode.setOnEditorActionListener(this)
        // Taps on the separator row feed tapDetectorCallback, which switches the backend host.
        multiTapDetector = MultiTapDetector(seperatorLine, tapDetectorCallback)
    }

    /**
     * Trims the input and removes line breaks
     */
    fun processInput(input: String): String {
        // Trims the outer whitespace first and then removes every remaining "\n", including
        // interior ones: " ab\ncd \n" becomes "ab\ncd" and then "abcd". An empty string is
        // returned unchanged.
        return if (input.isNotEmpty()) {
            input.trim().replace("\n", "")
        } else {
            input
        }
    }

    override fun onEditorAction(textView: TextView?, actionId: Int, keyEvent: KeyEvent?): Boolean {
        // Fires on the IME Done action or on a hardware Enter key-down, and only when the field is
        // non-empty; returning true consumes the event so the keyboard does not handle it again.
        if (textView?.text.toString().isNotEmpty() && (actionId == EditorInfo.IME_ACTION_DONE || (keyEvent?.action == KeyEvent.ACTION_DOWN && keyEvent.keyCode == KeyEvent.KEYCODE_ENTER))) {
            btnOk.callOnClick()
            return true
        }
        return false
    }

    fun setToolbarStyle(toolbar: Toolbar, title: String?) {
        // Without styling the toolbar keeps its layout defaults and the status bar is left
        // untouched.
        if (SyncManager.styling != null) {
            val toolbarText: TextView = toolbar.findViewById(R.id.toolbar_title)
            // TextView.setTextSize(float) interprets the value as scaled pixels (sp).
            toolbarText.textSize = SyncManager.styling!!.navBarTitleFontSize.toFloat()
            if (title != null) {
                toolbarText.text = title
            } else {
                toolbarText.text = ""
            }
            // This window flag is needed for the statusBarColor set in setStatusBarColor to take
            // effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            toolbarText.setTextColor(Color.parseColor(SyncManager.styling?.navBarTitleColor))
            toolbar.setBackgroundColor(
                Color.parseColor(
                    SyncManager.styling?.navBarBackgroundColor
                )
            )
            setStatusBarColor()
        }
    }

    private fun setStatusBarColor() {
        val window = window
        window.statusBarColor = Color.parseColor(SyncManager.styling?.navBarBackgroundColor)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A light status-bar appearance switches the system icons to dark, so
            // statusBarDarkMode true means dark icons on the nav-bar background colour.
            if (SyncManager.styling?.statusBarDarkMode == true) {
                val windowInsets =
                    WindowInsetsControllerCompat(window, findViewById(android.R.id.content))
                windowInsets.isAppearanceLightStatusBars = true
            } else {
                val windowInsets =
                    WindowInsetsControllerCompat(window, findViewById(android.R.id.content))
                windowInsets.isAppearanceLightStatusBars = false
            }
        }
    }

    fun cancelProximityAlerts(context: Context) {
        SyncManager.mapViewItemList?.let {
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            for (mapViewItem in it) {
                // Only items that carry an enter or leave message are processed; all others are
                // skipped.
                if (mapViewItem.mapViewItemHeader.onEnterMessage != null || mapViewItem.mapViewItemHeader.onLeaveMessage != null) {
                    // PendingIntent matching compares action, target component and request code,
                    // not extras, so the action and the item id used as request code are what
                    // identify the alert to remove.
                    val intent = Intent(context, ProximityReceiver::class.java)
                    intent.action = "at.fenvaria.eventbert.PROXIMITY_ALERT"
                    intent.putExtra("map_item_id", mapViewItem.mapViewItemHeader.id)
                    intent.putExtra("location_title", mapViewItem.mapViewItemHeader.title)
                    intent.putExtra("entering_message", mapViewItem.mapViewItemHeader.onEnterMessage)
                    intent.putExtra("leaving_message", mapViewItem.mapViewItemHeader.onLeaveMessage)
                    // FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent and creates
                    // a fresh one, which is then passed to removeProximityAlert.
                    val pendingIntent = PendingIntent.getBroadcast(context, mapViewItem.mapViewItemHeader.id.toInt(), intent, PendingIntent.FLAG_CANCEL_CURRENT)
                    locationManager.removeProximityAlert(pendingIntent)
                }
            }
        }
    }

    override fun onFullSyncSuccess(
        queuedSyncs: ArrayList<String>,
        responseMap: HashMap<String, Any>
    ) {
        Log.d(TAG, "full sync success")
        // The callback may arrive off the main thread, so the view change is posted to the UI
        // thread.
        runOnUiThread {
            progressBar.visibility = View.GONE
        }
        var shouldFinish = false
        // Only a MENU_ITEMS entry accepts the code; other sync types are just logged. Duplicate
        // entries still lead to a single finish() after the loop.
        queuedSyncs.forEach {
            Log.d(TAG, "onFullSyncSuccess for: $it")
            when(it) {
                SyncManager.SyncTypes.MENU_ITEMS.name -> {
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(CORRECT_EVENT_CODE, true).apply()
                    // Tells a caller that started this screen for a result that the event code was
                    // accepted.
                    setResult(RESULT_OK, Intent())
                    shouldFinish = true
                }
            }
        }
        if (shouldFinish) {
            finish()
        }
    }

    override fun onFullSyncFailure(
        queuedSyncs: ArrayList<String>,
        responseMap: HashMap<String, Any>
    ) {
        Log.d(TAG, "full sync failed")
        syncInProgress = false
        progressBar.visibility = View.GONE
        queuedSyncs.forEach {
            when(it) {
                // A MENU_ITEMS failure counts as a rejected code; showWarning also removes the
                // stored "url_key".
                SyncManager.SyncTypes.MENU_ITEMS.name -> {
                    runOnUiThread {
                        showWarning()
                    }
                }
            }
        }
    }

    private fun checkEventCodeSet(): Boolean {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // The local starts out empty, so the branch always runs and the result is true only when
        // "url_key" holds a non-empty string.
        var eventCode: String? = ""
        if (eventCode.isNullOrEmpty()) {
            eventCode = sharedPreferences.getString("url_key", null)
            Log.d(TAG, "checkEventCodeSet: $eventCode")
            return !eventCode.isNullOrEmpty()
        }
        return true
    }
}
