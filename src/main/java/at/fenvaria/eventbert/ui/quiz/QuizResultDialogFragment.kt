/*
 * Shows one quiz result in a full-width dialog. newInstance turns a QuizResult into Gson JSON and
 * stores it in the arguments bundle with an image URL. onCreateView parses that JSON back through
 * QUIZ_RESULT_TYPE and fills the date, points, question count and elapsed-time fields. The header
 * image is loaded with Glide, or a placeholder drawable is loaded when no URL is given. The shared
 * requestListener hides the progress bar that onCreateView shows before the load starts, and the
 * close button dismisses the dialog.
 */
package at.fenvaria.eventbert.ui.quiz

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.data.QuizResult
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import java.lang.reflect.Type
import java.net.MalformedURLException
import java.text.SimpleDateFormat
import java.util.Date

class QuizResultDialogFragment : DialogFragment() {

    /**
     * Formats endDate with DATE_FORMAT_STRING, using the device's default locale and time zone.
     */
    val sdf = SimpleDateFormat(DATE_FORMAT_STRING)

    /**
     * Assigned in onCreateView; before that it is null, so the listener's safe calls do nothing.
     */
    var quizImageLoading: ProgressBar? = null

    /**
     * Both callbacks return false, so Glide still shows the loaded image or its failure result on
     * the ImageView; the listener only hides the spinner.
     */
    val requestListener = object : RequestListener<Drawable> {
        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
            quizImageLoading?.visibility = View.GONE
            return false
        }

        override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
            quizImageLoading?.visibility = View.GONE
            return false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        // Run in onStart, when the dialog window exists, so the width fills the screen and the
        // height wraps the content.
        dialog?.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val fragmentView = inflater.inflate(R.layout.quiz_result_dialog_fragment, container, false)

        val image = fragmentView.findViewById<ImageView>(R.id.quizImage)
        quizImageLoading = fragmentView.findViewById(R.id.quizImageLoading)
        val date = fragmentView.findViewById<TextView>(R.id.quizResultDate)
        val points = fragmentView.findViewById<TextView>(R.id.quizResultPoints)
        val questions = fragmentView.findViewById<TextView>(R.id.quizResultQuestions)
        val time = fragmentView.findViewById<TextView>(R.id.quizResultTime)
        val closeBtn = fragmentView.findViewById<Button>(R.id.quizResultCloseButton)

        // Display Content:
        if (arguments != null) {
            val quizResultJson = arguments?.getString(QUIZ_RESULT)
            // Reverses the Gson serialization done in newInstance.
            val quizResult: QuizResult = Gson().fromJson(quizResultJson, QUIZ_RESULT_TYPE)
            val quizImageUrl = arguments?.getString(QUIZ_IMAGE_URL)

            try {
                quizImageLoading?.visibility = View.VISIBLE
                // CenterCrop runs first, so the rounding (radius 10, margin 0) applies to the
                // cropped image, and only the top corners are rounded.
                val imgRequestOptions = RequestOptions().transform(
                        MultiTransformation(
                                CenterCrop(),
                                RoundedCornersTransformation(10, 0, RoundedCornersTransformation.CornerType.TOP)))
                // A null or empty URL, such as an empty string passed to newInstance, loads the
                // bundled placeholder instead.
                if (quizImageUrl.isNullOrEmpty())
                    Glide.with(this)
                            .load(R.drawable.quizitem_placeholder)
                            .apply(imgRequestOptions)
                            .listener(requestListener)
                            .into(image)
                else
                    Glide.with(this)
                            .load(quizImageUrl)
                            .apply(imgRequestOptions)
                            .listener(requestListener)
                            .into(image)
            } catch (e : MalformedURLException) { }

            // A missing endDate marks the quiz as unfinished, so a fixed text replaces the
            // formatted date.
            if (quizResult.endDate == null) {
                date.text = getString(R.string.quizResultNotYetCompleted)
            }
            else {
                date.text = sdf.format(quizResult.endDate!!)
            }
            points.text = getString(R.string.quizResultPoints, quizResult.reachedPoints,quizResult.maxPoints)
            questions.text = getString(R.string.quizResultQuestions, quizResult.correctAnswers, quizResult.questionCount)

            // Elapsed milliseconds run from startDate to endDate, or to the current time if the
            // quiz is unfinished; startDate must be non-null in both cases.
            val timeValue = if (quizResult.endDate != null) quizResult.endDate!!.time - quizResult.startDate!!.time
            else Date().time - quizResult.startDate!!.time // for partial completed quiz
            // Example: 3,725,000 ms gives hours 1, min 125,000/60,000 = 2 and sec 5,000/1000 = 5,
            // shown as "1Std. 2Min. 5Sek."; the hours part is left out when it is 0.
            val hours = timeValue / (1000 * 60 * 60)
            val min = timeValue % (1000 * 60 * 60) / (1000 * 60)
            val sec = timeValue % (1000 * 60) / 1000
            time.text = (if (hours > 0) "${hours}Std. " else "") + "${min}Min. " + "${sec}Sek."
        }
        // Attached even when there are no arguments, so the dialog can always be closed.
        closeBtn.setOnClickListener {
            dismiss()
        }

        return fragmentView
    }

    companion object {
        /**
         * The TypeToken keeps the QuizResult type for Gson's fromJson.
         */
        val QUIZ_RESULT_TYPE: Type = object : TypeToken<QuizResult>() {}.type
        val QUIZ_RESULT = "quiz_result"
        val QUIZ_IMAGE_URL = "quiz_image_url"
        val DATE_FORMAT_STRING = "dd.MM.yyyy HH:mm"
        val FRAGMENT_TAG = "quiz_result_fragment"

        /**
         * Builds the fragment through its arguments bundle, so the data is read again from
         * arguments in onCreateView.
         */
        fun newInstance(quizResult: QuizResult, quizImage: String): QuizResultDialogFragment {
            val fragment = QuizResultDialogFragment()
            val args = Bundle()
            val quizResultJson = Gson().toJson(quizResult)
            args.putString(QUIZ_RESULT, quizResultJson)
            args.putString(QUIZ_IMAGE_URL, quizImage)
            fragment.arguments = args
            return fragment
        }
    }
}
