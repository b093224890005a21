package at.fenvaria.eventbert.ui.quiz

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Space
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.data.Challenge
import at.fenvaria.eventbert.data.QuizResult
import at.fenvaria.eventbert.util.MultiTapDetector
import at.fenvaria.eventbert.util.MyDotsIndicator
import at.fenvaria.eventbert.util.edittext.CustomEditText
import at.fenvaria.eventbert.util.quiz.QuestionAnsweredListener
import at.fenvaria.eventbert.util.quiz.QuizAnswersRecyclerViewAdapter
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import org.altbeacon.beacon.BeaconConsumer
import org.altbeacon.beacon.RangeNotifier

class QuizChallengeFragment : Fragment(), BeaconConsumer, RangeNotifier,
    TextView.OnEditorActionListener, QuizAnswersRecyclerViewAdapter.ItemClickListener,
    QuizInfoFragment.InfoFragmentDismissListener {
    val TAG = QuizChallengeFragment::class.java.simpleName

    var challengeAnsweredListener: QuestionAnsweredListener? = null

    private val quizSkipQuestionClickListener = View.OnClickListener {
        saveAnswer(currentChallenge, 0, true)
        cancelLocationReachedNotification()
        imageFragment?.stopAudio()
        challengeAnsweredListener?.onQuestionAnswered(currentChallengeIndex)
    }

    var currentChallengeIndex: Int = -1
    lateinit var currentChallenge: Challenge
    lateinit var quizResult: QuizResult

    private var locationCallback: LocationCallback? = null
    private var locationRequest: LocationRequest? = null
    private var fusedLocationClient: FusedLocationProviderClient? = null
    private var googleMap: GoogleMap? = null

    lateinit var quizImageMapSwitchButton: ImageView
    lateinit var quizImageMapSwitchButtonSpacer: Space
    lateinit var textAnswer: CustomEditText
    lateinit var estimationAnswer: EditText
    lateinit var quizAnswerButton: TextView
    private var dotsIndicator: MyDotsIndicator? = null
    lateinit var recyclerAdapter: QuizAnswersRecyclerViewAdapter
    lateinit var questionTextHeaderLayout: ConstraintLayout
    lateinit var questionLocationBasedHeader: ConstraintLayout

    private var supportMapFragment: SupportMapFragment? = null
    private var imageFragment: QuizImageLoadingFragment? = null
    private var imageFragmentVisible: Boolean = false
    private var multiTapDetector: MultiTapDetector? = null
    var questionAnsweredDialog: AlertDialog? = null

    companion object {
        private val LOCATION_UPDATE_INTERVAL: Long = 3000
        private val FASTEST_LOCATION_UPDATE_INTERVAL: Long = 3000
    }


    private fun showQuestion() {
        Log.d(TAG, "showQuestion")

        when {
            currentChallenge.active_region != null -> {
                showOpenLockIcon()
            }
            currentChallenge.answer_region != null -> {
                showOpenLockIcon()
            }
            else -> {
                quizImageMapSwitchButton.visibility = View.GONE
                quizImageMapSwitchButtonSpacer.visibility = View.GONE
                hideViewPagerDots()
                when {
                    currentChallenge.active_beacon_region != null -> {
                        showOpenLockIcon()
                    }
                    currentChallenge.answer_beacon_region != null -> {
                        showOpenLockIcon()
                    }
                    else -> {
                        hideLockIcon()
                    }
                }
            }
        }
        quizAnswerButton.text = getString(R.string.quiz_challenge_skip_question)
        quizAnswerButton.setOnClickListener(quizSkipQuestionClickListener)
        questionLocationBasedHeader.visibility = View.GONE
        questionTextHeaderLayout.visibility = View.VISIBLE
        showImageFragment()
        navigateToQuizLayout(true)
        multiTapDetector = null
        activity?.runOnUiThread(QuizChallengeFragmentShowQuestionClosure(this))
    }

    private fun showImageFragment() {
        imageFragment = QuizImageLoadingFragment.newInstance(
            currentChallenge.image,
            R.drawable.quizitem_placeholder,
            true,
            false,
            0
        )
        val ft =
            childFragmentManager.beginTransaction()
        ft.replace(R.id.imageFragmentContainer, imageFragment!!).commit()

        childFragmentManager.executePendingTransactions()
        imageFragmentVisible = true
    }

    private fun hideMapView() {
        Log.d(TAG, "hideMapView")
        dotsIndicator!!.setDotSelection(0)
        dotsIndicator!!.visibility = View.GONE
        val ft = childFragmentManager.beginTransaction()
        ft.hide(supportMapFragment!!).commit()

        childFragmentManager.executePendingTransactions()

        removeViewPagerListener()
    }

    private fun showMapView() {
        Log.d(TAG, "showMapView")
        dotsIndicator!!.visibility = View.VISIBLE
        val ft = childFragmentManager.beginTransaction()
        ft.show(supportMapFragment!!).commit()

        childFragmentManager.executePendingTransactions()

        initViewPagerLayout()
        navigateToQuizLayout(false)
        if (googleMap != null) {
            addDestinationCircle(googleMap!!, currentChallenge)
        }
    }

    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        Log.d(TAG, "startLocationUpdates")
        stopLocationUpdates() // we make sure to stop any previously running location client
        locationRequest = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            .setInterval(LOCATION_UPDATE_INTERVAL)
            .setFastestInterval(FASTEST_LOCATION_UPDATE_INTERVAL)
        fusedLocationClient?.requestLocationUpdates(
            locationRequest,
            locationCallback,
            Looper.myLooper()
        )
    }

    fun stopLocationUpdates() {
        Log.d(TAG, "stopLocationUpdates")
        fusedLocationClient?.removeLocationUpdates(locationCallback)
    }

    private fun checkIfAnswerIsCorrect(): Int {
        when (currentChallenge.type) {
            "multiple_choice" -> {
                for (i in 0 until currentChallenge.choices.size) {
                    if (currentChallenge.choices[i].accepted) { // if the choice should be checked
                        if (!recyclerAdapter.isSelected(i)) { // but it isnt checked --> wrong
                            return 0
                        }
                    } else if (recyclerAdapter.isSelected(i)) { // the choice should not be checked but it is --> wrong
                        return 0
                    }
                }
                return currentChallenge.points // we only reach this part when everything is ok
            }
            "text" -> {
                val textAnswer = textAnswer.text.toString()
                for (i in currentChallenge.answers.indices) {
                    if (textAnswer.equals(currentChallenge.answers[i].answer, true)) {
                        return currentChallenge.points // case does not matter
                    }
                }
            }
            "estimation" -> {
                val estimationAnswer: Double
                try {
                    estimationAnswer = this.estimationAnswer.text.toString().toDouble()
                } catch (e: NumberFormatException) {
                    Log.d(
                        javaClass.simpleName,
                        "Error while trying to format estimation answer"
                    )
                    return 0
                }
                Log.d(TAG, "input: $estimationAnswer")
                for (i in currentChallenge.estimation_answers.indices) {
                    if (estimationAnswer <= currentChallenge.estimation_answers[i].maxValue &&
                        estimationAnswer >= currentChallenge.estimation_answers[i].minValue
                    ) {
                        Log.d(TAG, "estimation in range")
                        return currentChallenge.estimation_answers[i].points
                    }
                }
            }
        }
        // no points when nothing matched or the challenge is neither one of the above
        return 0
    }

    private fun showQuestionResult() {
        hideMapView()
        val alertDialog = AlertDialog.Builder(requireContext())

        val dialogInflater = LayoutInflater.from(requireContext())
        val dialogView =
            dialogInflater.inflate(R.layout.quiz_answer_evaluation_dialog, null)
        alertDialog.setView(dialogView)
        var overallPoints = quizResult.reachedPoints
        val points = checkIfAnswerIsCorrect()
        val answeredCorrectly = points > 0
        overallPoints += points
        if (answeredCorrectly || checkIfMotivationalQuestion(currentChallenge)) {
            try {
                (requireActivity() as MainActivity).logFirebaseEvent(
                    getString(R.string.fa_quiz_challenge_succeeded),
                    currentChallenge.id,
                    currentChallenge.title
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
            setCorrectAnswerDialog(currentChallenge, points, dialogView, overallPoints)
        } else {
            try {
                (requireActivity() as MainActivity).logFirebaseEvent(
                    getString(R.string.fa_quiz_challenge_failed),
                    currentChallenge.id,
                    currentChallenge.title
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
            setIncorrectAnswerDialog(currentChallenge, dialogView, overallPoints)
        }
        val okButton = dialogView.findViewById<Button>(R.id.answerDialogOkButton)!!
        questionAnsweredDialog = alertDialog.create()
        okButton.setOnClickListener {
            questionAnsweredDialog?.dismiss()
        }
        questionAnsweredDialog?.setOnDismissListener {
            Log.d(TAG, "onDialogDismiss")
            if (isAdded) { // only while the fragment is still attached
                cancelLocationReachedNotification()
                challengeAnsweredListener?.onQuestionAnswered(currentChallengeIndex)
            }
        }
        questionAnsweredDialog?.window?.setBackgroundDrawable(
            ColorDrawable(Color.TRANSPARENT)
        )

        saveAnswer(currentChallenge, points, false)
        questionAnsweredDialog?.show()

        // Hide keyboard, if shown
        when (currentChallenge.type) {
            "text" -> {
                hideKeyboard(textAnswer)
            }
            "estimation" -> {
                hideKeyboard(estimationAnswer)
            }
        }
    }

}
