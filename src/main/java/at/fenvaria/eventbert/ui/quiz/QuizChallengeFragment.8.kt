package at.fenvaria.eventbert.ui.quiz

import android.content.DialogInterface
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.data.Challenge
import at.fenvaria.eventbert.util.edittext.CustomEditText
import at.fenvaria.eventbert.util.quiz.QuestionAnsweredListener
import at.fenvaria.eventbert.util.quiz.QuizAnswersRecyclerViewAdapter

import com.google.android.gms.location.FusedLocationProviderClient
import org.altbeacon.beacon.BeaconConsumer
import org.altbeacon.beacon.RangeNotifier

class QuizChallengeFragment : Fragment(), BeaconConsumer, RangeNotifier, TextView.OnEditorActionListener,
    QuizAnswersRecyclerViewAdapter.ItemClickListener, QuizInfoFragment.InfoFragmentDismissListener {
    val TAG: String

    /**
     * Question Answered Listener
     */
    var challengeAnsweredListener: QuestionAnsweredListener? = null

    lateinit var currentChallenge: Challenge

    /**
     * Fused Location Provider Client
     */
    var fusedLocationClient: FusedLocationProviderClient? = null

    /**
     * Dialogs
     */
    private var skipQuestionDialog: AlertDialog? = null

    /**
     * Views
     */
    lateinit var multipleChoiceRecyclerView: RecyclerView
    lateinit var multipleChoiceLayout: RelativeLayout
    lateinit var recyclerAdapter: QuizAnswersRecyclerViewAdapter
    lateinit var textAnswer: CustomEditText
    lateinit var textAnswerLayout: RelativeLayout
    lateinit var estimationAnswerLayout: RelativeLayout
    lateinit var quizAnswerButton: TextView

    /**
     *  Listeners
     */
    private val quizAnswerClickListener: View.OnClickListener
    private val quizSkipQuestionClickListener: View.OnClickListener
    var unlockedAnswerButton = true


    private fun skipQuestion(cancelLocationSearch: Boolean) {
        val dialogBuilder = AlertDialog.Builder(requireContext())
        dialogBuilder.setTitle(getString(R.string.quiz_skip_question_dialog_title))
        dialogBuilder.setMessage(getString(R.string.quiz_skip_question_dialog_text))
        // The positive button cancels the dialog, the negative one skips the question
        dialogBuilder.setPositiveButton(getString(R.string.default_cancel_button), QuizChallengeFragmentSkipQuestionClosure)
        dialogBuilder.setNegativeButton(getString(R.string.quiz_skip_question_dialog_skip), DialogInterface.OnClickListener { _, _ ->
            if (cancelLocationSearch) {
                this.stopRangingBeacons()
                if (this.fusedLocationClient != null) {
                    this.fusedLocationClient?.removeLocationUpdates(locationCallback)
                }
                cancelLocationReachedNotification()
            }
            saveAnswer(currentChallenge, 0, true)
            challengeAnsweredListener?.onQuestionAnswered(currentChallengeIndex)
        })
        skipQuestionDialog = dialogBuilder.create()
        skipQuestionDialog?.show()
    }

    /**
     * Question answered handling
     */
     private fun checkIfMotivationalQuestion(answeredQuestion: Challenge) : Boolean {
        return (answeredQuestion.type == "multiple_choice" && answeredQuestion.points == 0)
    }

    private fun setCorrectAnswerDialog(answeredQuestion: Challenge, earnedPoints: Int, dialogView: View, currentPoints: Int) {
        val answerPoints: TextView = dialogView.findViewById(R.id.answerPoints)
        val answerMessage: TextView = dialogView.findViewById(R.id.answerMessage)
        val answerIcon: ImageView = dialogView.findViewById(R.id.answerIcon)
        val overallPoints: TextView = dialogView.findViewById(R.id.overallPoints)

        val icon: Drawable? = ResourcesCompat.getDrawable(this.resources, R.drawable.check_circle, null)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            icon?.colorFilter = BlendModeColorFilter(this.resources.getColor(R.color.answerDialogCorrectIconColor, getApplicationContext().theme), BlendMode.SRC_ATOP)
        } else {
            icon?.setColorFilter(this.resources.getColor(R.color.answerDialogCorrectIconColor, getApplicationContext().theme), PorterDuff.Mode.SRC_ATOP)
        }


        answerPoints.visibility = View.VISIBLE
        if (checkIfMotivationalQuestion(answeredQuestion)) {
            answerPoints.visibility = View.GONE
        } else {
            Log.d(TAG, "challengeType: ${answeredQuestion.type}")
            if (answeredQuestion.type == "estimation") {
                answerPoints.text = java.lang.String.format(getString(R.string.answerPointsMax), earnedPoints, answeredQuestion.points)
            } else {
                answerPoints.text = java.lang.String.format(getString(R.string.answerPoints), earnedPoints)
            }
        }
        answerMessage.text = answeredQuestion.successMessage
        overallPoints.text = java.lang.String.format(getString(R.string.overallPoints, currentPoints))
        answerIcon.setImageDrawable(icon)
    }

    private fun setIncorrectAnswerDialog(answeredQuestion: Challenge, dialogView: View, currentPoints: Int) {
        val answerPoints: TextView = dialogView.findViewById<TextView>(R.id.answerPoints)
        val answerMessage: TextView = dialogView.findViewById<TextView>(R.id.answerMessage)
        val answerIcon: ImageView = dialogView.findViewById<ImageView>(R.id.answerIcon)
        val overallPoints: TextView = dialogView.findViewById<TextView>(R.id.overallPoints)

        val icon: Drawable? = ResourcesCompat.getDrawable(this.resources, R.drawable.times_circle, null)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            icon?.colorFilter = BlendModeColorFilter(this.resources.getColor(R.color.answerDialogIncorrectIconColor, getApplicationContext().theme), BlendMode.SRC_ATOP)
        } else {
            icon?.setColorFilter(this.resources.getColor(R.color.answerDialogIncorrectIconColor, getApplicationContext().theme), PorterDuff.Mode.SRC_ATOP)
        }
        answerPoints.text = java.lang.String.format(getString(R.string.answerPoints), 0)
        answerMessage.text = answeredQuestion.failMessage
        overallPoints.text = java.lang.String.format(getString(R.string.overallPoints, currentPoints))
        answerIcon.setImageDrawable(icon)
    }

    private fun unlockAnswerButton() {
        quizAnswerButton.text = getString(R.string.quiz_challenge_answer_button)
        quizAnswerButton.setTextColor(Color.WHITE)
        quizAnswerButton.background = this.resources.getDrawable(R.drawable.layout_bg_rounded_corners_blue, null)
        quizAnswerButton.setOnClickListener(quizAnswerClickListener)
        unlockedAnswerButton = true
    }

    private fun lockAnswerButton() {
        quizAnswerButton.text = getString(R.string.quiz_challenge_skip_question)
        quizAnswerButton.setTextColor((Color.parseColor("#c1252524")))
        quizAnswerButton.background = this.resources.getDrawable(R.drawable.quiz_button_background_gray_rounded_corners, null)
        quizAnswerButton.setOnClickListener(quizSkipQuestionClickListener)
        unlockedAnswerButton = false
    }

    internal fun showMultipleChoice() {
        textAnswerLayout.visibility = View.GONE
        estimationAnswerLayout.visibility = View.GONE
        if (!currentChallenge.choices.isNullOrEmpty()) {
            val choiceList = currentChallenge.choices
            recyclerAdapter = QuizAnswersRecyclerViewAdapter(choiceList, requireContext())
            val layoutManager = LinearLayoutManager(requireContext())
            multipleChoiceRecyclerView.setLayoutManager(layoutManager)
            recyclerAdapter.setItemClickListener(this)
            recyclerAdapter.setHasStableIds(true)
            multipleChoiceRecyclerView.setAdapter(recyclerAdapter)
        }
        multipleChoiceLayout.visibility = View.VISIBLE
    }

    internal fun showTextAnswer() {
        multipleChoiceLayout.visibility = View.GONE
        estimationAnswerLayout.visibility = View.GONE
        textAnswerLayout.visibility = View.VISIBLE
        textAnswer.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                Log.d(TAG, "textAnswerFocus: $hasFocus")
                if (!hasFocus) {
                    (requireActivity() as MainActivity).showBottomNavigationView()
                    hideKeyboard(textAnswer)
                } else {
                    (requireActivity() as MainActivity).hideBottomNavigationView()
                    keyboardWasOpen = true
                }
            }
        }
        textAnswer.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}


            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                if (s != null && s.length > 0) {
                    if (!unlockedAnswerButton) {
                        unlockAnswerButton()
                    }
                } else {
                    if (unlockedAnswerButton) {
                        lockAnswerButton()
                    }
                }
            }
        })
    }

    private fun showTextAnswerInputDialog() {
        val builder = AlertDialog.Builder(this.requireContext())
        val input = EditText(this.requireContext())
        input.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD
        builder.setView(input)
        builder.setPositiveButton("Ok", DialogInterface.OnClickListener { di, which ->
            textAnswer.setText(input.text)
            hideKeyboard(input)
            di.dismiss()
        })
        builder.setNegativeButton("Cancel", DialogInterface.OnClickListener { di, which ->
            textAnswer.setText(input.text)
            hideKeyboard(input)
            di.dismiss()
        })
        builder.show()
    }


}
