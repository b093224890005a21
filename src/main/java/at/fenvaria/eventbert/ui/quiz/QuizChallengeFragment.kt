/*
 * Runs one quiz challenge screen: it loads the serialized quiz from shared preferences, picks the
 * challenge named by the index argument, and puts the question behind a GPS region, a Bluetooth
 * beacon, or nothing. Fused location updates and beacon ranging results both end in showQuestion,
 * and a five-tap gesture on the instruction text can bypass either gate. checkIfAnswerIsCorrect
 * scores the answer, saveAnswer appends it to the QuizResult kept as JSON in shared preferences,
 * and a result dialog's dismissal reports the challenge index to challengeAnsweredListener.
 * Alongside this the fragment flips between an image child fragment and a map child fragment, and
 * stores challenge details in preferences for notifications.
 */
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
import at.fenvaria.eventbert.notification.LocationUpdatesForegroundService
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
import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.ScaleAnimation
import androidx.core.view.isVisible
import androidx.preference.PreferenceManager
import at.fenvaria.eventbert.apiclient.SyncFlagManager
import com.google.android.gms.location.LocationServices
import com.google.gson.Gson
import org.altbeacon.beacon.Region
import at.fenvaria.eventbert.util.LocationServiceManager
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.MotionEvent
import androidx.core.content.res.ResourcesCompat
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.QuizAnswer
import at.fenvaria.eventbert.util.OnSwipeTouchListener
import java.util.Objects
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.widget.Button
import at.fenvaria.eventbert.MainActivity
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import androidx.recyclerview.widget.LinearLayoutManager
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.location.Criteria
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import org.altbeacon.beacon.BeaconParser
import android.app.Dialog
import android.content.ServiceConnection
import android.content.res.Resources
import android.os.VibrationEffect
import android.util.TypedValue
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.widget.ProgressBar
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import org.altbeacon.beacon.Beacon

/**
 * Implements BeaconConsumer so the beacon library binds its service through this fragment's
 * activity, and RangeNotifier to receive ranging results. OnEditorActionListener handles the
 * keyboard done or enter action of both answer fields. The adapter's ItemClickListener handles
 * multiple choice taps. The info dialog's dismiss listener lets the location setup continue after
 * the user closes the explanation.
 */
