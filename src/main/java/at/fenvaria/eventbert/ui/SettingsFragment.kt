/*
 * Shows the app's settings screen: a notification switch, the app version, and actions for
 * feedback, the privacy policy, reloading data and switching events. onCreateView finds and fills
 * the views, then initListeners wires the clicks and a tap detector on the version label. The
 * fragment registers itself as a full-sync callback in onCreate and deregisters in onDestroy.
 * reloadData and the environment switch wipe local data and start a full sync. The sync callbacks
 * then hide the progress bar, recolor the buttons, and read and clear the fcmUpdateAfterSync flag,
 * which the tap callback sets after a host switch.
 */
package at.fenvaria.eventbert.ui

import android.content.Intent
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.FullSyncCallback
import at.fenvaria.eventbert.apiclient.SyncFlagManager
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.apiclient.SyncTypeObject
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.util.DeepLinkParser
import at.fenvaria.eventbert.util.LocationServiceManager
import at.fenvaria.eventbert.util.MultiTapDetector
import at.fenvaria.eventbert.util.MyCookieHandler
import at.fenvaria.eventbert.util.PreferenceHelper
import at.fenvaria.eventbert.util.calendar.CalendarNotificationUtils

import java.util.ArrayList

class SettingsFragment : Fragment(), FullSyncCallback {
    val TAG = this::class.java.simpleName
    /**
     * Read by the reload click listener. Both sync callbacks set it back to false.
     */
    var reloadDataInProgress = false
    /**
     * Set to true only by the host-switch tap path. Both sync callbacks clear it, so at most one
     * FCM update follows each switch.
     */
    internal var fcmUpdateAfterSync = false
    lateinit var swNotification: SwitchCompat
    lateinit var tvNotification: TextView
    lateinit var tvFeedback: TextView
    lateinit var tvPrivacyPolicy: TextView
    lateinit var tvAppVersion: TextView
    lateinit var tvCopyright: TextView
    lateinit var ivEventbertBanner: ImageView
    lateinit var reloadDataProgressBar: ProgressBar
    lateinit var tvReloadData: TextView
    lateinit var tvSwitchEvent: TextView
    lateinit var toolbar: Toolbar
    lateinit var multiTapDetector: MultiTapDetector

