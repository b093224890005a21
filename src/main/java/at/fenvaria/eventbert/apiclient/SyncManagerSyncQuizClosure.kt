/*
 * Handles the quiz list response. A success keeps the quizzes in SyncManager.quizList and saves
 * them, and a failed request reloads quizList from storage. Error statuses, 401 included, go to
 * the quiz callbacks with the status code as message. Callbacks hear the outcome only when
 * reportAsBatch is false. There is no full sync reporting, and every path that completes sets
 * waitOn to true.
 */
package at.fenvaria.eventbert.apiclient

import android.content.Context
import android.util.Log
import at.fenvaria.eventbert.data.Quiz
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.concurrent.atomic.AtomicBoolean

class SyncManagerSyncQuizClosure(
    private val context: Context,
    private val reportAsBatch: Boolean,
    private val waitOn: AtomicBoolean

    ): Callback<List<Quiz>> {
    override fun onResponse(callQuizItem: Call<List<Quiz>>, response: Response<List<Quiz>>) {
        if (response.isSuccessful) {
            // The cast throws on a null body, before quizList is replaced. The list is assigned
            // before it is saved and before any callback runs.
            val quizList = response.body() as List<Quiz>
            SyncManager.quizList = quizList

            SyncManager.saveQuizItems(quizList, context)

            if (!reportAsBatch) {
                for (elem in SyncManager.quizCallbacks) {
                    elem.onQuizSyncSuccess(callQuizItem, response)
                }
            }

        } else if (response.code() == 401) {
            // Like other error statuses, a 401 only reaches callbacks as e.g. Throwable("401").
            // quizList keeps its previous contents.
            Log.d(SyncManager.TAG, "sync quiz errorCode: ${response.code()}")
            if (!reportAsBatch) {
                for (elem in SyncManager.quizCallbacks) {
                    elem.onQuizSyncFailure(
                        callQuizItem,
                        Throwable(response.code().toString())
                    )
                }
            }
        } else {
            if (!reportAsBatch) {
                for (elem in SyncManager.quizCallbacks) {
                    elem.onQuizSyncFailure(
                        callQuizItem,
                        Throwable(response.code().toString())
                    )
                }
            }
        }
        waitOn.set(true)
    }

    override fun onFailure(call: Call<List<Quiz>>, t: Throwable) {
        Log.d(SyncManager.TAG, "onQuizSyncFailure")

        // read from db
        SyncManager.quizList = SyncManager.readQuizItems(context)

        if (!reportAsBatch) {
            for (elem in SyncManager.quizCallbacks) {
                elem.onQuizSyncFailure(call, t)
            }
        }
        waitOn.set(true)
    }
}
