package at.fenvaria.eventbert.ui

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.AccessToken
import at.fenvaria.eventbert.apiclient.AccessTokenCallback
import at.fenvaria.eventbert.apiclient.AccessTokenResponse
import at.fenvaria.eventbert.apiclient.SyncFlagManager
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.util.MyCookieHandler
import at.fenvaria.eventbert.util.PreferenceHelper
import retrofit2.Call
import retrofit2.Response

/**
 * Listener for the submit button click event.
 *
 * This class implements the [View.OnClickListener] interface to handle click events on a submit button.
 * When the button is clicked, it triggers the process for syncing data based on user input from an EditText field.
 * The input is then processed and used to update preferences and reset the URL; local event data is cleared,
 * an access token is requested and a full sync is started. If the token retrieval fails, it shows a warning
 * and hides the progress bar.
 *
 * @param activity The parent activity that hosts the button. The activity is a `EventChooserActivity` type.
 */
internal class EventChooserActivityInitListenersClosure(private val activity: EventChooserActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        val sharedPref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
        val urlString: String = activity.etEventCode.text.toString()
        // Empty input or a sync already running ignores the tap. The flag is set before any work
        // so repeated taps cannot start a second sync.
        if(urlString.isNotEmpty() && !activity.syncInProgress){
            activity.syncInProgress = true
            val processedInput: String = activity.processInput(urlString)
            // The stored URL is the flavor prefix, then the processed input, then "/api/v3/".
            // Input processed to "abc" becomes prefix + "abc/api/v3/".
            sharedPref.edit {
                putString(
                    "url_key",
                    activity.getString(R.string.FLAVOR_URL_PREFIX) + processedInput + "/api/v3/"
                )
            }
            // The URL is reset without a token here, because none has been requested yet.
            SyncManager.resetUrl(activity, null)
            activity.cancelProximityAlerts(activity)
            SyncManager.setUnreadNotification(false, activity)
            PreferenceHelper.clearFavorites(activity)
            PreferenceHelper.clearOnboardingVersion(activity)
            MyCookieHandler.removeAllFavouriteCookies(PreferenceHelper.loadFavorites(activity),activity)
            SyncFlagManager.clearAllSyncFlagsAndTimestamps(activity)
            // All local state from the previous event is wiped before the new event is marked
            // chosen and a token is requested.
            DatabaseHandler.clearAllTables(activity)

            // This is set before the outcome of the token request is known.
            sharedPref.edit { putBoolean("event_chosen", true) }

            SyncManager.getToken(
                object : AccessTokenCallback {
                    override fun onAccessTokenSuccess(
                        call: Call<AccessTokenResponse>,
                        response: Response<AccessTokenResponse>,
                        context: Context
                    ) {
                        Log.d(activity.TAG, "EventChooser onAccessTokenSuccess")
                        val accessToken: AccessToken? = SyncManager.getAccessToken()
                        // The URL is reset again, now with the newly obtained token, before the
                        // full sync starts.
                        SyncManager.resetUrl(activity, accessToken?.token)
                        SyncManager.startFullSync(activity,
                            SyncManager.getAccessToken(), false
                        )
                    }

                    // On failure, the progress bar is hidden and syncInProgress is released so the
                    // user can submit again.
                    override fun onAccessTokenFailure(
                        call: Call<AccessTokenResponse>,
                        t: Throwable,
                        context: Context
                    ) {
                        activity.progressBar.visibility = View.GONE
                        activity.showWarning()
                        activity.syncInProgress = false
                    }
                },
                activity)
            // These UI steps run after getToken returns. The progress bar shown here is hidden
            // again only by the failure callback.
            activity.tvWarning.visibility = View.GONE
            val imm: InputMethodManager? =
                activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.hideSoftInputFromWindow(activity.window.decorView.rootView.windowToken, 0)
            activity.progressBar.visibility = View.VISIBLE
        }
    }
}
