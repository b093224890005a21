/*
 * Binds one QuizResult to the views of a result row, which are looked up once in the constructor.
 * setResultValues can be called again on a reused row, because each branch resets the upload
 * button's visibility and click listener. The quiz title is looked up in the quiz list held by
 * SyncManager.
 */
package at.fenvaria.eventbert.util.quiz

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.TextView

import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.QuizResult

import java.text.SimpleDateFormat

/**
 * Row of a quiz result: quiz title, date, points, and a button to upload the highscore of a finished, not yet uploaded result
 */
class QuizResultListViewHolder(val container: View, val highscoreUploadClickListener: ManualHighscoreUploadClickListener) {

    val textViewTitle: TextView = container.findViewById(R.id.resultListCellTitle)
    val textViewDate: TextView = container.findViewById(R.id.resultListCellDate)
    val textViewPoints: TextView = container.findViewById(R.id.resultListCellPoints)
    val uploadButton: View = container.findViewById(R.id.resultListCellUploadButton)

    @SuppressLint("SetTextI18n", "SimpleDateFormat")
    fun setResultValues(quizResult: QuizResult, context: Context) {
        // The title is blank when the quiz list is not loaded or holds no quiz with this id.
        textViewTitle.text = SyncManager.quizList?.find { it.id == quizResult.quiz_id }?.title ?: ""
        // The end date is preferred, so an unfinished result shows its start date.
        val date = quizResult.endDate ?: quizResult.startDate
        textViewDate.text = if (date != null) SimpleDateFormat(QuizListViewHolder.DATE_FORMAT).format(date) else ""
        textViewPoints.text = "${quizResult.reachedPoints}/${quizResult.maxPoints} ${context.getString(R.string.quiz_list_points)}"
        if (quizResult.endDate != null && !quizResult.synced) {
            uploadButton.visibility = View.VISIBLE
            uploadButton.setOnClickListener { highscoreUploadClickListener.onHighscoreUploadClicked() }
        } else {
            uploadButton.visibility = View.GONE
            uploadButton.setOnClickListener(null)
        }
    }
}
