/*
 * Shows an inline error screen with an optional retry button and back button. newInstance packs
 * the error code, the retry kind and the ids to retry into the arguments bundle. onCreate reads
 * the retry kind and registers the fragment with SyncManager for matching sync results, and
 * onDestroy deregisters it. onCreateView wires the retry button to start a calendar or
 * calendar-list sync. While that sync runs, the progress bar shows and both buttons stay disabled
 * until a success or failure callback re-enables them, and a failure re-derives the message text.
 */
package at.fenvaria.eventbert.ui.offlinescreen

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.EventbertCalendarListCallback
import at.fenvaria.eventbert.apiclient.EventbertCalendarSyncCallback
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.calendar.EventbertCalendarDto
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import retrofit2.Call
import retrofit2.Response

class OfflineScreenInlineFragment : Fragment(), EventbertCalendarSyncCallback, EventbertCalendarListCallback {

    val TAG = javaClass.simpleName

    /**
     * Stored in the bundle by ordinal and compared by ordinal below, so reordering the entries
     * changes what saved arguments mean.
     */
    enum class RetrySyncType() {
        None, Calendar, CalendarList
    }

    companion object {
        val ERROR_CODE = "error_code"
        val RETRY_SYNC_TYPE = "retry_sync_type"
        val BACK_BUTTON_TEXT = "back_button_text"
        val RETRY_CALENDAR_ID = "retry_calendar_id"
        val RETRY_CALENDAR_LIST_ID = "retry_calendar_list_id"
        /**
         * Gson type token so the JSON string read back in setRetryButton deserializes to
         * ArrayList<Long> rather than an untyped list.
         */
        val RETRY_CALENDAR_LIST_ID_TYPE: Type = object : TypeToken<ArrayList<Long>>() {
        }.type

        fun newInstance(
            errorCode: Int,
            syncType: RetrySyncType,
            syncId: Any,
            backButtonText: String? = null,
            callback: OfflineScreenListener
        ): OfflineScreenInlineFragment {
            val fragment = OfflineScreenInlineFragment()
            val args = Bundle()
            val gson = Gson()

            // The listener is set on the instance, not in the bundle, so a fragment the system
            // recreates from its arguments has no listener and back clicks do nothing.
            fragment.offlineScreenCallback = callback

            // put data to bundle
            args.putInt(ERROR_CODE, errorCode)
            args.putInt(RETRY_SYNC_TYPE, syncType.ordinal)
            args.putString(BACK_BUTTON_TEXT, backButtonText)
            when (syncType) {
                RetrySyncType.Calendar -> {
                    // The id goes through its string form, so it must print as a whole number: 42
                    // or "42" gives 42L, while other text throws NumberFormatException.
                    args.putLong(RETRY_CALENDAR_ID, syncId.toString().toLong())
                }

                RetrySyncType.CalendarList -> {
                    // A CalendarList id that is not an ArrayList is skipped, so no list string is
                    // stored under RETRY_CALENDAR_LIST_ID.
                    if (syncId is ArrayList<*>) {
                        // The list travels as JSON text, e.g. a list of 3 and 7 becomes "[3,7]",
                        // and is parsed back with RETRY_CALENDAR_LIST_ID_TYPE.
                        val data = gson.toJson(syncId)
                        args.putString(RETRY_CALENDAR_LIST_ID, data)
                    }
                }

                RetrySyncType.None -> {
                    // no args
                }
            }

            // set bundle to fragment
            fragment.arguments = args

            return fragment
        }

    }

    var retryButton: Button? = null
    var backButton: Button? = null
    var errorMessage: TextView? = null
    var progressBar: ProgressBar? = null
    var offlineScreenCallback: OfflineScreenListener? = null
    /**
     * Ordinal of RetrySyncType taken from the arguments; getInt returns 0, which is None, when the
     * key is absent.
     */
    var retryButtonType: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate")
        retryButtonType = arguments?.getInt(RETRY_SYNC_TYPE)
        // Registration happens once per fragment lifetime and is undone by deregisterSyncCallback
        // in onDestroy with the same type.
        registerSyncCallback(retryButtonType)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d(TAG, "onCreateView")
        val view = inflater.inflate(R.layout.offline_screen_inline_fragment, container, false)
        retryButton = view.findViewById(R.id.offline_screen_retry_button)
        backButton = view.findViewById(R.id.offline_screen_back_button)
        errorMessage = view.findViewById(R.id.offline_screen_text)
        progressBar = view.findViewById(R.id.offline_screen_progress_bar)

        val errorCode = arguments?.getInt(ERROR_CODE)
        val backButtonText = arguments?.getString(BACK_BUTTON_TEXT)

        // Must run after the views are looked up, because it attaches click listeners to
        // retryButton.
        setRetryButton(retryButtonType!!)
        // A missing error code becomes -1, which keeps the layout's own text unless the device is
        // offline.
        setErrorMessage(errorCode ?: -1)

