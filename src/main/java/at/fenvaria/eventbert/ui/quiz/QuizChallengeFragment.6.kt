package at.fenvaria.eventbert.ui.quiz

import android.graphics.Typeface
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Space
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.data.Challenge
import at.fenvaria.eventbert.data.QuizResult
import at.fenvaria.eventbert.util.MultiTapDetector
import at.fenvaria.eventbert.util.MyDotsIndicator
import at.fenvaria.eventbert.util.quiz.QuizAnswersRecyclerViewAdapter
import butterknife.BindView
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.maps.SupportMapFragment
import org.altbeacon.beacon.BeaconConsumer
import org.altbeacon.beacon.RangeNotifier

class QuizChallengeFragment : Fragment(), BeaconConsumer, RangeNotifier,TextView
.OnEditorActionListener, QuizAnswersRecyclerViewAdapter.ItemClickListener,
    QuizInfoFragment.InfoFragmentDismissListener {

    private lateinit var TAG : String

    @BindView(R.id.questionTextHeaderLayout)
    lateinit var questionTextHeaderLayout : ConstraintLayout

    @BindView(R.id.quizQuestionText)
    lateinit var text : TextView

    @BindView(R.id.quizQuestionLocationBasedHeader)
    lateinit var questionLocationBasedHeader : ConstraintLayout

    @BindView(R.id.quizAnswerButton)
    lateinit var quizAnswerButton: TextView

    @BindView(R.id.quizImageMapSwitchButton)
    lateinit var quizImageMapSwitchButton : ImageView

    @BindView(R.id.quizImageMapSwitchButtonSpacer)
    lateinit var quizImageMapSwitchButtonSpacer : Space

    @BindView(R.id.quizLockIconLayout)
    lateinit var quizLockIconLayout : RelativeLayout

    @BindView(R.id.quizLockIcon)
    lateinit var quizLockIcon : ImageView

    @BindView(R.id.quizTitleText)
    lateinit var titleText : TextView

    @BindView(R.id.beaconInfoScreen)
    lateinit var beaconInfoScreen : ConstraintLayout

    @BindView(R.id.locationInfoScreen)
    lateinit var locationInfoScreen : ConstraintLayout

    private var dotsIndicator : MyDotsIndicator? = null

    private lateinit var quizSkipLocationClickListener: View.OnClickListener
    private lateinit var tapDetectorCallback: (Int, Boolean) -> Unit
    private var multiTapDetector : MultiTapDetector? = null
    private var locationCallback : LocationCallback? = null
    private var infoDialogFragment : QuizInfoFragment? = null
    lateinit var currentChallenge: Challenge
    private var supportMapFragment: SupportMapFragment? = null
    private var imageFragment: QuizImageLoadingFragment? = null
    private var fusedLocationClient: FusedLocationProviderClient? = null
    lateinit var quizResult : QuizResult
    private var imageFragmentVisible = false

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

    private fun showClosedLockIcon() {
        Log.d(TAG, "showClosedLockIcon")
        quizLockIconLayout.setBackgroundResource(
            R.drawable.quiz_lock_icon_yellow_background)
        quizLockIcon.setImageResource(R.drawable.lock_alt)
        quizLockIconLayout.visibility = View.VISIBLE
        quizLockIconLayout.startAnimation(buttonBlinkAnimation)
    }

    private fun showOpenLockIcon() {
        Log.d(TAG, "showOpenLockIcon")
        quizLockIconLayout.setBackgroundResource(
            R.drawable.quiz_lock_icon_green_background)
        quizLockIcon.setImageResource(R.drawable.unlock_alt)
        quizLockIconLayout.visibility = View.VISIBLE
        quizLockIconLayout.startAnimation(buttonBlinkAnimation)
    }

    private fun hideLockIcon() {
        Log.d(TAG, "hideLockIcon")
        quizLockIconLayout.visibility = View.GONE
    }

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

    private fun showBeaconInstructions() {
        Log.d(TAG, "startRangingBeacons")
        showClosedLockIcon()
        acquireScreenLock()
        if(quizResult.beaconInfoShown == false) {
            Log.d(TAG,"showBeaconInfo")
            quizResult.beaconInfoShown = true
            saveQuizResults()
            showBeaconInfoScreen()
        }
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

    private fun showRegionInstructions() {
        Log.d(TAG, "showRegionInstructions")
        showClosedLockIcon()
        acquireScreenLock()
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

    private fun acquireScreenLock() {
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun releaseScreenLock() {
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun hideViewPagerDots() {
        dotsIndicator?.visibility = View.GONE
    }
}
