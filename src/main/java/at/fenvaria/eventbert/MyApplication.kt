/*
 * Handles process-wide startup and foreground/background changes for the app. On creation it
 * registers itself as a process lifecycle observer and gets Firebase Analytics, disabling
 * collection on Test Lab devices. When PreferenceHelper reports a new app version code, it resets
 * the sync flags and requests a full sync. Moving to the background sets isAppInBackground and
 * enqueues a unique periodic BackgroundSyncWorker; returning to the foreground clears the flag and
 * cancels that work by name. The two logFirebaseEvent overloads build an analytics bundle that
 * holds only the parameters differing from their -1 or empty-string defaults.
 */
package at.fenvaria.eventbert

import android.app.Application
import android.provider.Settings
import android.util.Log

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import at.fenvaria.eventbert.apiclient.BackgroundSyncWorker
import at.fenvaria.eventbert.apiclient.SyncFlagManager
import at.fenvaria.eventbert.util.PreferenceHelper

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

import java.util.concurrent.TimeUnit

open class MyApplication : Application(), LifecycleObserver {

    // logger
    private val TAG = this.javaClass.simpleName

    // Firebase
    private var firebaseAnalytics: FirebaseAnalytics? = null

    companion object {
        /**
         * Set to true on ON_STOP and to false on ON_START; kept in the companion so any code can
         * read it without an application instance.
         */
        var isAppInBackground = false

        const val TAG_BACKGROUND_SYNC_WORKER = "background_sync_worker"
        const val BACKGROUND_SYNC_WORK_NAME = "background_sync_work"
        /**
         * The sync repeats every 60 minutes; with the 10-minute flex below, WorkManager may run
         * each pass anywhere in the last 10 minutes of every period.
         */
        const val BACKGROUND_SYNC_WORKER_INTERVAL : Long = 60
        const val BACKGROUND_SYNC_WORKER_FLEX_INTERVAL : Long = 10
    }

