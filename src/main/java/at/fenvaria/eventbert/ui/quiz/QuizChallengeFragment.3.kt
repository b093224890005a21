package at.fenvaria.eventbert.ui.quiz

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Vibrator
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.ScaleAnimation
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.SyncFlagManager
import at.fenvaria.eventbert.data.Challenge
import at.fenvaria.eventbert.data.Quiz
import at.fenvaria.eventbert.data.QuizResult
import at.fenvaria.eventbert.util.MultiTapDetector
import at.fenvaria.eventbert.util.edittext.DispatchKeyEventListener
import at.fenvaria.eventbert.util.quiz.QuestionAnsweredListener
import at.fenvaria.eventbert.util.quiz.QuizAnswersRecyclerViewAdapter
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import org.altbeacon.beacon.BeaconConsumer
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.RangeNotifier
import org.altbeacon.beacon.Region

class QuizChallengeFragment : Fragment(),
    BeaconConsumer, RangeNotifier, TextView.OnEditorActionListener,
    QuizAnswersRecyclerViewAdapter.ItemClickListener, QuizInfoFragment.InfoFragmentDismissListener {
    lateinit var beaconManager: BeaconManager
    var challengeAnsweredListener: QuestionAnsweredListener? = null
    lateinit var currentChallenge: Challenge
    private var currentChallengeIndex = 0
    lateinit var currentQuiz: Quiz
    private var fusedLocationClient: FusedLocationProviderClient? = null
    var hapticFeedback: Vibrator? = null
    private var infoDialogFragment: QuizInfoFragment? = null
    private var multiTapDetector: MultiTapDetector? = null
    lateinit var quizAnswerButton: TextView
    lateinit var quizResult: QuizResult
    private var skipQuestionDialog: AlertDialog? = null
    private var supportMapFragment: SupportMapFragment? = null
    lateinit var text: TextView

    val TAG: String = QuizChallengeFragment::class.java.simpleName

    val quizAnswerClickListener: View.OnClickListener
    val quizSkipLocationClickListener: View.OnClickListener
    val quizSkipQuestionClickListener: View.OnClickListener
    val switchImageMapClickListener: View.OnClickListener
    val floatingScrollButtonClickListener: View.OnClickListener

    val nestedOnScrollChangeListener = NestedScrollView.OnScrollChangeListener { v, _, scrollTop, _, oldScrollTop ->
        if (progressTextView.visibility == View.VISIBLE && scrollTop<oldScrollTop && oldScrollTop-scrollTop>50 && scrollTop>0) {
            progressTextView.startAnimation(getFabFadeOutAnimation(progressTextView))
        }
        if (!achievementButton.isVisible && scrollTop<oldScrollTop && oldScrollTop-scrollTop>50 && scrollTop>0) {
            achievementButton.show()
        }
        else if(scrollTop>oldScrollTop && scrollTop-oldScrollTop>20)
        {
            achievementButton.addOnVisibilityChangedListener(object : FloatingActionButton.OnVisibilityChangedListener() {
                override fun onShown(fab: FloatingActionButton) {
                    super.onShown(fab)
                }

                override fun onHidden(fab: FloatingActionButton) {
                    super.onHidden(fab)
                    containerLinearLayout.findViewById<View>(R.id.progressTextView).visibility = View.VISIBLE
                    containerLinearLayout.findViewById<View>(R.id.progressIndicator).visibility = View.VISIBLE
                }
            })

            if(achievementButton.isShown) achievementButton.hide()
        }

        if(scrollTop == 0){
            progressTextView.visibility = View.VISIBLE
        }
    }

    val infoButtonLocationClickListener: View.OnClickListener
    val infoButtonBeaconClickListener: View.OnClickListener
    val permissionSettingsButtonClickListener: View.OnClickListener
    val locationServicesWarningClickListener: View.OnClickListener
    val editTextDispatchKeyEventListener: DispatchKeyEventListener
    private val tapDetectorCallback: (Int, Boolean) -> Unit

    /**
     * Fade out animation that hides the given view when it ends
     */
    private fun getFabFadeOutAnimation(view : View) : AlphaAnimation{
        val anim = AlphaAnimation(1.0f, 0.0f)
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
        val animation = ScaleAnimation(1.0f, 1.0f, 1.1f, 1.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        animation.duration = 100
        val animation1 = ScaleAnimation(1.1f, 1.1f, 1.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        animation1.duration = 100
        val set = AnimationSet(false)
        set.addAnimation(animation)
        set.addAnimation(animation1)
        return set
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d(TAG, "onCreateView")
        val view = inflater.inflate(R.layout.quiz_challenge_fragment_new, container, false)
        SyncFlagManager.setQuizInProgressFlag(requireContext())

        val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val gson = Gson()
        currentQuiz = gson.fromJson(
            prefs.getString(CURRENT_QUIZ_KEY, ""),
            QUIZ_TYPE
        )
        currentChallengeIndex = arguments?.getInt(CHALLENGE_INDEX)!!

        try {
            currentChallenge = currentQuiz.challenges!![currentChallengeIndex]
        } catch (e: IndexOutOfBoundsException) {
            Log.d(TAG, "Challenge index to resume quiz is invalid. Restart at first challenge.")
            if (!currentQuiz.challenges.isNullOrEmpty()) {
                currentChallenge = currentQuiz.challenges!![0]
            }
        }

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

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        Log.d(TAG, "onPermissionResult code: $requestCode")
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

        quizAnswerButton.setOnClickListener(quizAnswerClickListener)

        // Remove last_notified_challenge_location flag when quiz actually starts
        prefs.edit().remove("last_notified_challenge_location").apply()

        // init multi tapping for beacon/location tasks
        if (currentChallenge.active_beacon_region != null) {
            hideMapView()
            showBeaconInstructions()
            multiTapDetector = MultiTapDetector(text, tapDetectorCallback)
        } else if (currentChallenge.active_region != null) {
            showRegionInstructions()
            multiTapDetector = MultiTapDetector(text, tapDetectorCallback)
        } else{
            showQuestion()
        }
    }

    /**
     * Stores the current quiz and challenge details for notifications
     */
    private fun storeCurrentChallengeDetailsForNotification() {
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
            val region = Region(BEACON_REGION, null, null, null)
            beaconManager.stopRangingBeaconsInRegion(region)
        }
        supportMapFragment?.onPause()
        skipQuestionDialog?.dismiss()
        infoDialogFragment?.dismiss()
        releaseScreenLock()
        super.onPause()
    }

     /**
     * Lifecycle method, called when exiting a quiz game
     */
    override fun onDestroy() {
        Log.d(TAG, "onDestroy")

        SyncFlagManager.removeQuizInProgressFlag(requireContext())

        if (::beaconManager.isInitialized) {
            beaconManager.unbind(this)
        }

        val currentActivity = requireActivity()
        currentActivity.window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
        )
        super.onDestroy()
    }

    companion object {
        private val QUIZ_TYPE: Type = object : TypeToken<Quiz?>() {}.type  // Object reference for gson serializer token usage
        private const val CURRENT_QUIZ_KEY = "currentQuiz"  // Preferences key of the stored current quiz
        private const val CHALLENGE_INDEX = "challengeIndex"  // Arguments key of the current challenge index
        private const val BEACON_REGION = "beaconRegion"  // Unique id of the ranged beacon region
        private const val QUIZ_TITLE = "quiz_title"
        private const val CHALLENGE_TITLE = "challenge_title"
        private const val CHALLENGE_IMAGE = "challenge_image"
        private const val CHALLENGE_QUESTION = "challenge_question"
        private const val CHALLENGE_QUIZ_ID = "challenge_quiz_id"
        private const val CHALLENGE_ID = "challenge_id"
        private const val PERMISSION_REQUEST_FINE_LOCATION = 200  // request code of the fine location permission request
    }
}