class QuizChallengeFragment : Fragment(), BeaconConsumer, RangeNotifier,
    TextView.OnEditorActionListener, QuizAnswersRecyclerViewAdapter.ItemClickListener,
    QuizInfoFragment.InfoFragmentDismissListener {

    /**
     * Log tag taken from the runtime class, so a subclass would log under its own simple name.
     */
    val TAG: String = this::class.java.simpleName

    // listener
    var challengeAnsweredListener: QuestionAnsweredListener? = null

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
    /**
     * Installed on the custom edit text in initViews. When the back key is dispatched while
     * typing, focus moves to the question layout, so the text field loses focus. Its focus
     * listener from showTextAnswer then hides the keyboard and brings the bottom navigation back.
     */
    private val editTextDispatchKeyEventListener = object : DispatchKeyEventListener {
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
    /**
     * Replaced by a new instance in showImageFragment when the question appears; the click overlay
     * forwards taps to this fragment's image view while the image side is visible.
     */
    var imageFragment: QuizImageLoadingFragment? = null

    // question
    lateinit var questionTextHeaderLayout: ConstraintLayout
    lateinit var questionLocationBasedHeader: ConstraintLayout
    lateinit var questionLocationBasedInfoTitle: TextView
    lateinit var locationBasedHeaderInfoCircle: ImageView
    lateinit var questionText: TextView

    // recyclerview (multiple choice)
    lateinit var recyclerAdapter: QuizAnswersRecyclerViewAdapter

    /**
     * Deserialized in onCreateView from the JSON that newInstance wrote under CURRENT_QUIZ_KEY;
     * nearly every method after that reads it without a check.
     */
    lateinit var currentQuiz: Quiz
    /**
     * Position of currentChallenge in currentQuiz.challenges. It is reported unchanged to
     * challengeAnsweredListener, even when an out-of-range index made onCreateView fall back to
     * the first challenge.
     */
    private var currentChallengeIndex = 0
    /**
     * Stays uninitialized when the quiz has no challenges, which is why several callbacks check
     * isInitialized before touching it.
     */
    lateinit var currentChallenge: Challenge
    /**
     * Running score and one-time flags for this quiz. Each change is written back with
     * saveQuizResults so a later visit resumes from it.
     */
    lateinit var quizResult: QuizResult
    /**
     * True while the device counts as inside the active region. The location callback uses it to
     * show the question once on entry and the instructions again only after a sustained exit.
     */
    var quizLocationFound = false
    /**
     * Tracks which of the two children in the flip container is showing. The switch button, the
     * swipe handlers and the overlay click all branch on it, so every navigation method updates
     * it.
     */
    var imageFragmentVisible = true
    /**
     * Latched after the matching beacon is first seen within trigger distance. Later ranging
     * results for the same beacon then cannot show the question a second time. Nothing in this
     * class resets it.
     */
    private var didFindBeacon = false

    private var keyboardWasOpen = false

    // google maps
    var googleMap: GoogleMap? = null
    /**
     * Created fresh in initViews for each view creation. The navigation methods assert it is
     * non-null, so they need initViews to have run.
     */
    var supportMapFragment: SupportMapFragment? = null
    /**
     * Destination circle on the main map. addDestinationCircle removes the previous one before
     * adding, so at most one circle is drawn.
     */
    var circle: Circle? = null
    /**
     * Transparent overlay above the image and map container that receives the touches.
     * initViewPagerLayout turns them into swipes and clicks, and removeViewPagerListener replaces
     * that with a keyboard-hiding listener.
     */
    var scrollInterceptorView: RelativeLayout? = null
    var dotsIndicator: MyDotsIndicator? = null
    /**
     * Marker shown in the full-screen map dialog. The dialog's dismiss button removes it and sets
     * this field back to null.
     */
    var mapDialogMarker: Marker? = null
    var mapMarker: Marker? = null

    // dialogs / alert dialogs
    private var infoDialogFragment: QuizInfoFragment? = null
    /**
     * Kept as a field so the OK button and the dismiss listener built in showQuestionResult can
     * reach the created dialog.
     */
    private var questionAnsweredDialog: AlertDialog? = null
    /**
     * Dismissed in onPause so the skip confirmation does not stay open over a paused screen.
     */
    private var skipQuestionDialog: AlertDialog? = null
    /**
     * Mirrors whether the answer button is in its unlocked blue state. The text watchers check it
     * so they only restyle the button when the empty or non-empty state actually changes.
     */
    private var unlockedAnswerButton: Boolean = false

    // Beacon stuff
    var pendingProximityAlert: PendingIntent? = null
    /**
     * Only created when beacon instructions are shown, so every other use first checks
     * isInitialized.
     */
    lateinit var beaconManager: BeaconManager
    /**
     * Set true in onBeaconServiceConnect and false when the library unbinds through the
     * unbindService override.
     */
    private var beaconManagerConnected: Boolean = false

    // Location stuff
    private var locationCallback: LocationCallback = object : LocationCallback() {
        // Receives the fused updates requested in startLocationUpdates and acts as the region
        // gate. It measures the distance from the newest fix to the active region's center and
        // compares it with the region range in meters. Entering the region shows the question.
        // Five out-of-range updates in a row after that bring the instructions back.
        override fun onLocationResult(locationResult: LocationResult) {
            val locationList = locationResult?.locations
            if (locationList.isNullOrEmpty()) {
                return
            }
            // Only the newest fix in a batch counts; older fixes delivered together are ignored.
            val location: Location = locationList.last()
            Log.d(TAG, "location update: ${location.toString()}")

            // compare current location to destination values
            val results = FloatArray(3)
            // distanceBetween writes the distance in meters into results[0]. The three-element
            // array also leaves room for the two bearings the method fills in.
            Location.distanceBetween(
                location.latitude,
                location.longitude,
                currentChallenge.active_region!!.latitude,
                currentChallenge.active_region!!.longitude,
                results
            )

            // The camera is refitted on every update so the user and the destination stay in view
            // while walking.
            if (googleMap != null) {
                if (::currentChallenge.isInitialized && currentChallenge.active_region != null) {
                    zoomMapToRelativeDestinationView(googleMap!!, currentChallenge)
                } else {
                    zoomMapViewToCurrentLocation(googleMap!!)
                }
            } else {
                Log.d(TAG, "googleMap is null -> cant zoom")
            }

            // The comparison is strict. Example: with a range of 30, a distance of 12.5 counts as
            // reached, while a distance of exactly 30 does not.
            if (results[0] < currentChallenge.active_region!!.range) {
                Log.d(TAG, "Challenge destination reached!")
                // we are at the destination
                locationTickCounter = 0
                // Only the transition into the region triggers the vibration and showQuestion, not
                // every update while the user stays inside.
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
                    // The counter only runs after the question was shown. Walking around before
                    // first reaching the region never counts up.
                    locationTickCounter++
                    Log.d(TAG, "Location Tick Counter: $locationTickCounter")
                }
                // Works against GPS jitter near the edge: five consecutive misses are needed. At
                // the 5000 ms interval that is about 25 seconds, less if the provider delivers
                // near the 2000 ms fastest interval.
                if (quizLocationFound && locationTickCounter >= 5) {
                    Log.d(TAG, "Show instructions")
                    // Clearing the fields first means a partially typed answer is lost when the
                    // user leaves. Clearing also fires the text watchers, which relock the answer
                    // button.
                    resetInputFields()
                    showRegionInstructions()
                    // Cleared last so the next in-range fix shows the question again.
                    quizLocationFound = false
                }
            }
        }
    }
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var locationRequest: LocationRequest
    /**
     * Counts out-of-range updates since the question was shown; compared with 5 in the callback.
     */
    var locationTickCounter = 0

    private var hapticFeedback: Vibrator? = null
    /**
     * Attached to the instruction text while a location or beacon gate is active. showQuestion
     * sets it back to null, so the bypass gesture only exists while the question is gated.
     */
    private var multiTapDetector: MultiTapDetector? = null

    // five taps in a row skip the location precondition
    private val tapDetectorCallback: (Int, Boolean) -> Unit = { tapCount, isComplete ->
        if (isComplete && tapCount >= 5) {
            // Fires only once the detector reports a finished sequence of at least five taps. A
            // run of seven taps also skips, four taps do not.
            skipLocationPrecondition()
        }
    }

    // user input handling
    private val quizAnswerClickListener = View.OnClickListener {
        // validate user input
        if (checkIfAnswerWasInput()) {
            // Before the result dialog, the location-reached notification and the stored
            // notification details are dropped, and the keep-screen-on flag set by the gate is
            // cleared.
            cancelLocationReachedNotification()
            removeCurrentChallengeDetailsForNotification()
            releaseScreenLock()
            showQuestionResult()
        }
    }
    /**
     * Installed while a location or beacon gate is active. Passing true also stops beacon ranging,
     * location updates and the location notification if the user confirms the skip.
     */
    private val quizSkipLocationClickListener = View.OnClickListener { skipQuestion(true) }
    /**
     * Installed once the question is visible. Passing false leaves location tracking and
     * notifications untouched on skip.
     */
    private val quizSkipQuestionClickListener = View.OnClickListener { skipQuestion(false) }
    /**
     * Toggles between the image and map children based on imageFragmentVisible. The button icon
     * always names the other side, so after switching to the map it offers the image.
     */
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

    /**
     * The button hides itself through the fade-out animation's end callback. It is only animated
     * while still visible, so repeated taps do not restart the fade.
     */
    private val floatingScrollButtonClickListener = View.OnClickListener {
        Log.d(TAG, "scroll to bottom")
        scrollView.smoothScrollTo(0, scrollView.getBottom())
        if (floatingScrollButton.visibility == View.VISIBLE) {
            floatingScrollButton.startAnimation(getFabFadeOutAnimation(floatingScrollButton))
        }
    }

    /**
     * Any scroll beyond 30 pixels fades the floating button out, so the scroll hint disappears
     * once the user has scrolled a little.
     */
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

    /**
     * Fade out animation that hides the given view when it ends
     */
    private fun getFabFadeOutAnimation(view : View) : AlphaAnimation{
        // Fades from fully opaque to transparent.
        val anim = AlphaAnimation(1.0f, 0.0f)
        // Total time is 300 ms: a 100 ms delay, then a 200 ms fade. The view is set to GONE in the
        // end callback because an alpha animation without fillAfter does not change visibility.
        // Without that step the view would show again at full opacity and stay clickable.
        anim.duration = 200
        anim.startOffset = 100
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                Log.d(TAG, "animation end")
                view.visibility = View.GONE
            }
        })
        return anim
    }

    /**
     * Short scale animation used to let a button blink
     */
    private fun getButtonBlinkAnimation(): AnimationSet {
        // ScaleAnimation takes fromX, toX, fromY, toY, so only the height changes. This part grows
        // from 100 to 110 percent around the center over 100 ms.
        val animation = ScaleAnimation(1.0f, 1.0f, 1.1f, 1.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        animation.duration = 100
        // Shrinks from 110 back to 100 percent over 100 ms.
        val animation1 = ScaleAnimation(1.1f, 1.1f, 1.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        animation1.duration = 100
        // Neither child has a start offset, so the set plays both at once and their scale factors
        // multiply. The two parts do not run one after the other. false lets each child keep its
        // own interpolator.
        val set = AnimationSet(false)
        set.addAnimation(animation)
        set.addAnimation(animation1)
        return set
    }

    /**
     * Loads state before binding the views: the quiz from preferences, the challenge from the
     * index argument, then the stored result. initViews needs currentChallenge for the image
     * fragment and the open-image button, so this order matters.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d(TAG, "onCreateView")
        val view = inflater.inflate(R.layout.quiz_challenge_fragment_new, container, false)
        // Marks the quiz as in progress for as long as this fragment lives; onDestroy removes the
        // flag again.
        SyncFlagManager.setQuizInProgressFlag(requireContext())

        val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val gson = Gson()
        currentQuiz = gson.fromJson(
            prefs.getString(CURRENT_QUIZ_KEY, ""),
            QUIZ_TYPE
        )
        // The non-null assertion means the fragment must be created through newInstance, which
        // puts CHALLENGE_INDEX into the arguments.
        currentChallengeIndex = arguments?.getInt(CHALLENGE_INDEX)!!

        // A stale resume index beyond the list falls back to the first challenge. With an empty
        // list currentChallenge stays uninitialized.
        try {
            currentChallenge = currentQuiz.challenges!![currentChallengeIndex]
        } catch (e: IndexOutOfBoundsException) {
            Log.d(TAG, "Challenge index to resume quiz is invalid. Restart at first challenge.")
            if (!currentQuiz.challenges.isNullOrEmpty()) {
                currentChallenge = currentQuiz.challenges!![0]
            }
        }

        // Must follow loading the quiz, because it sums the points of all challenges into
        // maxPoints.
        quizResult = loadOrCreateQuizResult()
        hapticFeedback = requireContext().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireContext())
        initViews(view)
        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate")
        super.onCreate(savedInstanceState)
    }

    /**
     * Keeps the never-ask-again flag in step with the user's choice and shows the warning header
     * on a denial. Because the flag is set first and cleared afterwards on a grant, a granted
     * result always ends with the flag cleared.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        Log.d(TAG, "onPermissionResult code: $requestCode")
        // The rationale check also returns false when the permission was just granted. In that
        // case the flag is set here and removed again a few lines below.
        if(!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
            setPermissionNeverAskAgainFlag()
        }
        when (requestCode) {
            PERMISSION_REQUEST_FINE_LOCATION -> {
                if (grantResults.contains(PackageManager.PERMISSION_GRANTED)) {
                    removePermissionNeverAskAgainFlag()
                } else {
                    showLocationPermissionHeaderWarning()
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Lifecycle method, called when e.g. activity is active.
     * Calls initViewPagerLayout and initProgressView methods
     */
    override fun onResume() {
        Log.d(TAG, "onResume")
        super.onResume()
        val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext())

        val currentActivity = requireActivity()
        // ADJUST_RESIZE lets the layout shrink above the soft keyboard while an answer field is in
        // use; onDestroy switches the activity back to ADJUST_NOTHING.
        currentActivity.window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )


        // set quiz result as active
        setQuizPaused(false)

        // refresh progress indicator
        initProgressView(currentChallengeIndex)

        //store current Challenge data in SharedPref for Notifications
        storeCurrentChallengeDetailsForNotification()

        // Update view
        // check if users grants permission
        if (checkIfLocationPermissionGranted()) {
            // Without a set challenge, the view pager and map are set up anyway. With one, they
            // are set up only when it has an active region. Otherwise the map is hidden and the
            // overlay switches to keyboard-hiding mode.
            if (::currentChallenge.isInitialized) {
                if (currentChallenge.active_region != null) {
                    initViewPagerLayout()
                    initMap()
                } else {
                    hideMapView()
                }
            } else {
                initViewPagerLayout()
                initMap()
            }
        }

        // Overwritten right below by the instructions or the question setup, each of which
        // installs a skip listener. The answer listener returns when the button is unlocked.
        quizAnswerButton.setOnClickListener(quizAnswerClickListener)

        // Remove last_notified_challenge_location flag when quiz actually starts
        prefs.edit().remove("last_notified_challenge_location").apply()

        // init multi tapping for beacon/location tasks
        if (currentChallenge.active_beacon_region != null) {
            // The beacon gate takes precedence. A challenge with both a beacon region and an
            // active region gets only the beacon instructions, and the map stays hidden.
            hideMapView()
            showBeaconInstructions()
            multiTapDetector = MultiTapDetector(text, tapDetectorCallback)
        } else if (currentChallenge.active_region != null) {
            showRegionInstructions()
            multiTapDetector = MultiTapDetector(text, tapDetectorCallback)
        } else{
            // A challenge without any gate goes straight to the question.
            showQuestion()
        }
    }

    /**
     * Stores the current quiz and challenge details for notifications
     */
    private fun storeCurrentChallengeDetailsForNotification() {
        // Each value is written through its own editor and apply call. The quiz title, image,
        // question, quiz id and challenge id keys are public companion constants, so code outside
        // this class can read them back.
        val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        prefs.edit().putString(QUIZ_TITLE, currentQuiz.title).apply()
        prefs.edit().putString(CHALLENGE_TITLE, currentChallenge.title).apply()
        prefs.edit().putString(CHALLENGE_QUESTION, currentChallenge.question).apply()
        prefs.edit().putString(CHALLENGE_IMAGE, currentChallenge.image).apply()
        prefs.edit().putLong(CHALLENGE_QUIZ_ID, currentQuiz.id).apply()
        prefs.edit().putLong(CHALLENGE_ID, currentChallenge.id).apply()
    }

    /**
     * Removes the stored challenge details for notifications
     */
    private fun removeCurrentChallengeDetailsForNotification() {
        // Clears the same six keys that storeCurrentChallengeDetailsForNotification writes, called
        // once the answer is submitted.
        val prefs: SharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit().remove(QUIZ_TITLE).apply()
        prefs.edit().remove(CHALLENGE_TITLE).apply()
        prefs.edit().remove(CHALLENGE_IMAGE).apply()
        prefs.edit().remove(CHALLENGE_QUESTION).apply()
        prefs.edit().remove(CHALLENGE_QUIZ_ID).apply()
        prefs.edit().remove(CHALLENGE_ID).apply()
    }

    /**
     * Lifecycle method, called when pausing a quiz game.
     * It stops location updates and beacon ranging and dismisses open dialogs
     */
    override fun onPause() {
        Log.d(TAG, "onPause")
        stopLocationUpdates()
        if (::beaconManager.isInitialized) {
            // Built the same way as getCurrentBeaconRegion. The beacon library compares regions by
            // their unique name, so this stops the ranging started in onBeaconServiceConnect.
            val region = Region(BEACON_REGION, null, null, null)
            beaconManager.stopRangingBeaconsInRegion(region)
        }
        supportMapFragment?.onPause()
        skipQuestionDialog?.dismiss()
        infoDialogFragment?.dismiss()
        // Releasing the keep-screen-on flag here means that after a pause, the flag only comes
        // back when onResume shows the instructions again.
        releaseScreenLock()
        super.onPause()
    }

     /**
     * Lifecycle method, called when exiting a quiz game
     */
    override fun onDestroy() {
        Log.d(TAG, "onDestroy")

        // Pairs with the flag set in onCreateView.
        SyncFlagManager.removeQuizInProgressFlag(requireContext())

        if (::beaconManager.isInitialized) {
            // Releases the service binding made in startBeaconRangeFinderService; the library
            // unbinds through the activity via the unbindService override.
            beaconManager.unbind(this)
        }

        val currentActivity = requireActivity()
        currentActivity.window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
        )
        super.onDestroy()
    }

    /**
     * Hands the challenge's region, id, quiz title and ready message to LocationServiceManager and
     * starts its foreground service. This only happens for a quiz that has a start date, no end
     * date, and a challenge with an active region.
     */
    fun startLocationBackgroundService() {
        if(this::currentChallenge.isInitialized) {
            if (shouldScheduleProximityAlertForCurrentChallenge(currentChallenge)) {
                // location based alert
                LocationServiceManager.saveLocationUpdatesIntent(LocationServiceManager.getIntent(currentChallenge.id, currentQuiz.title, currentChallenge.getReadyMessage, currentChallenge.active_region!!.latitude, currentChallenge.active_region!!.longitude, currentChallenge.active_region!!.range, requireContext()), requireContext())
                LocationServiceManager.startLocationUpdatesForegroundService(requireContext())
            }
        }
    }

    /**
     * Binds the view fields and installs the map and image children. Both replace transactions are
     * committed asynchronously, and navigateToQuizLayout executes all pending transactions, so the
     * replacements land before its hide and show apply.
     */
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
        // A fresh map fragment per view creation; initMap later requests its map from it.
        childFragmentManager.beginTransaction().replace(R.id.mapFragmentContainer, supportMapFragment!!).commit()

        // The image fragment's open-image button is only enabled for challenges gated by a region
        // or a beacon.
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

        // Both answer fields route the done action and the enter key to onEditorAction on this
        // fragment, which submits the answer.
        textAnswer.keyEventObserver = editTextDispatchKeyEventListener
        textAnswer.setOnEditorActionListener(this)
        estimationAnswer.setOnEditorActionListener(this)
    }

    /**
     * The question counter is one-based: index 2 in a quiz of 10 challenges shows 3 of 10 through
     * the quizProgressQuestions format. The points label sums the points of all stored answers
     * instead of reading reachedPoints.
     */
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
        // The ready callback is handled by a separate closure class that receives this fragment.
        supportMapFragment?.getMapAsync(QuizChallengeFragmentInitMapClosure(this))
    }

    /**
     * The result JSON lives under QUIZ_RESULT_KEY formatted with the quiz id. maxPoints is
     * recomputed from the current challenges on each load, so a changed quiz updates the maximum.
     * Example: challenges worth 10, 20 and 0 give maxPoints 30.
     */
    private fun loadOrCreateQuizResult(): QuizResult {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        var totalPoints = 0
        for (challenge in currentQuiz.challenges!!) {
            totalPoints += challenge.points
        }
        // A missing entry yields a fresh result sized to the number of challenges.
        val quizResultString = sharedPreferences.getString(String.format(QuizFragment.QUIZ_RESULT_KEY, currentQuiz.id), null)
            ?: return QuizResult(currentQuiz.id, currentQuiz.challenges!!.size).apply { maxPoints = totalPoints }
        val gson = Gson()
        return try {
            val storedResult: QuizResult = gson.fromJson(quizResultString, QuizFragment.QUIZ_RESULT_TYPE)
            storedResult.maxPoints = totalPoints
            storedResult
        } catch (e: java.lang.Exception) {
            // A stored result that Gson cannot parse is replaced by a fresh one, so its earlier
            // answers are dropped.
            QuizResult(currentQuiz.id, currentQuiz.challenges!!.size)
        }
    }

    /**
     * Records the request in the result before asking. showRegionInstructions then does not ask
     * again on its own during later visits. The user's answer arrives in
     * onRequestPermissionsResult.
     */
    private fun requestPermission() {
        quizResult.alreadyAskedForPermission = true
        saveQuizResults()
        // Builds a one-element array holding the fine location permission.
        requestPermissions(
            Array(1) { "" }.apply { this[0] = android.Manifest.permission.ACCESS_FINE_LOCATION },
            QuizFragment.PERMISSION_REQUEST_FINE_LOCATION
        )
    }

    /**
     * Opens the system details screen for this app's package, the only place to grant the
     * permission after a permanent denial.
     */
    private fun redirectUserToPermissionSettings() {
        val i = Intent()
        i.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        val uri = Uri.fromParts("package", this.requireActivity().packageName, null)
        i.data = uri
        this.requireContext().startActivity(i)
    }

    /**
     * Opens the system location settings so the user can switch location services on.
     */
    private fun redirectUserToLocationSettings() {
        val i = Intent()
        i.action = Settings.ACTION_LOCATION_SOURCE_SETTINGS
        this.requireContext().startActivity(i)
    }

    /**
     * Checks the fine location permission. When it is granted, the never-ask-again flag is cleared
     * as a side effect, so a permission granted in system settings re-enables automatic requests.
     */
    internal fun checkIfLocationPermissionGranted(): Boolean {

        val isPermissionGranted = this.requireContext()
            .checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

        if (isPermissionGranted) {
            removePermissionNeverAskAgainFlag()
        }
        return isPermissionGranted
    }

    /**
     * Only the GPS provider is checked, so a device with network location alone counts as
     * disabled.
     */
    private fun checkIfLocationIsEnabled(): Boolean {

        val manager =
            Objects.requireNonNull(requireContext().getSystemService(Context.LOCATION_SERVICE)) as LocationManager

        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }


    /**
     * Marks that the user shall not be asked for the location permission again.
     */
    private fun setPermissionNeverAskAgainFlag() {
        PreferenceManager.getDefaultSharedPreferences(requireContext())
            .edit()
            .putBoolean(NEVER_ASK_AGAIN_FOR_PERMISSION, true)
            .apply()
    }

    /**
     * Writes false instead of removing the key; getPermissionNeverAskAgainFlag treats both the
     * same.
     */
    private fun removePermissionNeverAskAgainFlag() {
        PreferenceManager.getDefaultSharedPreferences(requireContext())
            .edit()
            .putBoolean(NEVER_ASK_AGAIN_FOR_PERMISSION, false)
            .apply()
    }

    /**
     * Defaults to false when nothing was stored.
     */
    private fun getPermissionNeverAskAgainFlag(): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(requireContext())
            .getBoolean(NEVER_ASK_AGAIN_FOR_PERMISSION, false)
    }


    /**
     * Checks through all challenges if one challenge has at least one region assigned.
     * @return True if the location permission is needed or the quiz has no challenges,
     * False if the location permission is not needed
     */
    private fun checkIfLocationPermissionNeeded(): Boolean {
        val challenges = currentQuiz.challenges

        if (challenges.isNullOrEmpty()) {
            return true
        }

        // Any of the four region kinds counts, whether for location or beacon and whether active
        // or answer. The first match ends the scan.
        for (challenge in challenges) {
            if (challenge.active_beacon_region != null ||
                challenge.active_region != null ||
                challenge.answer_beacon_region != null ||
                challenge.answer_region != null
            ) {
                return true
            }
        }

        return false
    }

    /**
     * Tints the dots indicator drawables with the colors defined in the styling object.
     */
    private fun initDotIndicator() {

        // Without styling, the indicator keeps its default drawables. The color strings must be in
        // a format Color.parseColor accepts, otherwise it throws IllegalArgumentException.
        if (SyncManager.styling != null) {
            val selectedDrawable =
                ResourcesCompat.getDrawable(resources, dotsIndicator?.selectedDotResource!!, null)
            val unselectedDrawable =
                ResourcesCompat.getDrawable(resources, dotsIndicator?.unselectedDotResource!!, null)

            // BlendModeColorFilter exists from API 29; older versions use the PorterDuff overload.
            // SRC_ATOP in both paths paints the color over the drawable's opaque pixels, keeping
            // its shape.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                selectedDrawable?.colorFilter = BlendModeColorFilter(
                    Color.parseColor(SyncManager.styling?.tabBarBarTintColor),
                    BlendMode.SRC_ATOP
                )
                unselectedDrawable?.colorFilter = BlendModeColorFilter(
                    Color.parseColor(SyncManager.styling?.tabBarTintColor),
                    BlendMode.SRC_ATOP
                )
            } else {
                selectedDrawable?.setColorFilter(
                    Color.parseColor(SyncManager.styling?.tabBarBarTintColor),
                    PorterDuff.Mode.SRC_ATOP
                )
                unselectedDrawable?.setColorFilter(
                    Color.parseColor(SyncManager.styling?.tabBarTintColor),
                    PorterDuff.Mode.SRC_ATOP
                )
            }

            // The same two tinted drawables are passed again for the last two parameters.
            dotsIndicator?.setDrawables(
                selectedDrawable!!,
                unselectedDrawable!!,
                selectedDrawable,
                unselectedDrawable
            )
        }
    }

    /**
     * Serializes the whole result and stores it under the key for this quiz id. apply writes
     * asynchronously. loadOrCreateQuizResult reads the same key.
     */
    private fun saveQuizResults() {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val quizResultsJSON: String = Gson().toJson(quizResult)
        with(sharedPref.edit()) {
            putString(
                String.format(QuizFragment.QUIZ_RESULT_KEY, currentQuiz.id),
                quizResultsJSON
            )
            apply()
        }
    }

    /**
     * Builds an answer record from the input views, adds it to quizResult and persists it. With
     * skip true only id, type and points are stored. Points and the correct counter are updated in
     * both cases.
     */
    private fun saveAnswer(challenge: Challenge, points: Int, skip: Boolean = false) {

        val answer = QuizAnswer(challenge.id, challenge.type, points)

        if (!skip) {
            // Branches on currentChallenge.type while id and type come from the parameter. Every
            // call in this class passes currentChallenge, so both agree.
            when (currentChallenge.type) {
                "text" -> {
                    answer.textAnswer = textAnswer.text.toString()
                }
                "multiple_choice" -> {
                    // Stores one flag per choice in adapter order. Example: three choices with
                    // only the second selected are stored as false, true, false.
                    answer.choices = ArrayList()
                    var i = 0
                    for (choice in recyclerAdapter.choices) {
                        if (recyclerAdapter.isSelected(i)) {
                            answer.choices!!.add(true)
                        } else {
                            answer.choices!!.add(false)
                        }
                        i++
                    }
                }
                "estimation" -> {
                    try {
                        // Text that cannot be parsed is stored as 0.0. checkIfAnswerIsCorrect
                        // gives the same input zero points.
                        answer.estimationAnswer = estimationAnswer.text.toString().toDouble()
                    } catch (e: NumberFormatException) {
                        answer.estimationAnswer = 0.0
                    }
                }
            }
        }

        answer.points = points
        // A challenge counts as correct only when the full points were earned, so partial
        // estimation points do not count. A zero-point challenge counts as correct even when
        // skipped, since 0 equals 0.
        if (currentChallenge.points == points) {
            quizResult.correctAnswers++
        }
        // Updated after showQuestionResult already displayed a total computed from the old value
        // plus these points, so the shown and the stored total match.
        quizResult.reachedPoints += points
        quizResult.answers.add(answer)
        saveQuizResults()
    }

    /**
     * Sets up the click, swipe and dot selection listeners that switch between
     * the quiz layout and the map layout.
     */
    private fun initViewPagerLayout() {

        //init the dot indicator drawables
        initDotIndicator()

        // Clearing the touch listener drops the keyboard-hiding listener that
        // removeViewPagerListener may have installed, before the swipe listener is set.
        scrollInterceptorView?.setOnTouchListener(null)

        // Forwards a click on the interceptor to the visible image, otherwise opens the map dialog
        scrollInterceptorView?.setOnClickListener { //click has been redirected
            Log.d(TAG, "scrollInterceptor.onCLick")
            if (imageFragmentVisible) {
                Log.d(TAG, "imageFragmentVisible: $imageFragment")
                imageFragment?.imageView?.callOnClick()
            } else {
                // In the map state a click opens the full-screen map dialog for the challenge.
                showMapDialog(currentChallenge)
            }
        }

        //listener for the left and right swipes
        scrollInterceptorView?.setOnTouchListener(object :
            OnSwipeTouchListener(requireContext()) {
            // Each swipe only acts when it changes the side. Both return true so the gesture
            // counts as consumed.
            override fun onSwipeRight(): Boolean { //right swipe
                Log.d(TAG, "scrollInterceptor.onSwipeRight")
                if (!imageFragmentVisible) {
                    navigateToQuizLayout(true)
                    quizImageMapSwitchButton.setImageResource(R.drawable.switch_to_map)
                    quizImageMapSwitchButton.startAnimation(getButtonBlinkAnimation())
                }
                return true
            }

            override fun onSwipeLeft(): Boolean { //left swipe
                Log.d(TAG, "scrollInterceptor.onSwipeLeft")
                if (imageFragmentVisible) {
                    navigateToMapLayout(true)
                    quizImageMapSwitchButton.setImageResource(R.drawable.switch_to_image)
                    quizImageMapSwitchButton.startAnimation(getButtonBlinkAnimation())
                }
                return true
            }
        })

        //switch the layout when a dot is selected
        dotsIndicator!!.setOnSelectListener { selectedIndex: Int ->
            when (selectedIndex) {
                // Index 0 is the image side and 1 the map side, matching the selections that
                // navigateToQuizLayout and navigateToMapLayout make.
                0 -> {
                    navigateToQuizLayout(true)
                }
                1 -> {
                    navigateToMapLayout(true)
                }
            }
        }
    }

    /**
     * Undoes initViewPagerLayout for challenges without a map. The overlay's touch listener only
     * hides the keyboard of the current answer field and returns false, so touches still pass on.
     * Dot selection is switched off, and the overlay's click listener stays in place.
     */
    private fun removeViewPagerListener() {
        scrollInterceptorView?.setOnTouchListener(object : View.OnTouchListener {
            @SuppressLint("ClickableViewAccessibility")
            override fun onTouch(view: View, event: MotionEvent): Boolean {

                if (::currentChallenge.isInitialized) {
                    if (currentChallenge.type == "text") {
                        hideKeyboard(textAnswer)
                    } else if (currentChallenge.type == "estimation") {
                        hideKeyboard(estimationAnswer)
                    }

                }
                return false
            }
        })

        setKeyboardDismissTouchListener()

        dotsIndicator?.setOnSelectListener(null)
    }

    /**
     * Hides the keyboard of the current answer field when the quiz layout is touched.
     */
    private fun setKeyboardDismissTouchListener() {
        quizChallengeLayout?.setOnTouchListener(object : View.OnTouchListener {
            @SuppressLint("ClickableViewAccessibility")
            override fun onTouch(view: View, event: MotionEvent): Boolean {

                if (::currentChallenge.isInitialized) {
                    if (currentChallenge.type == "text") {
                        hideKeyboard(textAnswer)
                    } else if (currentChallenge.type == "estimation") {
                        hideKeyboard(estimationAnswer)
                    }
                }
                // Returning false leaves the touch unconsumed, so child views still receive it.
                return false
            }
        })
    }

    /**
     * Sets the boolean value for the current quiz id in the sharedpreferences.
     * Pauses or resumes the selected quiz.
     */
    fun setQuizPaused(state: Boolean) {
        // The key is QUIZ_PAUSED formatted with the quiz id; onResume writes false to mark the
        // quiz active.
        PreferenceManager.getDefaultSharedPreferences(requireContext())
            .edit()
            .putBoolean(String.format(QuizFragment.QUIZ_PAUSED, currentQuiz.id), state)
            .apply()
    }

    /**
     * Hides the map child and shows the image child, with a card flip when animate is true.
     * executePendingTransactions runs the commit right away, including any earlier pending
     * replaces. The dot is only selected while the indicator is visible.
     */
    private fun navigateToQuizLayout(animate:Boolean) {
        Log.d(TAG, "navigateToQuizLayout")
        if (animate) {
            childFragmentManager
                .beginTransaction()
                .setCustomAnimations(
                    R.animator.card_flip_left_in, R.animator.card_flip_left_out)
                .hide(supportMapFragment!!)
                .show(imageFragment!!)
                .commit()
            childFragmentManager.executePendingTransactions()
        } else {
            childFragmentManager
                .beginTransaction()
                .hide(supportMapFragment!!)
                .show(imageFragment!!)
                .commit()
            childFragmentManager.executePendingTransactions()
        }
        if (dotsIndicator != null) {
            if (dotsIndicator!!.visibility == View.VISIBLE) {
                dotsIndicator!!.setDotSelection(0)
            }
        }
        imageFragmentVisible = true
    }

    /**
     * Mirror of navigateToQuizLayout, with two differences: the transaction is not executed right
     * away, and the dot selection is set whether or not the indicator is visible.
     */
    private fun navigateToMapLayout(animate:Boolean) {
        Log.d(TAG, "navigateToMapLayout")
        if (animate) {
            childFragmentManager
                .beginTransaction()
                .setCustomAnimations(
                    R.animator.card_flip_right_in, R.animator.card_flip_right_out)
                .hide(imageFragment!!)
                .show(supportMapFragment!!)
                .commit()
            if (dotsIndicator != null) {
                dotsIndicator!!.setDotSelection(1)
            }
        } else {
            childFragmentManager
                .beginTransaction()
                .hide(imageFragment!!)
                .show(supportMapFragment!!)
                .commit()
            if (dotsIndicator != null) {
                dotsIndicator!!.setDotSelection(1)
            }
        }
        imageFragmentVisible = false
    }

    /**
     * The yellow closed lock marks a gated challenge whose precondition is not yet met.
     */
    private fun showClosedLockIcon() {
        Log.d(TAG, "showClosedLockIcon")
        quizLockIconLayout.setBackgroundResource(
            R.drawable.quiz_lock_icon_yellow_background)
        quizLockIcon.setImageResource(R.drawable.lock_alt)
        quizLockIconLayout.visibility = View.VISIBLE
        quizLockIconLayout.startAnimation(getButtonBlinkAnimation())
    }

    /**
     * The green open lock is shown once the gate is passed, or for challenges that only have an
     * answer region.
     */
    private fun showOpenLockIcon() {
        Log.d(TAG, "showOpenLockIcon")
        quizLockIconLayout.setBackgroundResource(
            R.drawable.quiz_lock_icon_green_background)
        quizLockIcon.setImageResource(R.drawable.unlock_alt)
        quizLockIconLayout.visibility = View.VISIBLE
        quizLockIconLayout.startAnimation(getButtonBlinkAnimation())
    }

    private fun hideLockIcon() {
        Log.d(TAG, "hideLockIcon")
        quizLockIconLayout.visibility = View.GONE
    }

    /**
     * Shows the info dialog through the activity's fragment manager. Registering this fragment as
     * dismiss listener lets onDismissInfoFragment continue the location setup. show only commits
     * the transaction, so setting the listener afterwards still precedes any dismissal.
     */
    private fun showLocationInfoScreen() {
        val fm = requireActivity().supportFragmentManager
        val ft = fm.beginTransaction()
        infoDialogFragment = QuizInfoFragment.newInstance(QuizInfoFragment.TYPE_LOCATION)
        infoDialogFragment?.show(ft, QuizInfoFragment::class.java.simpleName)
        infoDialogFragment?.setDismissListener(this)
    }

    private fun hideLocationInfoScreen() {
        locationInfoScreen.visibility = View.GONE
    }

    private fun showBeaconInfoScreen() {
        val fm = requireActivity().supportFragmentManager
        val ft = fm.beginTransaction()
        infoDialogFragment = QuizInfoFragment.newInstance(QuizInfoFragment.TYPE_BEACON)
        infoDialogFragment?.show(ft, QuizInfoFragment::class.java.simpleName)
        infoDialogFragment?.setDismissListener(this)
    }

    private fun hideBeaconInfoScreen() {
        beaconInfoScreen.visibility = View.GONE
    }

    /**
     * Only the location type continues. With permission and GPS on, updates start. With GPS off, a
     * warning header appears. Without permission, the system dialog is requested unless the user
     * chose never to be asked again. Closing the beacon info does nothing more.
     */
    override fun onDismissInfoFragment() {
        Log.d(TAG, "onInfoDismiss")
        val type = infoDialogFragment?.arguments?.getString(QuizInfoFragment.TYPE)
        if (type == QuizInfoFragment.TYPE_LOCATION) {
            if (checkIfLocationPermissionGranted()) {
                if (checkIfLocationIsEnabled()) {
                    startLocationUpdates()
                } else {
                    showLocationServiceHeaderWarning()
                }
            } else {
                if (!getPermissionNeverAskAgainFlag()) {
                    requestPermission()
                }
            }
        }
    }

    /**
     * Sets up the beacon gate: closed lock, screen kept on, a one-time info dialog, the ready
     * message in italics, the beacon header, a skip button and a hidden map switch. Ranging starts
     * last.
     */
    private fun showBeaconInstructions() {
        Log.d(TAG, "startRangingBeacons")
        showClosedLockIcon()
        acquireScreenLock()
        // The flag is saved before the dialog opens, so the explanation shows once per stored
        // result even if the user leaves right away.
        if(quizResult.beaconInfoShown == false) {
            Log.d(TAG,"showBeaconInfo")
            quizResult.beaconInfoShown = true
            saveQuizResults()
            showBeaconInfoScreen()
        }
        // The beacon gate does not use GPS, so running location updates are stopped.
        fusedLocationClient?.removeLocationUpdates(locationCallback)
        titleText.visibility = View.GONE
        text.text = currentChallenge.getReadyMessage
        text.setTypeface(null, Typeface.ITALIC)
        text.visibility = View.VISIBLE
        questionTextHeaderLayout.visibility = View.VISIBLE
        showLocationHeaderBeaconText()
        questionLocationBasedHeader.visibility = View.VISIBLE
        quizAnswerButton.text = getString(R.string.quiz_challenge_skip_question)
        quizAnswerButton.setOnClickListener(quizSkipLocationClickListener)
        quizImageMapSwitchButton.visibility = View.GONE
        quizImageMapSwitchButtonSpacer.visibility = View.GONE
        startBeaconRangeFinderService()
    }

    /**
     * Sets up the location gate. The first time per stored result it only opens the info dialog,
     * and the location steps run when that dialog is dismissed. Later visits check permission,
     * then GPS, and only with both show the map and start updates.
     */
    private fun showRegionInstructions() {
        Log.d(TAG, "showRegionInstructions")
        showClosedLockIcon()
        acquireScreenLock()
        // Recreated here because this method also runs when the user walks out of the region,
        // after showQuestion had cleared the detector.
        multiTapDetector = MultiTapDetector(text, tapDetectorCallback)

        titleText.visibility = View.GONE
        text.text = currentChallenge.getReadyMessage
        text.setTypeface(null, Typeface.ITALIC)
        text.visibility = View.VISIBLE
        questionTextHeaderLayout.visibility = View.VISIBLE
        showLocationHeaderRegionInfoText()
        questionLocationBasedHeader.visibility = View.VISIBLE
        quizAnswerButton.text = getString(R.string.quiz_challenge_skip_question)
        quizAnswerButton.setOnClickListener(quizSkipLocationClickListener)
        quizImageMapSwitchButton.visibility = View.VISIBLE
        quizImageMapSwitchButtonSpacer.visibility = View.VISIBLE

        if(quizResult.locationInfoShown == false) {
            Log.d(TAG,"showLocationInfoScreen")
            quizResult.locationInfoShown = true
            saveQuizResults()
            showLocationInfoScreen()
        } else {
            Log.d(TAG,"locationInfoScreen already shown")
            // Without permission the warning header is shown. The system dialog is requested on
            // its own at most once per stored result, and never after a permanent denial.
            if (!checkIfLocationPermissionGranted()) {
                showLocationPermissionHeaderWarning()
                if (!getPermissionNeverAskAgainFlag()) {
                    if(quizResult.alreadyAskedForPermission == false) {
                        Log.d(TAG,"requestPermission in showRegionInstructions")
                        requestPermission()
                    } else {
                        Log.d(TAG,"already asked for Permisison in showRegionInstructions")
                    }
                }
            } else {
                if (!checkIfLocationIsEnabled()) {
                    Log.d(TAG, "location disabled")
                    showLocationServiceHeaderWarning()
                } else {
                    Log.d(TAG, "showRegionInstruction -> PermissionGranted")
                    showMapView()
                    Log.d(TAG,"startLocationUpdates in showRegionInstruction")
                    startLocationUpdates()
                }
            }
        }
    }

    /**
     * Keeps the display on while waiting for location or beacon updates. The flag only acts while
     * this activity's window is visible.
     */
    private fun acquireScreenLock() {
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun releaseScreenLock() {
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun hideViewPagerDots() {
        dotsIndicator?.visibility = View.GONE
    }

    /**
     * Switches from gate to question. The lock icon reflects whether any region was configured.
     * The skip-question listener replaces the skip-location one, the location header goes away,
     * and a fresh image fragment is shown.
     */
    private fun showQuestion() {
        Log.d(TAG, "showQuestion")

        when {
            // Region-based challenges keep the map switch and dots, all others lose them. Example:
            // a challenge with only an answer beacon region hides the map switch and dots but
            // still shows the open lock.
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
        // Dropping the detector ends the five-tap bypass once the question is visible.
        multiTapDetector = null
        activity?.runOnUiThread(QuizChallengeFragmentShowQuestionClosure(this))
    }

    /**
     * Replaces the image child with a new instance whose open-image button is off, unlike the one
     * from initViews. The transaction runs at once so imageFragmentVisible matches the visible
     * child.
     */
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

    /**
     * Resets the dot to the first position before hiding the indicator, hides the map child at
     * once, then switches the overlay to keyboard-hiding mode. Asserts the indicator and map
     * fragment, so it needs initViews to have run.
     */
    private fun hideMapView() {
        Log.d(TAG, "hideMapView")
        dotsIndicator!!.setDotSelection(0)
        dotsIndicator!!.visibility = View.GONE
        val ft = childFragmentManager.beginTransaction()
        ft.hide(supportMapFragment!!).commit()

        childFragmentManager.executePendingTransactions()

        removeViewPagerListener()
    }

    /**
     * Reverse of hideMapView. It shows the indicator and the map child, reinstalls the swipe and
     * dot listeners, and returns to the image side without animation. The destination circle is
     * drawn only if the map is already available.
     */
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

    /**
     * The lint suppression relies on the callers checking the permission first, as
     * showRegionInstructions and onDismissInfoFragment do.
     */
    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        Log.d(TAG, "startLocationUpdates")
        stopLocationUpdates() // we make sure to stop any previously running location client
        // High accuracy with a 5000 ms interval and a 2000 ms fastest interval. Callbacks are
        // delivered on the looper of the calling thread.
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

    /**
     * Returns the points earned by the current input, where zero means wrong. Unknown challenge
     * types, and text or estimation input that matches nothing, fall through to 0.
     */
    private fun checkIfAnswerIsCorrect(): Int {
        when (currentChallenge.type) {
            "multiple_choice" -> {
                // All-or-nothing: every accepted choice must be selected and no other. Example:
                // with A and C accepted, selecting A and C earns the full points, while A alone or
                // A, B and C earn 0.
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
                // Compared against each accepted answer ignoring case but without trimming, so a
                // trailing space makes the answer wrong.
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
                // Bounds are inclusive and the first matching range wins. Example: with 0 to 10
                // worth 5 points listed before 10 to 20 worth 2, an estimate of 10 earns 5.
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

    /**
     * Scores the input, fills the result dialog, records the answer and shows the dialog. The
     * shown total adds the new points to the stored total before saveAnswer updates it. Example:
     * 40 stored and 10 earned shows 50, then stores 50.
     */
    private fun showQuestionResult() {
        hideMapView()
        val dialogBuilder = AlertDialog.Builder(requireContext())

        val dialogInflater = LayoutInflater.from(requireContext())
        val dialogView =
            dialogInflater.inflate(R.layout.quiz_answer_evaluation_dialog, null)
        dialogBuilder.setView(dialogView)
        var overallPoints = quizResult.reachedPoints
        val points = checkIfAnswerIsCorrect()
        val answeredCorrectly = points > 0
        overallPoints += points
        // Motivational questions, multiple choice worth zero points, can only score zero, so this
        // check gives them the success dialog.
        if (answeredCorrectly || checkIfMotivationalQuestion(currentChallenge)) {
            // The event is logged through the host activity. A different host type or a logging
            // failure is caught, so the dialog still appears.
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
        questionAnsweredDialog = dialogBuilder.create()
        okButton.setOnClickListener {
            questionAnsweredDialog?.dismiss()
        }
        // Any dismissal, from the OK button or otherwise, reports the index to the listener, which
        // decides what comes next. isAdded keeps a detached fragment from calling requireContext.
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

        // Saved before show, so the answer is persisted whether or not the dialog is later
        // dismissed.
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

    /**
     * Asks for confirmation first. On skip it records a zero-point answer marked as skipped and
     * reports the index just like an answered question. With cancelLocationSearch it first stops
     * ranging, location updates and the location notification.
     */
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
            // Skipped answers store zero points and no input.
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
        // Checks only type and points; the choices are not considered.
        return (answeredQuestion.type == "multiple_choice" && answeredQuestion.points == 0)
    }

    /**
     * Estimation answers can earn partial points, so they show earned and maximum points. Other
     * types show only the earned points, and motivational questions show no points at all.
     */
    private fun setCorrectAnswerDialog(answeredQuestion: Challenge, earnedPoints: Int, dialogView: View, currentPoints: Int) {
        val answerPoints: TextView = dialogView.findViewById(R.id.answerPoints)
        val answerMessage: TextView = dialogView.findViewById(R.id.answerMessage)
        val answerIcon: ImageView = dialogView.findViewById(R.id.answerIcon)
        val overallPoints: TextView = dialogView.findViewById(R.id.overallPoints)

        val icon: Drawable? = ResourcesCompat.getDrawable(this.resources, R.drawable.check_circle, null)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Colors are resolved with the application context's theme, which asserts an attached
            // activity.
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
        // getString with an argument already formats the total into the resource text before the
        // outer format call runs.
        overallPoints.text = java.lang.String.format(getString(R.string.overallPoints, currentPoints))
        answerIcon.setImageDrawable(icon)
    }

    /**
     * Always shows zero earned points together with the challenge's fail message.
     */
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

    /**
     * Turns the button into the submit action: white text, blue background, and the answer
     * listener. lockAnswerButton restores the skip action, and the flag tracks which of the two is
     * active.
     */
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

    /**
     * Shows only the choice list. With no choices, no adapter is created and the layout still
     * becomes visible.
     */
    internal fun showMultipleChoice() {
        textAnswerLayout.visibility = View.GONE
        estimationAnswerLayout.visibility = View.GONE
        if (!currentChallenge.choices.isNullOrEmpty()) {
            val choiceList = currentChallenge.choices
            recyclerAdapter = QuizAnswersRecyclerViewAdapter(choiceList, requireContext())
            val layoutManager = LinearLayoutManager(requireContext())
            multipleChoiceRecyclerView.setLayoutManager(layoutManager)
            recyclerAdapter.setItemClickListener(this)
            // Stable ids let the RecyclerView keep item views matched to choices across updates,
            // which needs the adapter to return consistent item ids.
            recyclerAdapter.setHasStableIds(true)
            multipleChoiceRecyclerView.setAdapter(recyclerAdapter)
        }
        multipleChoiceLayout.visibility = View.VISIBLE
    }

    /**
     * Shows only the text field and wires its listeners. Losing focus shows the bottom navigation
     * and hides the keyboard, and gaining focus hides the navigation. The watcher locks or unlocks
     * the answer button as the field becomes empty or non-empty.
     */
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
        // Each call adds another watcher. The flag check inside keeps repeated watchers from
        // restyling the button more than once per change.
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

    /**
     * Both buttons copy the dialog's text into the answer field and hide the keyboard.
     */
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

    /**
     * Same pattern as showTextAnswer for the numeric field. The text is only parsed on submit, so
     * any non-empty text unlocks the button.
     */
    fun showEstimationAnswer() {
        // hide other views
        textAnswerLayout.visibility = View.GONE
        multipleChoiceLayout.visibility = View.GONE

        // show estimation view
        estimationAnswerLayout.visibility = View.VISIBLE

        estimationAnswer.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View, hasFocus: Boolean) {
                Log.d(TAG, "estimationAnswerFocus: $hasFocus")
                if (!hasFocus) {
                    hideKeyboard(estimationAnswer)
                    (requireActivity() as MainActivity).showBottomNavigationView()
                } else {
                    (requireActivity() as MainActivity).hideBottomNavigationView()
                    keyboardWasOpen = true
                }
            }
        }
        estimationAnswer.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                //do nothing
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                //do nothing
            }

            override fun afterTextChanged(s: Editable?) {

                if ((s!=null) && (s.isNotEmpty())) {
                    if (!unlockedAnswerButton)
                        unlockAnswerButton()
                } else {
                    if (unlockedAnswerButton)
                        lockAnswerButton()
                }
            }

        })
    }

    // location and bluetooth beacon views
    private fun showLocationHeaderRegionInfoText() {
        // Resets the header to its neutral info state. The warning methods below change color,
        // letter spacing, icon and click action, so each state sets all four.
        Log.d(TAG, "showLocationHeaderText")
        val infoTextColor = Color.parseColor("#80000000")
        questionLocationBasedInfoTitle.setTextColor(infoTextColor)
        questionLocationBasedInfoTitle.text = getString(R.string.question_location_header_info_text)
        questionLocationBasedInfoTitle.letterSpacing = 0.14f
        locationBasedHeaderInfoCircle.setImageResource(R.drawable.infobutton)
        locationBasedHeaderInfoCircle.setOnClickListener(infoButtonLocationClickListener)
    }

    private fun showLocationHeaderBeaconText() {
        Log.d(TAG, "showBeaconHeaderText")
        questionLocationBasedInfoTitle.setTextColor(Color.parseColor("#80000000"))
        questionLocationBasedInfoTitle.text = getString(R.string.question_beacon_header_info_text)
        questionLocationBasedInfoTitle.letterSpacing = 0.14f
        locationBasedHeaderInfoCircle.setImageResource(R.drawable.infobutton)
        locationBasedHeaderInfoCircle.setOnClickListener(infoButtonBeaconClickListener)
    }

    /**
     * Red warning with a settings icon that opens the app's permission settings.
     */
    private fun showLocationPermissionHeaderWarning() {
        Log.d(TAG, "showWarningHeaderText")
        questionLocationBasedInfoTitle.text = getString(R.string.question_location_header_info_warning)
        questionLocationBasedInfoTitle.setTextColor(Color.RED)
        questionLocationBasedInfoTitle.letterSpacing = 0.0f
        locationBasedHeaderInfoCircle.setImageResource(R.drawable.settings_button)
        locationBasedHeaderInfoCircle.setOnClickListener(permissionSettingsButtonClickListener)
    }

    /**
     * Same layout as the permission warning, but the icon opens the location settings.
     */
    private fun showLocationServiceHeaderWarning() {
        Log.d(TAG, "showLocationServiceHeaderWarning")
        questionLocationBasedInfoTitle.text = getString(R.string.question_location_services_deactivated)
        questionLocationBasedInfoTitle.setTextColor(Color.RED)
        questionLocationBasedInfoTitle.letterSpacing = 0.0f
        locationBasedHeaderInfoCircle.setImageResource(R.drawable.settings_button)
        locationBasedHeaderInfoCircle.setOnClickListener(locationServicesWarningClickListener)
    }

    /**
     * Uses the nullable context, so it does nothing once detached. The view's window token
     * identifies whose keyboard closes.
     */
    private fun hideKeyboard(view: View) {
        val imm: InputMethodManager? = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Clearing both fields fires their watchers, which relock the answer button if it was
     * unlocked. The question and all answer areas are hidden until the next showQuestion.
     */
    private fun resetInputFields() {
        textAnswer.setText("")
        estimationAnswer.setText("")

        questionText.visibility = View.GONE
        textAnswerLayout.visibility = View.GONE
        multipleChoiceLayout.visibility = View.GONE
        estimationAnswerLayout.visibility = View.GONE
    }



    // BEACON FUNCTIONS
    fun startBeaconRangeFinderService() {
        // Prepares the beacon library: Bluetooth is switched on if needed, all parsers are
        // replaced by one built from IBEACON_LAYOUT, the foreground scan period is set to 300 ms,
        // and the manager is bound. Ranging itself only starts in onBeaconServiceConnect.
        Log.d(TAG,"Binding Beacon Manager")
        // check if bluetooth is enabled
        val bluetoothAdapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if(!bluetoothAdapter.isEnabled) {
            Log.d(TAG,"enabling bluetooth")
            bluetoothAdapter.enable()
        }
        // start Beacon Manager
        beaconManager = BeaconManager.getInstanceForApplication(requireContext())
        // The manager is shared application-wide, so clearing first keeps repeated calls from
        // stacking parsers.
        beaconManager.beaconParsers.clear()
        val beaconParser = BeaconParser()
        beaconParser.setBeaconLayout(IBEACON_LAYOUT)
        beaconManager.beaconParsers.add(beaconParser)
        beaconManager.setForegroundScanPeriod(300L)
        beaconManager.bind(this)
    }

    /**
     * Null identifiers make the region match any beacon; the specific beacon is picked out in
     * didRangeBeaconsInRegion.
     */
    private fun getCurrentBeaconRegion():org.altbeacon.beacon.Region {
        return org.altbeacon.beacon.Region(BEACON_REGION, null, null, null)
    }

    // Map Functions
    fun addDestinationCircle(map:GoogleMap, challenge: Challenge) {
        // Draws the active region with the range as radius in meters. Any previous circle is
        // removed first.
        val circleOptions:CircleOptions = CircleOptions()
            .center(LatLng(challenge.active_region!!.latitude,challenge.active_region!!.longitude))
            .radius(challenge.active_region!!.range)
            .strokeWidth(2f)
            .strokeColor(ContextCompat.getColor(requireContext(), R.color.map_circle_stroke_color))
            .fillColor(ContextCompat.getColor(requireContext(), R.color.map_circle_fill_color))

        circle?.remove()

        circle = map.addCircle(circleOptions)
    }

    /**
     * Returns marker options at the active region's center, or null when the challenge has no
     * active region.
     */
    fun getDestinationMarker(challenge: Challenge):MarkerOptions? {
        var markerOptions:MarkerOptions? = MarkerOptions()
        if (challenge.active_region!=null){
            markerOptions?.position(LatLng(challenge.active_region?.latitude!!, challenge.active_region?.longitude!!))
        } else {
            markerOptions = null
        }
        return markerOptions
    }

    /**
     * Uses the last known fix from the best enabled provider instead of waiting for a new one.
     * Without permission, an enabled provider or a cached fix, the camera stays where it is.
     */
    fun zoomMapViewToCurrentLocation(googleMap: GoogleMap) {
        var currentLatLon:LatLng
        val locationManager = requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val provider:String? = locationManager.getBestProvider(Criteria(), true)
        var currentLocation: Location? = null
        if (checkIfLocationPermissionGranted()) {
            if (provider != null) {
                currentLocation = locationManager.getLastKnownLocation(provider)
            }
            if (currentLocation!=null) {
                currentLatLon = LatLng(currentLocation.latitude, currentLocation.longitude)
                val cameraUpdate: CameraUpdate = CameraUpdateFactory.newLatLngZoom(currentLatLon, 14.0f)
                googleMap.animateCamera(cameraUpdate)
            }
        }
    }

    /**
     * Fits the camera to a box containing both the last known position and the destination, so the
     * user sees how far there is left to go. Without permission or a cached fix nothing happens.
     */
    fun zoomMapToRelativeDestinationView(googleMap: GoogleMap, challenge: Challenge) {
        val locationManager = requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val provider:String? = locationManager.getBestProvider(Criteria(), true)
        var currentLocation: Location? = null

        if (checkIfLocationPermissionGranted()) {
            if (provider != null) {
                currentLocation = locationManager.getLastKnownLocation(provider)
            }
            if (currentLocation!=null) {
                val currentLatLng = LatLng(currentLocation.latitude, currentLocation.longitude)
                val destinationLatLng = LatLng(challenge.active_region!!.latitude, challenge.active_region!!.longitude)
                val mapLatLngBounds = LatLngBounds.Builder()
                    .include(currentLatLng)
                    .include(destinationLatLng)
                    .build()
                // Padding in pixels is the range plus 10, truncated. Example: a range of 30.5
                // gives 40 pixels.
                val padding:Int = (challenge.active_region!!.range +10).toInt()
                val displayMetrics = resources.displayMetrics
                val height = spToPx(200f).toInt()

                // The explicit size, screen width minus 24 dp by 200 sp high, lets newLatLngBounds
                // work even before the map view has been laid out.
                val cameraUpdate: CameraUpdate =
                    CameraUpdateFactory
                        .newLatLngBounds(mapLatLngBounds, displayMetrics.widthPixels-(dpToPx(24)), height,padding)
                googleMap.animateCamera(cameraUpdate)
            }
        }
    }

    /**
     * Cancels both notifications the location service may have posted, the normal one and the
     * silent one.
     */
    fun cancelLocationReachedNotification() {
        val notificationManager = requireContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        with(notificationManager) {
            cancel(LocationUpdatesForegroundService.NOTIFICATION_ID_LOCATION)
            cancel(LocationUpdatesForegroundService.NOTIFICATION_ID_LOCATION_SILENT)
        }
    }

    /**
     * Opens a full-screen dialog with its own MapView. The view lives in a dialog rather than a
     * fragment, so it is initialized, created and resumed by hand here. Readiness is handled by a
     * closure class that receives this fragment, the challenge and the progress bar.
     */
    private fun showMapDialog(challenge: Challenge) {
        val mapDialog = Dialog(requireContext(), R.style.AppTheme)
        mapDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        mapDialog.setContentView(R.layout.map_dialog)

        val dialogMapView = mapDialog.findViewById<View>(R.id.dialog_map_view) as MapView
        MapsInitializer.initialize(requireContext())

        dialogMapView.onCreate(mapDialog.onSaveInstanceState())
        dialogMapView.onResume()

        val progressBar = mapDialog.findViewById<ProgressBar>(R.id.mapLoadingBar)

        dialogMapView.getMapAsync(QuizChallengeFragmentShowMapDialogClosure(this, challenge, progressBar));

        mapDialog.show();

        val dismissButton = mapDialog.findViewById<TextView>(R.id.map_dismiss_button)
        // Closing redraws the destination circle on the main map and removes the dialog's marker.
        dismissButton.setOnClickListener {
            if (googleMap != null && this::currentChallenge.isInitialized) {
                addDestinationCircle(googleMap!!, currentChallenge)
            }
            if (mapDialogMarker != null) {
                mapDialogMarker?.remove()
                mapDialogMarker = null
            }
            mapDialog.dismiss()
        }
    }

    /**
     * Removes all notifiers and unbinds, which ends the beacon connection, unlike
     * stopRangingBeacons, which only stops ranging.
     */
    fun stopBeaconRanging() {
        if (this::beaconManager.isInitialized) {
            beaconManager.removeAllRangeNotifiers()
            beaconManager.removeAllMonitorNotifiers()
            beaconManager.unbind(this)
        }
    }

    /**
     * Only schedule the proximity alert,
     * if the user has not finished the challenge at any point in time
     * and a active region was defined for the challenge.
     */
    private fun shouldScheduleProximityAlertForCurrentChallenge(challenge: Challenge): Boolean {
        return (quizResult.startDate != null &&
                quizResult.endDate == null &&
                challenge.active_region != null)
    }

    /**
     * Reached through the five-tap gesture. It stops both trackers and shows the question without
     * recording anything in the result.
     */
    private fun skipLocationPrecondition() {
        // Stop checking for location
        stopRangingBeacons()
        fusedLocationClient?.removeLocationUpdates(locationCallback)
        showQuestion()
    }

    /**
     * Stops only the ranging; the service stays bound and the notifiers stay registered.
     */
    fun stopRangingBeacons() {
        if (this::beaconManager.isInitialized) {
            val region = Region(BEACON_REGION, null, null, null)
            beaconManager.stopRangingBeaconsInRegion(region)
        }
    }

    // Some density magic
    private fun dpToPx(dp: Int): Int {
        // Uses the system display metrics and truncates. Example: 24 dp at density 1.33 gives 31
        // pixels, not 32.
        val displayMetrics = Resources.getSystem().displayMetrics
        return (dp * displayMetrics.density).toInt()
    }

    private fun spToPx(sp: Float): Float {
        val displayMetrics = Resources.getSystem().displayMetrics
        // Scaled-pixel conversion follows the system font scale, so the 200 sp map height grows
        // with larger text settings.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, displayMetrics)
    }

    /**
     * Vibrate the device for 200ms to indicate an event
     */
    private fun runHapticFeedback() {
        // VibrationEffect exists from API 26; older versions use the plain duration overload.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            hapticFeedback?.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            // deprecated in API 26
            hapticFeedback?.vibrate(200)
        }
    }

    /**
     * Toggles the tapped choice, then locks or unlocks the answer button depending on whether any
     * choice is still selected. Example: tapping the only selected choice deselects it and relocks
     * the button.
     */
    override fun onItemClick(view: View, pos: Int) {
        Log.d(TAG, "Selected answer: $pos")
        recyclerAdapter.setSelected(pos, !recyclerAdapter.isSelected(pos), view)

        if(recyclerAdapter.isAnyItemSelected()) {
            unlockAnswerButton()
        } else {
            lockAnswerButton()
        }
    }

    private fun checkIfAnswerWasInput(): Boolean {
        return true
    }

    /**
     * Submits from the keyboard. For a non-empty field, the done action or an enter key press
     * unlocks the button and clicks it, and unlocking has just installed the answer listener.
     * Returning true consumes the action.
     */
    override fun onEditorAction(textView: TextView?, actionId: Int, keyEvent: KeyEvent?): Boolean {
        var handled = false
        val inputAnswer:String = textView?.text.toString()
        Log.d(TAG, "actionId: $actionId")
        if(inputAnswer.isNotEmpty()) {
             if (actionId == EditorInfo.IME_ACTION_DONE
                || (keyEvent != null
                    && keyEvent.action == KeyEvent.ACTION_DOWN
                    && keyEvent.keyCode == KeyEvent.KEYCODE_ENTER)
            ) {
                val activity = requireActivity() as MainActivity
                activity.showBottomNavigationView()
                unlockAnswerButton()
                quizAnswerButton.callOnClick()
                handled = true
            }
        }
        return handled
    }

    /**
     * Matches each ranged beacon against the challenge's beacon by uppercased UUID, and by major
     * and minor compared as strings. The first match within BEACON_TRIGGER_DISTANCE stops ranging,
     * latches didFindBeacon and shows the question. Farther matches keep ranging.
     */
    override fun didRangeBeaconsInRegion(beacons: MutableCollection<Beacon>?, region: Region?) {
        if (beacons != null && beacons.isNotEmpty()) {
            if(this::currentChallenge.isInitialized) {
                if(currentChallenge.active_beacon_region != null) {
                    val uuid = currentChallenge.active_beacon_region!!.uuid
                    val minor = currentChallenge.active_beacon_region!!.minor
                    val major = currentChallenge.active_beacon_region!!.major

                    val iterator = beacons.iterator();
                    while(iterator.hasNext()) {
                        val beacon = iterator.next();
                        // Only the ranged id is uppercased, so the stored UUID must already be
                        // uppercase in the same format to match.
                        val beaconUuid = beacon.id1.toString().toUpperCase()
                        if (beaconUuid == uuid
                            && beacon.id2.toString() == major.toString()
                            && beacon.id3.toString() == minor.toString()
                            && !didFindBeacon
                        ) {
                            Log.d(TAG, "Beacon: ${beacon.id2}/${beacon.id3}")
                            Log.d(TAG, "Distance: ${beacon.distance}")
                            Log.d(TAG, "Rssi: ${beacon.rssi}")

                            // The distance is the library's estimate from signal strength, so it
                            // varies between scans even for a beacon that does not move.
                            if (beacon.distance <= BEACON_TRIGGER_DISTANCE) {
                                Log.d(
                                    TAG, "Did find beacon in distance value (7)"
                                )
                                // The rest of this batch is still iterated after ranging stops,
                                // but didFindBeacon blocks a second trigger.
                                beaconManager.stopRangingBeaconsInRegion(region!!)
                                didFindBeacon = true

                                runHapticFeedback()
                                showQuestion()
                            } else {
                                Log.d(TAG, "Beacon not near enough")
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Required by BeaconConsumer and also used for theme lookups above. Asserts that the fragment
     * is attached to an activity.
     */
    override fun getApplicationContext(): Context {
        return activity?.applicationContext!!
    }

    /**
     * The beacon library binds and unbinds its service through these two overrides, which delegate
     * to the activity.
     */
    override fun unbindService(serviceConnection: ServiceConnection?) {
        beaconManagerConnected = false
        activity?.unbindService(serviceConnection!!)
    }

    override fun bindService(intent: Intent?, serviceConnection: ServiceConnection?, flags: Int): Boolean {
        return activity?.bindService(intent, serviceConnection!!, flags)!!
    }

    /**
     * Runs after bind. Range notifiers are replaced by this fragment, so repeated connects do not
     * register it twice. A monitor notifier closure is added, and ranging starts in the catch-all
     * region.
     */
    override fun onBeaconServiceConnect() {
        Log.d("Beacon: ", "onBeaconServiceConnect")
        beaconManager.removeAllRangeNotifiers()
        beaconManager.addRangeNotifier(this)

        beaconManagerConnected = true
        beaconManager.addMonitorNotifier(QuizChallengeFragmentOnBeaconServiceConnectClosure())

        beaconManager.startRangingBeaconsInRegion(getCurrentBeaconRegion())
    }

    /**
     * True when the content is taller than the viewport. Both heights are zero before layout, so
     * it returns false then.
     */
    internal fun isScrollViewScrollable(): Boolean {
        return scrollView.height < scrollViewChildLayout.height
    }

    companion object {
        /**
         * Gson needs this TypeToken type to deserialize the stored quiz in onCreateView.
         */
        private val QUIZ_TYPE: Type = object : TypeToken<Quiz>() {}.type
        private val CURRENT_QUIZ_KEY = "current_quiz_key"
        private val QUIZ = "quiz"
        /**
         * Argument key under which newInstance stores the challenge index that onCreateView reads
         * back.
         */
        private val CHALLENGE_INDEX = "challenge_id"
        /**
         * Passed unchanged to BeaconParser.setBeaconLayout in startBeaconRangeFinderService.
         */
        private val IBEACON_LAYOUT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"
        private val BEACON_REGION = "beacon_region"
        /**
         * Preference keys for the notification details; the non-private ones can be read outside
         * this class.
         */
        val QUIZ_TITLE = "quiz_title"
        private val CHALLENGE_TITLE = "current_challenge_title"
        private val CHALLENGE_TEXT = "current_challenge_text"
        val CHALLENGE_IMAGE = "current_challenge_image"
        val CHALLENGE_QUESTION = "current_challenge_question"
        val CHALLENGE_ID = "current_challenge_id"
        val CHALLENGE_QUIZ_ID = "current_quiz_id"
        private val PERMISSION_REQUEST_FINE_LOCATION = 1
        private val NEVER_ASK_AGAIN_FOR_PERMISSION = "never_ask_again_for_permission"
        private val ALREADY_ASKED_FOR_PERMISSION = "already_asked_for_permission"
        /**
         * Intervals in milliseconds for the fused location request built in startLocationUpdates.
         */
        private val LOCATION_UPDATE_INTERVAL = 5000L
        private val FASTEST_LOCATION_UPDATE_INTERVAL = 2000L
        /**
         * Upper bound for the beacon's estimated distance in didRangeBeaconsInRegion; a match at
         * or below it triggers the question.
         */
        private val BEACON_TRIGGER_DISTANCE = 2.0
        val ZOOM_LEVEL_TO_ADD_MARKER = 14.0f

        /**
         * The serialized quiz goes into shared preferences rather than the arguments, and only the
         * index travels as an argument; onCreateView reads both back. apply updates the in-memory
         * preferences at once, so the fragment sees the quiz even before the disk write finishes.
         */
        fun newInstance(serializedQuiz: String, challengeIndex: Int, context: Context): QuizChallengeFragment {
            val fragment = QuizChallengeFragment()
            val bundle = Bundle()
            // Set current quiz in shared preferences
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            preferences.edit().putString(CURRENT_QUIZ_KEY, serializedQuiz).apply()
            bundle.putInt(CHALLENGE_INDEX, challengeIndex)
            fragment.arguments = bundle
            return fragment
        }
    }
}