        Log.d(TAG, "backButtonText: ${backButtonText}")
        // The back button is shown only when non-empty text was passed, and its click is forwarded
        // to the listener.
        if (backButtonText.isNullOrEmpty()) {
            backButton?.visibility = View.GONE
        } else {
            backButton?.visibility = View.VISIBLE
            backButton?.text = backButtonText
            backButton?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    offlineScreenCallback?.onOfflineScreenBack()
                }
            })
        }

        return view
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy")
        deregisterSyncCallback(retryButtonType)
        super.onDestroy()
    }

    /**
     * Only Calendar and CalendarList register a callback; None or a null type matches no branch
     * and does nothing.
     */
    fun registerSyncCallback(retryType: Int?) {
        when (retryType) {
            RetrySyncType.Calendar.ordinal -> {
                SyncManager.registerCalendarSyncCallback(this)
            }

            RetrySyncType.CalendarList.ordinal -> {
                SyncManager.registerCalendarListSyncCallback(this)
            }
        }
    }

    private fun deregisterSyncCallback(retryType: Int?) {
        when (retryType) {
            RetrySyncType.Calendar.ordinal -> {
                SyncManager.deregisterCalendarSyncCallback(this)
            }

            RetrySyncType.CalendarList.ordinal -> {
                SyncManager.deregisterCalendarListSyncCallback(this)
            }
        }
    }

    /**
     * No connectivity overrides any code. Otherwise only codes of 400 and above set the generic
     * text, e.g. 503 shows error_undefined, while 200 or -1 leave the current text unchanged.
     */
    private fun setErrorMessage(errorCode: Int) {
        if (!isInternetAvailable(requireContext())) {
            Log.d(TAG, "overrule error message to no internet available")
            errorMessage?.text = getString(R.string.error_no_internet)
        } else if (errorCode >= 400) {
            errorMessage?.text = getString(R.string.error_undefined)
        }
    }

    /**
     * Checks the transport of the active network, not whether it actually reaches the internet.
     * Wi-Fi, cellular or Ethernet count as available, while no active network, missing
     * capabilities or any other transport give false.
     */
    private fun isInternetAvailable(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false

        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
            else -> false
        }
    }

    private fun setRetryButton(retryButtonType: Int) {
        // None hides the retry button; for the other types the button keeps its layout visibility
        // and gets a listener only when ids are present.
        if (retryButtonType == RetrySyncType.None.ordinal) {
            Log.d(TAG, "no retry")
            retryButton?.visibility = View.GONE
        } else if (retryButtonType == RetrySyncType.Calendar.ordinal) {
            // getLong yields 0 rather than null for a missing key, so the null check below fails
            // only when there are no arguments at all.
            val calendarId = arguments?.getLong(RETRY_CALENDAR_ID)

            Log.d(TAG, "retry type: calendar/${calendarId}")
            if (calendarId != null) {
                retryButton?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        Log.d(TAG, "calendar retry click")
                        // Showing progress and disabling both buttons blocks repeated submissions
                        // until a sync callback restores them.
                        progressBar?.visibility = View.VISIBLE
                        retryButton?.isEnabled = false
                        backButton?.isEnabled = false
                        SyncManager.syncCalendarByIdWithTokenCheck(
                            calendarId,
                            false,
                            requireContext()
                        )
                    }
                })
            }
        } else if (retryButtonType == RetrySyncType.CalendarList.ordinal) {
            val calendarIdListData = arguments?.getString(RETRY_CALENDAR_LIST_ID)
            val calendarIdList: ArrayList<Long> =
                Gson().fromJson(calendarIdListData, RETRY_CALENDAR_LIST_ID_TYPE)

            Log.d(TAG, "retry type: calendar list / ${calendarIdList}")
            // An empty list attaches no listener, so the button stays visible but clicks do
            // nothing.
            if (calendarIdList.isNullOrEmpty().not()) {
                retryButton?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        Log.d(TAG, "calendar list retry click")
                        progressBar?.visibility = View.VISIBLE
                        retryButton?.isEnabled = false
                        backButton?.isEnabled = false
                        SyncManager.syncListOfCalendarItems(
                            calendarIdList,
                            requireContext()
                        )
                    }
                })
            }
        }
    }

    /**
     * Only restores the controls; the message text stays as it was and the listener is not
     * notified.
     */
    override fun onEventbertCalendarSyncSuccess(call: Call<EventbertCalendarDto>, response: Response<EventbertCalendarDto>) {
        progressBar?.visibility = View.GONE
        retryButton?.isEnabled = true
        backButton?.isEnabled = true
    }

    override fun onEventbertCalendarSyncFailure(call: Call<EventbertCalendarDto>?, t: Throwable) {
        progressBar?.visibility = View.GONE
        retryButton?.isEnabled = true
        backButton?.isEnabled = true

        // An all-digit message is read as an error code, e.g. "404" gives 404 and the generic
        // text, while any other message falls back to -1.
        if (t.message == null || TextUtils.isDigitsOnly(t.message).not()) {
            setErrorMessage(-1)
        } else {
            setErrorMessage(t.message?.toInt() ?: -1)
        }
    }
    override fun onEventbertCalendarListCallbackSuccess() {
        progressBar?.visibility = View.GONE
        retryButton?.isEnabled = true
        backButton?.isEnabled = true
    }

    /**
     * Same handling as the calendar failure: restore the controls, then derive the message from
     * the throwable's text.
     */
    override fun onEventbertCalendarListCallbackFailure(t: Throwable) {
        progressBar?.visibility = View.GONE
        retryButton?.isEnabled = true
        backButton?.isEnabled = true

        if (t.message == null || TextUtils.isDigitsOnly(t.message).not()) {
            setErrorMessage(-1)
        } else {
            setErrorMessage(t.message?.toInt() ?: -1)
        }
    }
}
