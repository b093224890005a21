/*
 * Feeds QuizResult items to a ListView through ArrayAdapter, one row per result in resultList
 * order. Each row gets a QuizResultListViewHolder built with the same
 * ManualHighscoreUploadClickListener, and setResultValues then fills that holder from the result
 * and the adapter's context.
 */
package at.fenvaria.eventbert.util.quiz

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.data.QuizResult

class QuizResultListViewAdapter(
    context: Context, resource: Int,
    val resultList: ArrayList<QuizResult>,
    val highscoreUploadClickListener: ManualHighscoreUploadClickListener
    ) : ArrayAdapter<QuizResult>(context, resource, resultList) {

    @SuppressLint("SetTextI18n")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val result = resultList[position]
        val quizResultListViewHolder: QuizResultListViewHolder
        // A recycled convertView is reused as the row, but a new holder is created for it on every
        // call, the same as for a freshly inflated result_list_cell.
        return if (convertView == null) {
            val view: View =
                LayoutInflater.from(context).inflate(R.layout.result_list_cell, parent, false)
            quizResultListViewHolder = QuizResultListViewHolder(view, this.highscoreUploadClickListener)
            quizResultListViewHolder.setResultValues(result, context)
            quizResultListViewHolder.container
        } else {
            quizResultListViewHolder = QuizResultListViewHolder(convertView, this.highscoreUploadClickListener)
            quizResultListViewHolder.setResultValues(result, context)
            quizResultListViewHolder.container
        }
    }
}