    override fun onCreate() {
        Log.d(TAG, "onCreate")
        // Registering with ProcessLifecycleOwner makes the annotated methods fire once for the
        // whole app, not for each activity, so switching between activities does not toggle the
        // sync.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

        this.firebaseAnalytics = Firebase.analytics

        // NO Firebase log events in automated TestLab runs
        val isTestLabRun = Settings.System.getString(this.contentResolver, "firebase.test.lab") == "true"
        // Test Lab devices set the system setting firebase.test.lab to "true"; collection is then
        // switched off for the process, and later logFirebaseEvent calls send nothing.
        if (isTestLabRun) {
            Log.d(TAG, "TEST LAB / PRE LAUNCH TESTS - Firebase logging disabled")
            this.firebaseAnalytics?.setAnalyticsCollectionEnabled(false)
        }

        // sync data in change of app version (or update check)
        if (PreferenceHelper.checkIfNewAppVersionCode(this)) {
            Log.d(TAG, "NEW APP VERSION CODE - app was updated")

            // The flags are cleared before the full-sync flag is set, so the clearing call cannot
            // remove the new flag.
            SyncFlagManager.clearAllSyncFlagsAndTimestamps(this)
            SyncFlagManager.setShouldDoFullSyncFlag(this)
        }

        // Stored on every start, after the check, so the next launch compares against the current
        // version and the reset runs once per update.
        PreferenceHelper.storeAppVersionCode(this)


        super.onCreate()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onMoveToForeground() {
        Log.d(this.javaClass.simpleName, "onMoveToForeground")

        isAppInBackground = false

        // cancel background sync worker
        WorkManager.getInstance(applicationContext).cancelUniqueWork(BACKGROUND_SYNC_WORK_NAME)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onMoveToBackground() {
        Log.d(this.javaClass.simpleName, "onMoveToBackground")

        isAppInBackground = true

        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // The CONNECTED constraint holds each run until a network is available.
        val workRequest = PeriodicWorkRequestBuilder<BackgroundSyncWorker>(
            BACKGROUND_SYNC_WORKER_INTERVAL, TimeUnit.MINUTES,
            BACKGROUND_SYNC_WORKER_FLEX_INTERVAL, TimeUnit.MINUTES)
            .addTag(TAG_BACKGROUND_SYNC_WORKER)
            .setConstraints(constraints)
            .build()

        // With KEEP, an already queued work of this name stays as it is and the new request is
        // dropped, so repeated trips to the background do not restart the 60-minute schedule.
        WorkManager.getInstance(applicationContext).enqueueUniquePeriodicWork(
            BACKGROUND_SYNC_WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            workRequest)
    }

    /**
     * Defaults of -1 and "" mean that the parameter is left out; for example,
     * logFirebaseEvent("open", itemId = 5) logs only ITEM_ID "5".
     */
    fun logFirebaseEvent(eventCode: String, itemId: Long = -1, itemName: String = "", menuItemIndex: Long = -1, fromWhere: String = "" ) {
        Log.d(TAG, "Logging Firebase Event: ")
        Log.d(TAG, "eventCode: ${eventCode}/ itemId: ${itemId}/ itemName: ${itemName}/ menuItemIndex: ${menuItemIndex}/ fromWhere: ${fromWhere}")

        if (firebaseAnalytics == null) {
            firebaseAnalytics = Firebase.analytics
        }

        this.firebaseAnalytics?.also { firebaseAnalytics ->
            val paramBuilder = ParametersBuilder()

            if (itemId != (-1).toLong() && !itemId.toString().isNullOrEmpty()) {
                Log.d(TAG, "param itemId: ${itemId}")
                // The item id is sent as a string, while menuItemIndex is sent as a long.
                paramBuilder.param(FirebaseAnalytics.Param.ITEM_ID, itemId.toString())
            }

            if (!itemName.isNullOrEmpty()) {
                Log.d(TAG, "param itemName: ${itemName}")
                paramBuilder.param(FirebaseAnalytics.Param.ITEM_NAME, itemName)
            }

            if (menuItemIndex != (-1).toLong()) {
                Log.d(TAG, "param selected_index: ${menuItemIndex}")
                // The parameter key comes from a string resource, so changing that resource
                // renames the analytics parameter.
                paramBuilder.param(this.getString(R.string.fa_menuItem_selectedIndex), menuItemIndex)
            }

            if (!fromWhere.isNullOrEmpty()) {
                Log.d(TAG, "param from_where: ${fromWhere}")
                paramBuilder.param(this.getString(R.string.fa_calendar_subscribed_fromWhere), fromWhere)
            }

            // eventCode is used unchanged as the event name; when no optional argument was given,
            // the bundle is empty.
            firebaseAnalytics.logEvent(eventCode, paramBuilder.bundle)
        }
    }

    /**
     * pushCommand is always attached, while pushCommandId is added only when it is not -1.
     */
    fun logFirebaseEvent(eventCode: String, pushCommand: String, pushCommandId: Long = -1) {
        Log.d(TAG, "Logging Firebase Event: ")
        Log.d(TAG, "eventCode: ${eventCode}/ pushCommand: ${pushCommand}/ pushCommandId: ${pushCommandId}")

        if (firebaseAnalytics == null) {
            firebaseAnalytics = Firebase.analytics
        }

        this.firebaseAnalytics?.also { firebaseAnalytics ->
            val paramBuilder = ParametersBuilder()

            Log.d(TAG, "param pushCommand: ${pushCommand}")
            paramBuilder.param(this.getString(R.string.fa_notification_command), pushCommand)

            if (pushCommandId != (-1).toLong()) {
                Log.d(TAG, "param pushCommandId: ${pushCommandId}")
                paramBuilder.param(this.getString(R.string.fa_notification_command_id), pushCommandId)
            }

            firebaseAnalytics.logEvent(eventCode, paramBuilder.bundle)
        }
    }
}
