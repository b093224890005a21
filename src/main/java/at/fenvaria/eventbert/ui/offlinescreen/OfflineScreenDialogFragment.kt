/*
 * Shows a full-screen error dialog whose text says either that there is no internet or that an
 * undefined error happened. The choice is made from the device's current network state. The
 * arguments that newInstance puts in the Bundle decide whether a retry button appears and whether
 * it starts a full sync or an event-code sync through SyncManager. They also decide whether the
 * dialog can be dismissed. The fragment registers for batch, full and event-app sync callbacks in
 * onCreate and deregisters in onDestroy. Those callbacks hide the progress bar, re-enable the
 * buttons and, on success, dismiss the dialog.
 */
package at.fenvaria.eventbert.ui.offlinescreen

import android.content.Context
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.BatchSyncCallback
import at.fenvaria.eventbert.apiclient.EventAppsSyncCallback
import at.fenvaria.eventbert.apiclient.FullSyncCallback
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.EventCode
import java.util.ArrayList
import java.util.HashMap
import retrofit2.Call
import retrofit2.Response

/**
 * display dialog when something is wrong
 * e.g. when internet is not present
 * or when an error occured while syncing with server
 */
class OfflineScreenDialogFragment : DialogFragment(), BatchSyncCallback, EventAppsSyncCallback, FullSyncCallback {

    companion object {
        /**
         * Despite its name, this key holds one of the RETRY_SYNC_* strings, not a boolean.
         */
        val SHOW_RETRY_BUTTON = "show_retry_button"
        val DISMISS_BUTTON_TEXT = "dismiss_button_text"
        val SHOW_DISMISS_BUTTON = "show_dismiss_button"
        val UNDEFINED_ERROR = "undefined_error"
        val ERROR_CODE = "error_code"

        val RETRY_SYNC_TYPE_FULL = "retry_sync_full"
        val RETRY_SYNC_APPS = "retry_sync_apps"
        val RETRY_SYNC_NONE = "retry_sync_none"

        /**
         * Values callers pass as errorCode. The error text shown is chosen from connectivity in
         * setErrorMessage.
         */
        val UNDEFINDED_ERROR = -1
        val NO_INTERNET_CONENCTION = -2

        /**
         * By default there is no retry button and the dismiss button is shown. An empty
         * dismissButtonText keeps the button label from the layout, because onCreateView only
         * replaces non-empty text.
         */
        fun newInstance(errorCode: Int, retrySyncType: String = RETRY_SYNC_NONE, showDismissButton:Boolean = true, dismissButtonText: String = "") : OfflineScreenDialogFragment {
            val fragment  = OfflineScreenDialogFragment()
            val args = Bundle().apply {
                putString(SHOW_RETRY_BUTTON, retrySyncType)

                putInt(ERROR_CODE, errorCode)
                putBoolean(SHOW_DISMISS_BUTTON, showDismissButton)
                putString(DISMISS_BUTTON_TEXT, dismissButtonText)
            }
            fragment.arguments = args
            return fragment
        }
    }

