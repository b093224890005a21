package at.fenvaria.eventbert.ui.quiz

import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Space
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.data.Challenge
import at.fenvaria.eventbert.data.Quiz
import at.fenvaria.eventbert.data.QuizResult
import at.fenvaria.eventbert.util.LocationServiceManager
import at.fenvaria.eventbert.util.MyDotsIndicator
import at.fenvaria.eventbert.util.edittext.CustomEditText
import at.fenvaria.eventbert.util.edittext.DispatchKeyEventListener
import at.fenvaria.eventbert.util.quiz.QuizAnswersRecyclerViewAdapter
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import org.altbeacon.beacon.BeaconConsumer
import org.altbeacon.beacon.RangeNotifier

class QuizChallengeFragment : Fragment(), BeaconConsumer, RangeNotifier,
    TextView.OnEditorActionListener, QuizAnswersRecyclerViewAdapter.ItemClickListener,
    QuizInfoFragment.InfoFragmentDismissListener {

    private val TAG = javaClass.simpleName

    lateinit var currentQuiz: Quiz
    lateinit var currentChallenge: Challenge
    lateinit var quizResult: QuizResult

    private var supportMapFragment: SupportMapFragment? = null
    private var imageFragment: QuizImageLoadingFragment? = null
    private var dotsIndicator: MyDotsIndicator? = null

    private var quizChallengeLayout: ConstraintLayout? = null
    lateinit var questionTextHeaderLayout: ConstraintLayout
    lateinit var quizQuestionLayout: ConstraintLayout
    lateinit var titleText: TextView
    lateinit var text: TextView
    lateinit var questionText: TextView
    lateinit var quizAnswerButton: TextView
    lateinit var quizImageMapSwitchButton: ImageView
    lateinit var quizImageMapSwitchButtonSpacer: Space
    private var quizProgressTextView: TextView? = null
    private var quizProgressPointsTextView: TextView? = null
    lateinit var quizLockIcon: ImageView
    lateinit var quizLockIconLayout: RelativeLayout
    lateinit var multipleChoiceRecyclerView: RecyclerView
    lateinit var textAnswer: CustomEditText
    lateinit var estimationAnswer: EditText

    lateinit var scrollView: NestedScrollView
    lateinit var scrollViewChildLayout: ConstraintLayout
    lateinit var floatingScrollButton: FloatingActionButton

    private var scrollInterceptorView: RelativeLayout? = null
    lateinit var estimationAnswerLayout: RelativeLayout
    lateinit var multipleChoiceLayout: RelativeLayout
    lateinit var textAnswerLayout: RelativeLayout

    lateinit var questionLocationBasedHeader: ConstraintLayout
    lateinit var questionLocationBasedInfoTitle: TextView
    lateinit var locationBasedHeaderInfoCircle: ImageView

    private var viewPagerLayout: ConstraintLayout? = null

    private val switchImageMapClickListener: View.OnClickListener
    private val floatingScrollButtonClickListener: View.OnClickListener
    private val nestedOnScrollChangeListener: NestedScrollView.OnScrollChangeListener
    private val editTextDispatchKeyEventListener: DispatchKeyEventListener


    fun startLocationBackgroundService() {
        if(this::currentChallenge.isInitialized) {
            if (shouldScheduleProximityAlertForCurrentChallenge(currentChallenge)) {
                // location based alert
                LocationServiceManager.saveLocationUpdatesIntent(LocationServiceManager.getIntent(currentChallenge.id, currentQuiz.title, currentChallenge.getReadyMessage, currentChallenge.active_region!!.latitude, currentChallenge.active_region!!.longitude, currentChallenge.active_region!!.range, requireContext()), requireContext())
                LocationServiceManager.startLocationUpdatesForegroundService(requireContext())
            }
        }
    }

    fun initViews(view: View) {
        scrollView = view.findViewById(R.id.quiz_challenge_scroll_layout)
        scrollView.setOnScrollChangeListener(nestedOnScrollChangeListener)
        scrollViewChildLayout = view.findViewById(R.id.quiz_challenge_scroll_child_layout)
        floatingScrollButton = view.findViewById(R.id.floating_scroll_button)
        floatingScrollButton.setOnClickListener(floatingScrollButtonClickListener)
        quizQuestionLayout = view.findViewById(R.id.quiz_question_layout)
        quizChallengeLayout = view.findViewById(R.id.quiz_challenge_layout)
        dotsIndicator = view.findViewById(R.id.dots_indicator)

        supportMapFragment = SupportMapFragment.newInstance()
        childFragmentManager.beginTransaction().replace(R.id.mapFragmentContainer, supportMapFragment!!).commit()

        val showOpenImageButton: Boolean = currentChallenge.active_region != null || currentChallenge.active_beacon_region != null
        imageFragment = QuizImageLoadingFragment.newInstance(currentChallenge.image, R.drawable.quizitem_placeholder, true, showOpenImageButton, 0)
        childFragmentManager.beginTransaction().replace(R.id.imageFragmentContainer, imageFragment!!).commit()
        navigateToQuizLayout(true)

        viewPagerLayout = view.findViewById(R.id.quizViewPagerLayout)

        scrollInterceptorView = view.findViewById(R.id.transparentScrollInterceptor)

        questionTextHeaderLayout = view.findViewById(R.id.question_text_header_layout)
        titleText = view.findViewById(R.id.quizTitle)
        text = view.findViewById(R.id.quizText)
        questionText = view.findViewById(R.id.quizQuestion)
        questionLocationBasedHeader = view.findViewById(R.id.question_location_based_header)
        questionLocationBasedInfoTitle = view.findViewById(R.id.question_location_header_info_text)
        locationBasedHeaderInfoCircle = view.findViewById(R.id.question_location_header_info_circle)

        quizAnswerButton = view.findViewById(R.id.quiz_challenge_button)
        quizImageMapSwitchButton = view.findViewById(R.id.quiz_image_map_switch_button)
        quizImageMapSwitchButtonSpacer = view.findViewById(R.id.quiz_challenge_footer_button_space)
        quizImageMapSwitchButton.setOnClickListener(switchImageMapClickListener)
        multipleChoiceLayout = view.findViewById(R.id.multipleChoiceLayout)
        multipleChoiceRecyclerView = view.findViewById(R.id.multipleChoiceRevcyclerView)
        multipleChoiceRecyclerView.addItemDecoration(QuizAnswersRecyclerViewAdapter.QuizMultipleChoiceAnswerItemDecoration(8))
        textAnswerLayout = view.findViewById(R.id.textAnswerLayout)
        textAnswer = view.findViewById(R.id.textAnswer)
        estimationAnswerLayout = view.findViewById(R.id.estimationAnswerLayout)
        estimationAnswer = view.findViewById(R.id.estimationAnswer)
        quizProgressTextView = view.findViewById(R.id.quiz_question_count_text)
        quizProgressPointsTextView = view.findViewById(R.id.quiz_points_patch_points)
        quizLockIconLayout = view.findViewById(R.id.quiz_lock_icon_layout)
        quizLockIcon = view.findViewById(R.id.quiz_lock_icon)

        textAnswer.setKeyEventObserver(editTextDispatchKeyEventListener)
        textAnswer.setOnEditorActionListener(this)
        estimationAnswer.setOnEditorActionListener(this)
    }

    private fun initProgressView(challengeIndex: Int) {
        val progress = String.format(requireContext().getString(R.string.quizProgressQuestions, challengeIndex + 1, currentQuiz.challenges!!.size))
        var points = 0
        for (answer in quizResult.answers) {
            points += answer.points
        }
        quizProgressTextView!!.text = progress
        quizProgressPointsTextView!!.text = points.toString()
    }

    private fun initMap() {
        Log.d(TAG, "initMap")
        supportMapFragment?.getMapAsync(QuizChallengeFragmentInitMapClosure(this))
    }

    private fun loadOrCreateQuizResult(): QuizResult {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        var totalPoints = 0
        for (challenge in currentQuiz.challenges!!) {
            totalPoints += challenge.points
        }
        val quizResultString = sharedPreferences.getString(String.format(QuizFragment.QUIZ_RESULT_KEY, currentQuiz.id), null)
            ?: return QuizResult(currentQuiz.id, currentQuiz.challenges!!.size).apply { maxPoints = totalPoints }
        val gson = Gson()
        return try {
            val storedResult: QuizResult = gson.fromJson(quizResultString, QuizFragment.QUIZ_RESULT_TYPE)
            storedResult.maxPoints = totalPoints
            storedResult
        } catch (e: java.lang.Exception) {
            QuizResult(currentQuiz.id, currentQuiz.challenges!!.size)
        }
    }

}