    // five taps on the version label cycle through the hosts
    private val tapDetectorCallback: (Int, Boolean) -> Unit = { tapCount, isCompleted ->
        if (isCompleted) {
            val currentHostUrl = PreferenceManager.getDefaultSharedPreferences(
                requireContext()
            ).getString("current_host_url","")!!
            if (tapCount >= 5) {
                var newHostUrl = currentHostUrl
                when (currentHostUrl) {
                    "https://app-dev.example/" -> {
                        newHostUrl = "https://app.example/"
                        val versionName = "2021.2.2"
                        val versionFormat = String.format(getString(R.string.settings_app_version_format),getString(R.string.app_name), versionName)
                        tvAppVersion.text = versionFormat
                    }
                    "https://app.example/" -> {
                        newHostUrl = "https://app-stg.example/"
                        val versionName = "2021.2.2"
                        val versionFormat = String.format(getString(R.string.settings_app_version_format),getString(R.string.app_name), versionName)
                        tvAppVersion.text = "$versionFormat - Staging"
                    }
                    "https://app-stg.example/" -> {
                        newHostUrl = "https://app-dev.example/"
                        val versionName = "2021.2.2"
                        val versionFormat = String.format(getString(R.string.settings_app_version_format),getString(R.string.app_name), versionName)
                        tvAppVersion.text = "$versionFormat - DEV"
                    }
                }

                // The switch runs before the flag is raised. Once onFullSyncSuccess sees the flag
                // set, it asks MainActivity to update FCM.
                executeEnvironmentSwitch(newHostUrl)
                fcmUpdateAfterSync = true
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate")
        // Registration happens in onCreate, before any view exists. This is why the sync callbacks
        // check lateinit views with isInitialized and check view != null before touching them.
        SyncManager.registerFullSyncCallback(this)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View = inflater.inflate(R.layout.settings_fragment, container, false)
        val mPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        // Notifications default to on when the preference has never been written.
        val notificationsActive = mPrefs.getBoolean(getString(R.string.pref_notifications_active), true)
        toolbar = view.findViewById(R.id.toolbar)
        
        (activity as MainActivity).setToolbarStyle(toolbar, getString(R.string.settings_title))
        // Missing arguments give null here. The back button is then skipped, just as when the flag
        // is false.
        val showBackButton = arguments?.getBoolean(FRAGMENT_BACK)
        // The navigation icon is replaced only when the caller asked for a back button and the
        // sync styling has loaded. The icon is then tinted with navBarTintColor, which must be a
        // string Color.parseColor accepts, such as "#RRGGBB".
        if (showBackButton != null && showBackButton && SyncManager.styling != null) {
            val navigationIcon = ResourcesCompat.getDrawable(resources, R.drawable.baseline_arrow_back, null)
            if (SyncManager.styling != null) {
                // BlendModeColorFilter exists only from API 29 (Q). Older devices tint the same
                // icon through the PorterDuff overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (navigationIcon != null) {
                        navigationIcon.colorFilter = BlendModeColorFilter(Color.parseColor(SyncManager.styling?.navBarTintColor), BlendMode.SRC_ATOP);
                    }
                } else {
                    navigationIcon?.setColorFilter(Color.parseColor(SyncManager.styling?.navBarTintColor), PorterDuff.Mode.SRC_ATOP);
                }
            }
            toolbar.navigationIcon = navigationIcon
            toolbar.setNavigationContentDescription(R.string.content_label_toolbar_back_button)
            toolbar.setNavigationOnClickListener {
                // Back-press handling is delegated to the activity, so the back stack decides
                // where the user lands.
                requireActivity().onBackPressed()
            }
        }
        tvNotification = view.findViewById(R.id.tvSwitchNotification)
        swNotification = view.findViewById(R.id.swNotification)
        swNotification.setChecked(notificationsActive)
        tvAppVersion = view.findViewById(R.id.tvAppVersion)
        tvCopyright = view.findViewById(R.id.tvCopyright)
        ivEventbertBanner = view.findViewById(R.id.ivEventbertBanner)
        tvFeedback = view.findViewById(R.id.tvFeedbackMail)
        tvPrivacyPolicy = view.findViewById(R.id.tvPrivacyPolicy)
        tvReloadData = view.findViewById(R.id.tvReloadData)
        reloadDataProgressBar = view.findViewById(R.id.reloadDataProgressBar)
        tvSwitchEvent = view.findViewById(R.id.tvSwitchEvent)
        val eventCode = ""
        if (eventCode.isEmpty()) {
            tvSwitchEvent.visibility = View.VISIBLE
        } else {
            tvSwitchEvent.visibility = View.GONE
        }
        // The label text always comes from the same string resource. The TextView is passed in
        // rather than read from the field.
        setSwitchEventName(tvSwitchEvent)

        //CHANGE ANDROID APP LOGO
        val imgIdentifier = (activity as MainActivity).readPropertyByName(requireContext(),"app_logo")
        // The property value is a drawable resource name, which is resolved to an id in this app's
        // package. The banner keeps its layout image when the property is null or empty.
        if (!imgIdentifier.isNullOrEmpty()) {
            val resID: Int = resources.getIdentifier(imgIdentifier, "drawable", requireContext().applicationInfo.packageName)
            val drawable = ResourcesCompat.getDrawable(resources, resID, null)
            ivEventbertBanner.setImageDrawable(drawable)
        }

        val versionName = "2021.2.2"
        val versionFormat = String.format(getString(R.string.settings_app_version_format),getString(R.string.app_name), versionName)
        // This base label stays for an empty or unlisted host. The when below overwrites it with a
        // " - DEV" or " - Staging" suffix for the matching hosts, for example "<formatted version>
        // - DEV" for the dev host.
        tvAppVersion.text = versionFormat
        val currentHostUrl = mPrefs.getString("current_host_url", "")
        when(currentHostUrl) {
            "https://app.example/" -> {
                val versionName = "2021.2.2"
                val versionFormat = String.format(getString(R.string.settings_app_version_format),getString(R.string.app_name), versionName)
                tvAppVersion.text = versionFormat
            }
            "https://app-dev.example/" -> {
                val versionName = "2021.2.2"
                val versionFormat = String.format(getString(R.string.settings_app_version_format),getString(R.string.app_name), versionName)
                tvAppVersion.text = "$versionFormat - DEV"
            }
            "https://app-stg.example/" -> {
                val versionName = "2021.2.2"
                val versionFormat = String.format(getString(R.string.settings_app_version_format),getString(R.string.app_name), versionName)
                tvAppVersion.text = "$versionFormat - Staging"
            }
        }
        // Listeners are attached only after every lateinit view above has been assigned, since
        // initListeners dereferences them.
        initListeners()
        return view
    }


