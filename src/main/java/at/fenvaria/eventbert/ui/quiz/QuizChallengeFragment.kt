package at.fenvaria.eventbert.ui.quiz

import android.app.PendingIntent
import android.location.Location
import android.os.Vibrator
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Space
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.data.Challenge
import at.fenvaria.eventbert.data.Quiz
import at.fenvaria.eventbert.data.QuizResult
import at.fenvaria.eventbert.util.MultiTapDetector
import at.fenvaria.eventbert.util.MyDotsIndicator
import at.fenvaria.eventbert.util.edittext.CustomEditText
import at.fenvaria.eventbert.util.edittext.DispatchKeyEventListener
import at.fenvaria.eventbert.util.quiz.QuestionAnsweredListener
import at.fenvaria.eventbert.util.quiz.QuizAnswersRecyclerViewAdapter
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.Marker
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import org.altbeacon.beacon.BeaconConsumer
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.RangeNotifier

class QuizChallengeFragment : Fragment(), BeaconConsumer, RangeNotifier,
    TextView.OnEditorActionListener, QuizAnswersRecyclerViewAdapter.ItemClickListener,
    QuizInfoFragment.InfoFragmentDismissListener {

    val TAG: String = this::class.java.simpleName

    // listener
    private var challengeAnsweredListener: QuestionAnsweredListener? = null

    // layout (quiz)
    lateinit var quizLockIconLayout: RelativeLayout
    lateinit var quizQuestionLayout: ConstraintLayout
    lateinit var scrollView: NestedScrollView
    lateinit var scrollViewChildLayout: ConstraintLayout
    var viewPagerLayout: ConstraintLayout? = null
    private var quizChallengeLayout: ConstraintLayout? = null
    lateinit var quizImageMapSwitchButton: ImageView
    lateinit var quizImageMapSwitchButtonSpacer: Space
    // quiz section
    lateinit var multipleChoiceRecyclerView: RecyclerView
    lateinit var textAnswerLayout: RelativeLayout
    lateinit var multipleChoiceLayout: RelativeLayout
    lateinit var estimationAnswerLayout: RelativeLayout
    lateinit var floatingScrollButton: FloatingActionButton
    lateinit var quizLockIcon: ImageView
    lateinit var textAnswer: CustomEditText
    private val editTextDispatchKeyEventListener = object : DispatchKeyEventListener() {
        override fun onDispatchKeyEvent(keyEvent: KeyEvent?) {
            if (keyEvent?.keyCode == KeyEvent.KEYCODE_BACK) {
                quizQuestionLayout.requestFocus()
            }
        }
    }

    // beacon screen
    lateinit var beaconInfoScreen: ConstraintLayout
    lateinit var locationInfoScreen: ConstraintLayout
    lateinit var beaconInfoScreenButton: TextView
    lateinit var locationInfoScreenButton: TextView

    // quiz fragment
    lateinit var titleText: TextView
    lateinit var text: TextView
    lateinit var estimationAnswer: EditText
    private var quizProgressTextView: TextView? = null
    private var quizProgressPointsTextView: TextView? = null
    lateinit var quizAnswerButton: TextView
    var imageFragment: QuizImageLoadingFragment? = null

    // question
    lateinit var questionTextHeaderLayout: ConstraintLayout
    lateinit var questionLocationBasedHeader: ConstraintLayout
    lateinit var questionLocationBasedInfoTitle: TextView
    lateinit var locationBasedHeaderInfoCircle: ImageView
    lateinit var questionText: TextView

    // recyclerview (multiple choice)
    lateinit var recyclerAdapter: QuizAnswersRecyclerViewAdapter

    lateinit var currentQuiz: Quiz
    private var currentChallengeIndex = 0
    lateinit var currentChallenge: Challenge
    lateinit var quizResult: QuizResult
    var quizLocationFound = false
    var imageFragmentVisible = true
    private var didFindBeacon = false

    private var keyboardWasOpen = false

    // google maps
    var googleMap: GoogleMap? = null
    var supportMapFragment: SupportMapFragment? = null
    var circle: Circle? = null
    var scrollInterceptorView: RelativeLayout? = null
    var dotsIndicator: MyDotsIndicator? = null
    private var mapDialogMarker: Marker? = null
    private var mapMarker: Marker? = null

    // dialogs / alert dialogs
    private var infoDialogFragment: QuizInfoFragment? = null
    private var questionAnsweredDialog: AlertDialog? = null
    private var skipQuestionDialog: AlertDialog? = null
    private var unlockedAnswerButton: Boolean = false

    // Beacon stuff
    var pendingProximityAlert: PendingIntent? = null
    lateinit var beaconManager: BeaconManager
    private var beaconManagerConnected: Boolean = false

    // Location stuff
    private var locationCallback: LocationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult?) {
            val locationList = locationResult?.locations
            if (locationList.isNullOrEmpty()) {
                return
            }
            val location: Location = locationList.last()
            Log.d(TAG, "location update: ${location.toString()}")

            // compare current location to destination values
            val results = FloatArray(3)
            Location.distanceBetween(
                location.latitude,
                location.longitude,
                currentChallenge.active_region!!.latitude,
                currentChallenge.active_region!!.longitude,
                results
            )

            if (googleMap != null) {
                if (::currentChallenge.isInitialized && currentChallenge.active_region != null) {
                    zoomMapToRelativeDestinationView(googleMap!!, currentChallenge)
                } else {
                    zoomMapViewToCurrentLocation(googleMap!!)
                }
            } else {
                Log.d(TAG, "googleMap is null -> cant zoom")
            }

            if (results[0] < currentChallenge.active_region!!.range) {
                Log.d(TAG, "Challenge destination reached!")
                // we are at the destination
                locationTickCounter = 0
                if (!quizLocationFound) {
                    Log.d(TAG, "Show question")
                    quizLocationFound = true
                    runHapticFeedback()
                    showQuestion()
                }
            } else {
                Log.d(TAG, "Challenge destination not reached")

                // wait a bit for displaying the instructions again
                if (quizLocationFound) {
                    locationTickCounter++
                    Log.d(TAG, "Location Tick Counter: $locationTickCounter")
                }
                if (quizLocationFound && locationTickCounter >= 5) {
                    Log.d(TAG, "Show instructions")
                    resetInputFields()
                    showRegionInstructions()
                    quizLocationFound = false
                }
            }
        }
    }
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var locationRequest: LocationRequest
    var locationTickCounter = 0

    private var hapticFeedback: Vibrator? = null
    private var multiTapDetector: MultiTapDetector? = null

    // five taps in a row skip the location precondition
    private val tapDetectorCallback: (Int, Boolean) -> Unit = { tapCount, isComplete ->
        if (isComplete && tapCount >= 5) {
            skipLocationPrecondition()
        }
    }

    // user input handling
    private val quizAnswerClickListener = View.OnClickListener {
        // validate user input
        if (checkIfAnswerWasInput()) {
            cancelLocationReachedNotification()
            removeCurrentChallengeDetailsForNotification()
            releaseScreenLock()
            showQuestionResult()
        }
    }
    private val quizSkipLocationClickListener = View.OnClickListener { skipQuestion(true) }
    private val quizSkipQuestionClickListener = View.OnClickListener { skipQuestion(false) }
    private val switchImageMapClickListener = View.OnClickListener {
        if (imageFragmentVisible) {
            navigateToMapLayout(true)
            quizImageMapSwitchButton.setImageResource(R.drawable.switch_to_image)
            quizImageMapSwitchButton.startAnimation(getButtonBlinkAnimation())
        } else {
            navigateToQuizLayout(true)
            quizImageMapSwitchButton.setImageResource(R.drawable.switch_to_map)
            quizImageMapSwitchButton.startAnimation(getButtonBlinkAnimation())
        }
    }

    private val floatingScrollButtonClickListener = View.OnClickListener {
        Log.d(TAG, "scroll to bottom")
        scrollView.smoothScrollTo(0, scrollView.getBottom())
        if (floatingScrollButton.visibility == View.VISIBLE) {
            floatingScrollButton.startAnimation(getFabFadeOutAnimation(floatingScrollButton))
        }
    }

    private val nestedOnScrollChangeListener =
        NestedScrollView.OnScrollChangeListener { _: NestedScrollView?, _: Int, scrollY: Int, _: Int, _ ->
            Log.d(TAG, "onNestedScrollChanged: $scrollY")
            if (scrollY > 30) {
                if (floatingScrollButton.visibility == View.VISIBLE) {
                    floatingScrollButton.startAnimation(getFabFadeOutAnimation(floatingScrollButton))
                }
            }
        }

    private val infoButtonLocationClickListener = View.OnClickListener {
        showLocationInfoScreen()
    }

    private val infoButtonBeaconClickListener = View.OnClickListener {
        showBeaconInfoScreen()
    }

    private val permissionSettingsButtonClickListener = View.OnClickListener {
        redirectUserToPermissionSettings()
    }

    private val locationServicesWarningClickListener = View.OnClickListener {
        redirectUserToLocationSettings()
    }

    companion object {
        private val QUIZ_TYPE: Type = object : TypeToken<Quiz>() {}.type
        private val CURRENT_QUIZ_KEY = "current_quiz_key"
        private val QUIZ = "quiz"
        private val CHALLENGE_INDEX = "challenge_id"
        private val IBEACON_LAYOUT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"
        private val BEACON_REGION = "beacon_region"
        private val QUIZ_TITLE = "quiz_title"
        private val CHALLENGE_TITLE = "current_challenge_title"
        private val CHALLENGE_TEXT = "current_challenge_text"
        private val CHALLENGE_IMAGE = "current_challenge_image"
        private val CHALLENGE_QUESTION = "current_challenge_question"
        private val CHALLENGE_ID = "current_challenge_id"
        private val CHALLENGE_QUIZ_ID = "current_quiz_id"
        private val PERMISSION_REQUEST_FINE_LOCATION = 1
        private val NEVER_ASK_AGAIN_FOR_PERMISSION = "never_ask_again_for_permission"
        private val ALREADY_ASKED_FOR_PERMISSION = "already_asked_for_permission"
        private val LOCATION_UPDATE_INTERVAL = 5000L
        private val FASTEST_LOCATION_UPDATE_INTERVAL = 2000L
        private val BEACON_TRIGGER_DISTANCE = 2.0
        private val ZOOM_LEVEL_TO_ADD_MARKER = 14.0f
    }
}
