package at.fenvaria.eventbert.ui.quiz

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.Challenge
import at.fenvaria.eventbert.data.Quiz
import at.fenvaria.eventbert.data.QuizAnswer
import at.fenvaria.eventbert.data.QuizResult
import at.fenvaria.eventbert.util.MyDotsIndicator
import at.fenvaria.eventbert.util.OnSwipeTouchListener
import at.fenvaria.eventbert.util.edittext.CustomEditText
import at.fenvaria.eventbert.util.quiz.QuizAnswersRecyclerViewAdapter
import com.google.gson.Gson
import org.altbeacon.beacon.BeaconConsumer
import org.altbeacon.beacon.RangeNotifier
import java.util.Objects

class QuizChallengeFragment : Fragment(), BeaconConsumer, RangeNotifier,
    TextView.OnEditorActionListener, QuizAnswersRecyclerViewAdapter.ItemClickListener,
    QuizInfoFragment.InfoFragmentDismissListener {


    /**
     * Container of all quiz related data, holds all challenges
     */
    lateinit var currentQuiz: Quiz

    /**
     * Represents the quizResult for the current quiz
     */
    lateinit var quizResult: QuizResult

    /**
     * Holds a reference to the current displayed challenge of the quiz
     */
    lateinit var currentChallenge: Challenge


    lateinit var recyclerAdapter: QuizAnswersRecyclerViewAdapter

    /**
     * Reference to the textAnswer Field, (to read its content)
     */
    lateinit var textAnswer: CustomEditText

    /**
     * Reference to the input field of an estimation challenge
     */
    lateinit var estimationAnswer: EditText

    /**
     * Reference to the ConstraintLayout of the current Fragment
     */
    private var quizChallengeLayout: ConstraintLayout? = null

    /**
     * Reference to the fragment which loads all images
     */
    var imageFragment: QuizImageLoadingFragment? = null

    /**
     * Reference to the indicator view witch shows how many active tabs of the layout are available
     */
    private var dotsIndicator: MyDotsIndicator? = null

    /**
     * Reference to the RelativeLayout which intercepts clicks and swipes on the quizChallengeLayout
     */
    private var scrollInterceptorView: RelativeLayout? = null

    private fun requestPermission() {
        quizResult.alreadyAskedForPermission = true
        saveQuizResults()
        requestPermissions(
            Array(1) { "" }.apply { this[0] = android.Manifest.permission.ACCESS_FINE_LOCATION },
            QuizFragment.PERMISSION_REQUEST_FINE_LOCATION
        )
    }

    private fun redirectUserToPermissionSettings() {
        val i = Intent()
        i.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        val uri = Uri.fromParts("package", this.requireActivity().packageName, null)
        i.data = uri
        this.requireContext().startActivity(i)
    }

    private fun redirectUserToLocationSettings() {
        val i = Intent()
        i.action = Settings.ACTION_LOCATION_SOURCE_SETTINGS
        this.requireContext().startActivity(i)
    }

    internal fun checkIfLocationPermissionGranted(): Boolean {

        val isPermissionGranted = this.requireContext()
            .checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

        if (isPermissionGranted) {
            removePermissionNeverAskAgainFlag()
        }
        return isPermissionGranted
    }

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

    private fun removePermissionNeverAskAgainFlag() {
        PreferenceManager.getDefaultSharedPreferences(requireContext())
            .edit()
            .putBoolean(NEVER_ASK_AGAIN_FOR_PERMISSION, false)
            .apply()
    }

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

        if (SyncManager.styling != null) {
            val selectedDrawable =
                ResourcesCompat.getDrawable(resources, dotsIndicator?.selectedDotResource!!, null)
            val unselectedDrawable =
                ResourcesCompat.getDrawable(resources, dotsIndicator?.unselectedDotResource!!, null)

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

            dotsIndicator?.setDrawables(
                selectedDrawable!!,
                unselectedDrawable!!,
                selectedDrawable,
                unselectedDrawable
            )
        }
    }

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

    private fun saveAnswer(challenge: Challenge, points: Int, skip: Boolean = false) {

        val answer = QuizAnswer(challenge.id, challenge.type, points)

        if (!skip) {
            when (currentChallenge.type) {
                "text" -> {
                    answer.textAnswer = textAnswer.text.toString()
                }
                "multiple_choice" -> {
                    answer.choices = ArrayList()
                    var i = 0
                    for (selected in recyclerAdapter.choices) {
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
                        answer.estimationAnswer = estimationAnswer.text.toString().toDouble()
                    } catch (e: NumberFormatException) {
                        answer.estimationAnswer = 0.0
                    }
                }
            }
        }

        answer.points = points
        if (currentChallenge.points == points) {
            quizResult.correctAnswers++
        }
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

        scrollInterceptorView?.setOnTouchListener(null)

        // Forwards a click on the interceptor to the visible image, otherwise opens the map dialog
        scrollInterceptorView?.setOnClickListener { //click has been redirected
            Log.d(TAG, "scrollInterceptor.onCLick")
            if (imageFragmentVisible) {
                Log.d(TAG, "imageFragmentVisible: $imageFragment")
                imageFragment?.imageView?.callOnClick()
            } else {
                showMapDialog(currentChallenge)
            }
        }

        //listener for the left and right swipes
        scrollInterceptorView?.setOnTouchListener(object :
            OnSwipeTouchListener(requireContext()) {
            override fun onSwipeRight(): Boolean { //right swipe
                Log.d(TAG, "scrollInterceptor.onSwipeRight")
                if (!imageFragmentVisible) {
                    navigateToQuizLayout(true)
                    quizImageMapSwitchButton.setImageResource(R.drawable.switch_to_map)
                    quizImageMapSwitchButton.startAnimation(buttonBlinkAnimation)
                }
                return true
            }

            override fun onSwipeLeft(): Boolean { //left swipe
                Log.d(TAG, "scrollInterceptor.onSwipeLeft")
                if (imageFragmentVisible) {
                    navigateToMapLayout(true)
                    quizImageMapSwitchButton.setImageResource(R.drawable.switch_to_image)
                    quizImageMapSwitchButton.startAnimation(buttonBlinkAnimation)
                }
                return true
            }
        })

        //switch the layout when a dot is selected
        dotsIndicator!!.setOnSelectListener { selectedIndex: Int ->
            when (selectedIndex) {
                0 -> {
                    navigateToQuizLayout(true)
                }
                1 -> {
                    navigateToMapLayout(true)
                }
            }
        }
    }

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
                return false
            }
        })
    }

    /**
     * Sets the boolean value for the current quiz id in the sharedpreferences.
     * Pauses or resumes the selected quiz.
     */
    fun setQuizPaused(state: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(requireContext())
            .edit()
            .putBoolean(String.format(QuizFragment.QUIZ_PAUSED, currentQuiz.id), state)
            .apply()
    }
}