    val TAG = OfflineScreenDialogFragment::class.java.simpleName
    var retryButton: Button? = null
    var dismissButton: Button? = null
    var errorMessage: TextView? = null
    var progressBar: ProgressBar? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate")
        // Registered before any retry can start, so no sync result is missed. Each registration is
        // paired with a deregistration in onDestroy.
        SyncManager.registerBatchSyncCallback(this)
        SyncManager.registerFullSyncCallback(this)
        SyncManager.registerEventAppSyncCallback(this)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.NotificationDialog)
        val v: View = inflater.inflate(R.layout.offline_screen_dialog_fragment, container, false)

        // The retry type is force-unwrapped below, so the fragment must be built through
        // newInstance; without arguments it throws here.
        val retryTypeId = arguments?.getString(SHOW_RETRY_BUTTON, RETRY_SYNC_NONE)
        val dismissText = arguments?.getString(DISMISS_BUTTON_TEXT, "")
        val showDismissButton = arguments?.getBoolean(SHOW_DISMISS_BUTTON, true)

        retryButton = v.findViewById(R.id.offline_screen_retry_button)
        dismissButton = v.findViewById(R.id.offline_screen_settings_button)
        progressBar = v.findViewById(R.id.offline_screen_progress_bar)

        errorMessage = v.findViewById(R.id.offline_screen_text)


        setRetryButton(retryTypeId!!)
        setErrorMessage()

        if(showDismissButton == true) {
            if(dismissText?.isNotEmpty() == true) {
                dismissButton?.setText(dismissText)
            }
            dismissButton?.setOnClickListener {
                dismiss()
            }
            // Cancelability follows the dismiss button. When that button is hidden, the dialog can
            // only close through a successful sync callback or onPause.
            setCancelable(true)
        }
        else {
            setCancelable(false)
            Log.d(TAG, "hide dismiss button")
            dismissButton?.visibility = View.GONE
        }



        return v
    }

    /**
     * setup a button for both retry operations: full sync and apps sync
     * if retryButtonType RETRY_SYNC_NONE then dont display any button
     */
    fun setRetryButton(retryButtonType: String) {
        // RETRY_SYNC_NONE hides the button entirely, so no click listener is needed.
        if(retryButtonType == RETRY_SYNC_NONE) {
            retryButton?.visibility = View.GONE
            return
        }

        if(retryButtonType == RETRY_SYNC_TYPE_FULL) {
            retryButton?.setOnClickListener {
                Log.d(TAG, "retry click -> snyc full")
                // Shows the progress bar and disables both buttons until a full or batch sync
                // callback turns them back on. This stops repeated taps from starting more syncs
                // while one is running.
                progressBar?.visibility = View.VISIBLE
                retryButton?.isEnabled = false
                dismissButton?.isEnabled = false
                //trigger new full sync
                SyncManager.startFullSync(
                    requireContext(),
                    SyncManager.getValidToken(requireContext()),
                    false,
                    true
                )
            }
        }
        else if(retryButtonType == RETRY_SYNC_APPS) {
            retryButton?.setOnClickListener {
                Log.d(TAG, "retry click -> snyc apps")
                // This path shows no progress bar and disables no buttons. The outcome arrives
                // through the onEventAppsSync callbacks.
                SyncManager.syncEventCodes(requireContext())
            }
        }
    }

    /**
     * use message 'no internet' if internet is not available,
     * otherwise the undefined error message
     */
    fun setErrorMessage() {
        // The text depends only on connectivity at call time. With no usable transport it reads no
        // internet; otherwise it falls back to the undefined error, whatever error code was
        // passed.
        if(!isInternetAvailable(requireContext())) {
            Log.d(TAG, "overrule error message to no internet available")
            errorMessage?.text = getString(R.string.error_no_internet)
        }
        else {
            errorMessage?.text = getString(R.string.error_undefined)
        }
    }

    private fun isInternetAvailable(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // No active network, or no capabilities for it, counts as offline.
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false

        // Only the transport is checked: Wi-Fi, cellular or Ethernet counts as available even if
        // that network cannot reach the internet. Any other transport counts as offline.
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
            else -> capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        }
    }

    override fun onResume() {
        super.onResume()
        // Done in onResume because the dialog window exists by then. Setting both dimensions to
        // MATCH_PARENT stretches it over the whole screen.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        if(SyncManager.getStyling() != null) {
            retryButton?.setBackgroundColor(Color.parseColor(SyncManager.getStyling()?.tabBarBackgroundColor))
            retryButton?.setTextColor(Color.parseColor(SyncManager.getStyling()?.tabBarTintColor))
            dismissButton?.setBackgroundColor(Color.parseColor(SyncManager.getStyling()?.tabBarBackgroundColor))
            dismissButton?.setTextColor(Color.parseColor(SyncManager.getStyling()?.tabBarTintColor))
        }
        else {
            // Without styling, only the backgrounds are set to colorPrimary and the text colors
            // stay as in the layout.
            retryButton?.setBackgroundColor(requireContext().getColor(R.color.colorPrimary))
            dismissButton?.setBackgroundColor(requireContext().getColor(R.color.colorPrimary))
        }

    }

    override fun onPause() {
        // Dismissing on pause means the dialog does not survive the host leaving the foreground;
        // it has to be shown again if still needed.
        dismiss()
        super.onPause()
    }

    override fun onDestroy() {
        SyncManager.deregisterBatchSyncCallback(this)
        SyncManager.deregisterFullSyncCallback(this)
        SyncManager.deregisterEventAppsSyncCallback(this)
        super.onDestroy()
    }

    //////////////////////////////////////////////////
    ///////////////// Callbacks //////////////////////
    //////////////////////////////////////////////////

    /**
     * batch sync was successful -> reset the buttons and dismiss error dialog
     */
    override fun onBatchSyncSuccess(queuedSyncs: ArrayList<SyncManager.SyncTypes>, responseMap: HashMap<SyncManager.SyncTypes, Any>) {
        Log.d(TAG, "onBatchSyncSuccess")
        progressBar?.visibility = View.GONE
        retryButton?.isEnabled = true
        dismissButton?.isEnabled = true
        // Dismissing ends the dialog. The button resets above matter only if this instance were
        // shown again.
        dismiss()
    }

    override fun onBatchSyncFailure(queuedSyncs: ArrayList<SyncManager.SyncTypes>, responseMap: HashMap<SyncManager.SyncTypes, Any>) {
        Log.d(TAG, "onBatchSyncFailure")
        progressBar?.visibility = View.GONE
        retryButton?.isEnabled = true
        dismissButton?.isEnabled = true
    }

    override fun onEventAppsSyncSuccess(call: Call<List<EventCode>>, response: Response<List<EventCode>>) {
        Log.d(TAG, "onEventAppsSyncSuccess")
        // An HTTP error response still arrives as a success callback. In that case the dialog
        // stays open and only the message is re-evaluated, while the buttons keep their current
        // state.
        if(response.isSuccessful) {
            progressBar?.visibility = View.GONE
            retryButton?.isEnabled = true
            dismissButton?.isEnabled = true
            dismiss()
        }
        else {
            setErrorMessage()
        }
    }

    override fun onEventAppsSyncFailure(call: Call<List<EventCode>>?, t: Throwable) {
        Log.d(TAG, "onEventAppsSyncFailure")
        // On failure the controls come back so the user can retry, but the dialog stays open.
        progressBar?.visibility = View.GONE
        retryButton?.isEnabled = true
        dismissButton?.isEnabled = true
    }

    /**
     * full sync was successful -> dismiss error dialog
     */
    override fun onFullSyncSuccess(queuedSyncs: ArrayList<String>, responseMap: HashMap<String, Any>) {
        Log.d(TAG, "onFullSyncSuccess")
        // requireActivity throws once the fragment is detached, so the UI reset runs only while it
        // is added and is posted to the main thread. dismiss is still called in every case.
        if (isAdded) {
            requireActivity().runOnUiThread {
                progressBar?.visibility = View.GONE
                retryButton?.isEnabled = true
                dismissButton?.isEnabled = true
            }
        }
        dismiss()
    }

    override fun onFullSyncFailure(queuedSyncs: ArrayList<String>, responseMap: HashMap<String, Any>) {
        if (isAdded) {
            requireActivity().runOnUiThread {
                progressBar?.visibility = View.GONE
                retryButton?.isEnabled = true
                dismissButton?.isEnabled = true
            }
        }
    }

    /**
     * Returns the same style passed to setStyle, so the dialog is built with NotificationDialog.
     */
    override fun getTheme(): Int {
        return R.style.NotificationDialog
    }
}
