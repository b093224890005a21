/*
 * Fills one quiz list row with the title, a cropped image with rounded left corners, and a status
 * area. The status area shows when the quiz was started or finished, together with either a
 * completion percentage or the points reached. setQuizCell does all of this in order: it loads a
 * placeholder, loads the quiz image when a network is up, then decides which status views are
 * visible from the optional QuizResult. Later visibility assignments override earlier ones, so the
 * order of these blocks decides what the row finally shows.
 */
package at.fenvaria.eventbert.util.quiz

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_ETHERNET
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.data.Quiz
import at.fenvaria.eventbert.data.QuizResult

import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions

import java.text.SimpleDateFormat

import jp.wasabeef.glide.transformations.RoundedCornersTransformation

class QuizListViewHolder(val container: View, val context: Context) {

    companion object {
        const val DATE_FORMAT = "dd.MM.yyyy"
    }

    @SuppressLint("SimpleDateFormat")
    val sdf = SimpleDateFormat(DATE_FORMAT)

    val textViewTitle: TextView = container.findViewById(R.id.quiz_list_cell_title)
    val quizImage: ImageView = container.findViewById(R.id.quiz_cell_image)
    val textViewLastDate: TextView = container.findViewById(R.id.quiz_cell_last_try_date)
    val textViewLastTry: TextView = container.findViewById(R.id.quiz_cell_last_try)
    val percentageProgress: TextView = container.findViewById(R.id.progress_percentage)
    val percentageIndicator: TextView = container.findViewById(R.id.percentage_indicator)

    fun setQuizCell(quiz: Quiz, quizResult: QuizResult?) {
        textViewTitle.text = quiz.title

        // All three Glide loads share these options, so the placeholder and the quiz image get the
        // same center crop and the same 10 px radius on the left corners only.
        val options: RequestOptions = RequestOptions()
            .transform(
                MultiTransformation(
                    CenterCrop(),
                    RoundedCornersTransformation(
                        10, 0, RoundedCornersTransformation.CornerType.LEFT
                    )
                )
            )
        var placeHolder = R.drawable.quizitem_placeholder
        Glide.with(context)
            .load(placeHolder)
            .apply(options)
            .into(quizImage)

        // Without a wifi, cellular or ethernet transport, the placeholder loaded above stays in
        // place.
        if(isInternetAvailable(context))
        Glide.with(context)
            .load(quiz.image)
            .apply(options)
            .into(quizImage)

        // With no image, the placeholder is loaded again into the same ImageView so it replaces
        // any load started above. Hiding percentageProgress here lasts only until the result block
        // below may set it visible again.
        if(quiz.image.isNullOrEmpty()) {
            percentageProgress.visibility = View.INVISIBLE
            Glide.with(context)
                .load(placeHolder)
                .apply(options)
                .into(quizImage)
        }

        if (quizResult != null) {
            textViewLastDate.visibility = View.VISIBLE
            textViewLastTry.visibility = View.VISIBLE
            percentageProgress.visibility = View.VISIBLE
            percentageIndicator.visibility = View.VISIBLE

            // The text is set before the branches below, so it is filled in even when the
            // unstarted case then hides it.
            percentageProgress.text = getProgressPercentage(quizResult)

            // An unfinished attempt shows its start date with a percent sign. If it has no start
            // date either, the whole status area is hidden.
            if (quizResult.endDate == null) {
                textViewLastTry.text = context.getString(R.string.quiz_list_started_at)

                if (quizResult.startDate != null) {
                    textViewLastDate.text = sdf.format(quizResult.startDate!!)
                    percentageIndicator.text = "%"
                } else {
                    textViewLastDate.visibility = View.INVISIBLE
                    textViewLastTry.visibility = View.INVISIBLE
                    percentageProgress.visibility = View.INVISIBLE
                    percentageIndicator.visibility = View.INVISIBLE
                }
            } else {
                // A finished attempt shows its end date and, through getProgressPercentage, the
                // points. percentageIndicator keeps the VISIBLE state set above.
                textViewLastDate.visibility = View.VISIBLE
                textViewLastTry.visibility = View.VISIBLE
                percentageProgress.visibility = View.VISIBLE
                percentageIndicator.text = context.getString(R.string.quiz_list_points)
                textViewLastTry.text = context.getString(R.string.quiz_list_finished_at)
                textViewLastDate.text = sdf.format(quizResult.endDate!!)
            }
        } else {
            // Nothing to show if nothing has been done
            textViewLastDate.visibility = View.INVISIBLE
            textViewLastTry.visibility = View.INVISIBLE
            percentageProgress.visibility = View.INVISIBLE
            percentageIndicator.visibility = View.INVISIBLE
        }
    }

    /**
     * Returns false when there is no active network or no capabilities for it, and true only for a
     * wifi, cellular or ethernet transport.
     */
    private fun isInternetAvailable(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network =
            connectivityManager.activeNetwork ?: return false
        val actNw = connectivityManager.getNetworkCapabilities(network)
            ?: return false
        return when {
            actNw.hasTransport(TRANSPORT_WIFI) -> true
            actNw.hasTransport(TRANSPORT_CELLULAR) -> true
            actNw.hasTransport(TRANSPORT_ETHERNET) -> true

            else -> false
        }
    }

    /**
     * A finished result yields reachedPoints. Otherwise it yields the answered count as a
     * truncated whole percent of questionCount: for 3 answers of 8 questions, 8 / 100.0 = 0.08 and
     * 3 / 0.08 = 37.5, which gives "37".
     */
    private fun getProgressPercentage(quizResult: QuizResult?): String {
        // Can this be a better way to decide if the percentage or the points should be shown?
        if(quizResult?.endDate != null) {
            // Show the points
            return quizResult.reachedPoints.toString()
        } else {
            // Show the percentage
            val percentage: Int =
                (quizResult!!.answers.size / (quizResult!!.questionCount / 100.0)).toInt()
            return percentage.toString()
        }
    }

}
