/*
 * Declares the quiz fetch hooks: success gets the call and the list response, and failure gets a
 * possibly null call and the error.
 */
package at.fenvaria.eventbert.apiclient

import at.fenvaria.eventbert.data.Quiz
import retrofit2.Call
import retrofit2.Response

interface QuizSyncCallback {
    abstract fun onQuizSyncSuccess(
        call: Call<List<Quiz>>,
        response: Response<List<Quiz>>
    )

    abstract fun onQuizSyncFailure(call: Call<List<Quiz>>?, t: Throwable)
}
