/*
 * Feeds Quiz items to a ListView through ArrayAdapter and pairs each quiz with a QuizResult from
 * resultList whose quiz_id equals the quiz id. When no row is recycled, a row view is inflated
 * from quiz_list_cell. QuizListViewHolder then fills the row from the quiz and the matched result,
 * which may be null.
 */
package at.fenvaria.eventbert.util.quiz

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.data.Quiz
import at.fenvaria.eventbert.data.QuizResult

class QuizListViewAdapter(
    context: Context, resource: Int, val quizList: ArrayList<Quiz>,
    val resultList: ArrayList<QuizResult>) :
    ArrayAdapter<Quiz>(context, resource, quizList) {

    @SuppressLint("SetTextI18n", "QueryPermissionsNeeded")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var result: QuizResult? = null

        val quiz = quizList[position]

        // Scans the whole list and keeps the last match: if two results share quiz_id 7, the later
        // one in resultList is shown. With no match the result stays null.
        resultList.forEach {
            if(it.quiz_id == quizList[position].id) {
                result = it
            }
        }

        val quizListViewHolder :QuizListViewHolder
        // Both branches build a fresh QuizListViewHolder; they differ only in whether the row view
        // is inflated or taken from convertView.
        return if (convertView == null) {
            val view: View = LayoutInflater.from(context).inflate(R.layout.quiz_list_cell, parent, false)
            quizListViewHolder = QuizListViewHolder(view, context)
            quizListViewHolder.setQuizCell(quiz, result)
            quizListViewHolder.container
        } else {
            quizListViewHolder = QuizListViewHolder(convertView, context)
                quizListViewHolder.setQuizCell(quiz, result)
                quizListViewHolder.container
        }
    }
}