    override fun onPause() {
        super.onPause()
        // Hides the spinner when leaving the screen, so a sync still running does not leave a
        // stale indicator on return.
        reloadDataProgressBar.visibility = View.GONE
    }

    private fun setSwitchEventName(tvSwitchEvent: TextView) {
            tvSwitchEvent.text = getString(R.string.settings_switch_tourbert_code)
    }

    private fun initListeners() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // The preference is written with apply(), so the switch state is stored asynchronously on
        // every toggle.
        swNotification.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean(getString(R.string.pref_notifications_active), isChecked).apply()
        }

        //GET URL FOR APP LOGO
        var eventbertBannerURL: String = getString(R.string.settings_link_eventbert)
        val appLogoUrl = (activity as MainActivity).readPropertyByName(requireContext(),
            "app_logo_link")
        if (!appLogoUrl.isNullOrEmpty()) {
            eventbertBannerURL = appLogoUrl
        }

        ivEventbertBanner.setOnClickListener {
            val eventbertBannerIntent = Intent(Intent.ACTION_VIEW)
            eventbertBannerIntent.setData(Uri.parse(eventbertBannerURL))
            // A chooser is always shown, titled with the URL itself, rather than opening the
            // default browser directly.
            val chooserIntent = Intent.createChooser(eventbertBannerIntent, eventbertBannerURL)
            startActivity(chooserIntent)
        }
        tvFeedback.setOnClickListener { composeFeedbackEmail() }
        tvPrivacyPolicy.setOnClickListener { view ->
            var privacyPolicyURL: String?
            if (SyncManager.styling?.eventApp?.privacy_policy_url.isNullOrEmpty()) {
                privacyPolicyURL = getString(R.string.PRIVACY_POLICY_LINK)
            } else {
                privacyPolicyURL = SyncManager.styling?.eventApp?.privacy_policy_url
            }
            (activity as MainActivity).addChildFragment(ContentFragment.newInstance(
                    getString(R.string.settings_privacy_policy),
                    privacyPolicyURL!!,
                    null,
                    true
                )
            )
        }
        tvReloadData.setOnClickListener { view ->
            if (!reloadDataInProgress) {
                try {
                    (requireActivity() as MainActivity).logFirebaseEvent(getString(R.string.fa_reload_all_data))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                reloadDataProgressBar.visibility = View.VISIBLE
                reloadData()
            }
        }
        tvSwitchEvent.setOnClickListener {view ->
            (activity as MainActivity).startEventChooser(back = true, showWarning = false, ignoreSetEventCode = true)
        }
        // The detector is bound to the version label and reports tap counts to
        // tapDetectorCallback.
        multiTapDetector = MultiTapDetector(tvAppVersion, tapDetectorCallback)
    }

    /**
     * Resets everything tied to the current backend before moving to newHostUrl: the database
     * tables, the sync flags and timestamps, the SyncManager state and token, the location service
     * and its stored intent, favourites and their cookies, the onboarding version, calendar
     * alarms, the unread-notification state and agenda scroll positions.
     */
    private fun executeEnvironmentSwitch(newHostUrl: String) {
        val mPrefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        Log.d(TAG, "EXECUTE ENVIRONMENT SWITCH")
        Log.d(TAG, "new host url: $newHostUrl")
        DatabaseHandler.clearAllTables(requireContext())
        SyncFlagManager.clearAllSyncFlagsAndTimestamps(requireContext())
        SyncManager.clearSyncManager()
        SyncManager.clearCurrentToken(requireContext())

        LocationServiceManager.deleteStoredLocationUpdateIntent(requireContext())
        LocationServiceManager.stopService(requireContext())
        val favorites = PreferenceHelper.getFavourites(requireContext())
        MyCookieHandler.removeAllFavouriteCookies(favorites, requireContext())
        PreferenceHelper.clearFavorites(requireContext())
        PreferenceHelper.clearOnboardingVersion(requireContext())
        CalendarNotificationUtils.cancelAllCalendarAlarms(requireContext())
        // The new host is stored before SyncManager.resetUrl and the final reloadData. Those later
        // calls therefore run once the preference already holds the new value.
        mPrefs.edit().putString("current_host_url", newHostUrl).apply()
        SyncManager.resetUrl(requireContext(), null)
        SyncManager.setUnreadNotification(false,requireContext())
        AgendaFragment.resetSavedScrollingStates(requireContext())
        //START SYNC
        reloadData()
    }

    private fun composeFeedbackEmail() {
        var feedbackMail = getString(R.string.feedbackEmailAddress)
        // Address precedence is a non-empty styling feedbackMail first, then the
        // feedbackEmailAddress resource, then feedbackEmailFallback.
        if (feedbackMail.isNullOrEmpty()) {
            feedbackMail = getString(R.string.feedbackEmailFallback)
        }
        if (SyncManager.styling?.eventApp?.feedbackMail != null && SyncManager.styling?.eventApp?.feedbackMail!!.isNotEmpty()) {
            feedbackMail = SyncManager.styling?.eventApp?.feedbackMail!!
        }
        val versionName = "2021.2.2"
        val phoneName = Build.MODEL
        val phoneMaker = Build.MANUFACTURER
        val release = Build.VERSION.RELEASE

        val code = PreferenceHelper.getEventCodeFromFlavorUrl(requireContext());
        // Only the subject is percent-encoded by Uri.encode, which covers the brackets, commas and
        // spaces. The address is inserted as is. For example, the subject text reads "[<app name>
        // Feedback], <code> <maker> <model> android <release>, 2021.2.2".
        val mailto = ("mailto:" + feedbackMail + "?subject=" + Uri.encode(
            "[" + getString(R.string.app_name) + " Feedback], "
                    + code + " "  + phoneMaker + " " + phoneName + " android " + release + ", " + versionName
        ))
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle that scheme.
        val emailIntent = Intent(Intent.ACTION_SENDTO)
        emailIntent.data = Uri.parse(mailto)
        startActivity(Intent.createChooser(emailIntent, getString(R.string.feedback_chooseEmail)))
    }

    override fun onResume() {
        val newData = PreferenceManager.getDefaultSharedPreferences(requireContext())
                .getBoolean(PreferenceHelper.NEW_DATA_KEY,false)
        val eventChosen = PreferenceManager.getDefaultSharedPreferences(requireContext())
                .getBoolean("event_chosen",false)
        // The new-data flag is removed after restyling the toolbar, so the restyle happens once
        // per flag set.
        if (newData) {
            (activity as MainActivity).setToolbarStyle(toolbar)
            PreferenceHelper.removeNewDataFlag(requireContext())
        }
        if (eventChosen) {
            (activity as MainActivity).setToolbarStyle(toolbar, false)
        }
        // Button colors are applied only when styling and its settingsButtonColor are present.
        // Otherwise the layout colors stay and a debug line is logged.
        if (SyncManager.styling != null && SyncManager.styling?.settingsButtonColor != null) {
            tvReloadData.setTextColor(Color.parseColor(SyncManager.styling?.settingsButtonColor))
            tvPrivacyPolicy.setTextColor(Color.parseColor(SyncManager.styling?.settingsButtonColor))
            tvFeedback.setTextColor(Color.parseColor(SyncManager.styling?.settingsButtonColor))
            tvSwitchEvent.setTextColor(Color.parseColor(SyncManager.styling?.settingsButtonColor))
        } else Log.d(TAG, "onResume: cant parse SyncManager.styling.settingsButtonColor")
        super.onResume()
    }

    /**
     * Wipes the sync flags, the tables, the pending blog and content deep-link ids, and the
     * activity's saved fragment states before syncing, so the full sync rebuilds from an empty
     * store. With a valid token the sync starts at once. Otherwise a token request is made with a
     * SettingsFragmentReloadDataClosure as its callback.
     */
    private fun reloadData() {
        SyncFlagManager.clearAllSyncFlagsAndTimestamps(requireContext())
        DatabaseHandler.clearAllTables(requireContext())
        DeepLinkParser.clearBlogNavigationId(requireContext())
        DeepLinkParser.clearContentNavigationId(requireContext())

        (activity as MainActivity).resetSavedFragmentStates();
        val accessToken = SyncManager.getValidToken(requireContext())
        if (accessToken != null) {
            SyncManager.startFullSync(requireContext(), accessToken,false)
        } else {
            val tokenCallback = SettingsFragmentReloadDataClosure()
            SyncManager.getToken(tokenCallback, requireContext())
        }
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy")
        // Pairs with the registration in onCreate, so SyncManager stops calling this fragment
        // after it is destroyed.
        SyncManager.deregisterFullSyncCallback(this)
        super.onDestroy()
    }

    override fun onFullSyncSuccess(
        queuedSyncs: ArrayList<String>,
        responseMap: java.util.HashMap<String, Any>
    ) {
        Log.d(TAG, "onFullSyncSucess")
        // Recoloring happens only when the finished sync queued a styling item and its response is
        // non-null. The colors are read from SyncManager.styling, not from the response value. The
        // work is posted to the UI thread, and only while an activity and view exist.
        for (queuedType: String in queuedSyncs) {
            if (queuedType == SyncManager.SyncTypes.STYLING_ITEM.name) {
                val stylingRequest = SyncTypeObject(SyncManager.SyncTypes.STYLING_ITEM)
                if (responseMap.containsKey(stylingRequest.getIdentifier())) {
                    val styling = responseMap[stylingRequest.getIdentifier()]
                    if (styling != null) {
                        if (activity != null && view != null) {
                            requireActivity().runOnUiThread {
                                if (SyncManager.styling != null && SyncManager.styling?.settingsButtonColor != null) {
                                    tvReloadData.setTextColor(Color.parseColor(SyncManager.styling?.settingsButtonColor))
                                    tvPrivacyPolicy.setTextColor(Color.parseColor(SyncManager.styling?.settingsButtonColor))
                                    tvFeedback.setTextColor(Color.parseColor(SyncManager.styling?.settingsButtonColor))
                                    tvSwitchEvent.setTextColor(Color.parseColor(SyncManager.styling?.settingsButtonColor))
                                }
                            }
                        }
                    }
                }
            }
        }
        // The FCM update needs the fragment attached because it goes through requireActivity. The
        // flag is cleared either way, so a detached fragment skips the update for this switch.
        if (isAdded && fcmUpdateAfterSync) {
            Log.d(TAG, "update fcm in fullsync success of settings fragment")
            (requireActivity() as MainActivity).updateFCM()
        }
        fcmUpdateAfterSync = false
        if (isAdded) {
            requireActivity().runOnUiThread{
                // isInitialized guards the case where a sync finishes before onCreateView has
                // assigned the progress bar.
                if (this::reloadDataProgressBar.isInitialized) reloadDataProgressBar.visibility = View.GONE
            }
        }
        reloadDataInProgress = false
    }

    override fun onFullSyncFailure(
        queuedSyncs: ArrayList<String>,
        responseMap: java.util.HashMap<String, Any>
    ) {
        Log.d(TAG, "onFullSyncFailure")
        // On failure the spinner is hidden and both flags reset, just as on success, but without
        // an FCM update or any recoloring.
        if (this::reloadDataProgressBar.isInitialized) reloadDataProgressBar.visibility = View.GONE
        reloadDataInProgress = false
        fcmUpdateAfterSync = false
    }

    companion object {
        val FRAGMENT_BACK = "showBackButton"
        /**
         * Stores the back-button choice under FRAGMENT_BACK. onCreateView reads it from arguments
         * to decide whether the toolbar shows a back arrow.
         */
        fun newInstance(fragmentBack: Boolean): SettingsFragment {
            val fragment = SettingsFragment()
            val args = Bundle()
            args.putBoolean(FRAGMENT_BACK, fragmentBack)
            fragment.arguments = args
            return fragment
        }
    }
}
