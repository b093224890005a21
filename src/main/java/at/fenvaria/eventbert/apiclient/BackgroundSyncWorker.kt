/*
 * Runs a full sync as WorkManager background work, getting a token from SyncManager first and
 * reporting the outcome back to WorkManager.
 */
package at.fenvaria.eventbert.apiclient

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters

class BackgroundSyncWorker(
    appContext: Context,
    workerParameters: WorkerParameters
) : Worker(appContext, workerParameters) {
    private val TAG = BackgroundSyncWorker::class.java.simpleName

    override fun doWork(): Result {
        val context = applicationContext

        return try {
            // getValidToken is evaluated first as an argument; an exception from either call ends
            // this run as failure, which WorkManager does not retry.
            SyncManager.startFullSync(context,SyncManager.getValidToken(context),false)
            Result.success()
        } catch (e: Exception) {
            e.printStackTrace()
            Result.failure()
        }
    }

    override fun onStopped() {
        super.onStopped()
        Log.d(TAG, "onStop called for this worker")
    }

}
