package at.fenvaria.eventbert.ui.quiz

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.data.Challenge
import at.fenvaria.eventbert.data.Quiz
import at.fenvaria.eventbert.data.QuizResult
import at.fenvaria.eventbert.util.quiz.QuizAnswersRecyclerViewAdapter

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.model.Marker
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type

import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.BeaconConsumer
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.RangeNotifier
import org.altbeacon.beacon.Region

class QuizChallengeFragment : Fragment(), BeaconConsumer,
    RangeNotifier, TextView.OnEditorActionListener, QuizAnswersRecyclerViewAdapter.ItemClickListener, QuizInfoFragment.InfoFragmentDismissListener {

    private val TAG = this::class.java.simpleName

    companion object {
        val QUIZ_TYPE: Type = object : TypeToken<Quiz>() {}.type
        val CURRENT_QUIZ_KEY = "CurrentQuiz"
        val QUIZ = "Quiz"
        val CHALLENGE_INDEX = "ChallengeIndex"
        val IBEACON_LAYOUT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"
        val BEACON_REGION = "BeaconRegion"
        val QUIZ_TITLE = "QuizTitle"
        val CHALLENGE_TITLE = "ChallengeTitle"
        val CHALLENGE_TEXT = "ChallengeText"
        val CHALLENGE_IMAGE = "ChallengeImage"
        val CHALLENGE_QUESTION = "ChallengeQuestion"
        val CHALLENGE_ID = "ChallengeId"
        val CHALLENGE_QUIZ_ID = "ChallengeQuizId"
        val PERMISSION_REQUEST_FINE_LOCATION = 1
        val NEVER_ASK_AGAIN_FOR_PERMISSION = "never_ask_for_location_again"
        val ALREADY_ASKED_FOR_PERMISSION = "alreadyAskedForPermissions"
        val LOCATION_UPDATE_INTERVAL = 5000L
        val FASTEST_LOCATION_UPDATE_INTERVAL = 1000L
        val BEACON_TRIGGER_DISTANCE: Double = 7.0 // TODO calculate autmmatically? make configurable?
        val ZOOM_LEVEL_TO_ADD_MARKER = 16.5f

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

    var mapDialogMarker: Marker? = null
    private var fusedLocationClient: FusedLocationProviderClient? = null
    private var didFindBeacon = false
    private var hapticFeedback : Vibrator? = null

    var googleMap: GoogleMap? = null
    lateinit var currentChallenge: Challenge
    lateinit var beaconManager: BeaconManager
    lateinit var quizAnswerButton: TextView
    lateinit var quizResult: QuizResult
    lateinit var recyclerAdapter: QuizAnswersRecyclerViewAdapter
    lateinit var scrollView: NestedScrollView
    lateinit var scrollViewChildLayout: ConstraintLayout
    // TODO put in to data class (and create ofc)
    private var beaconManagerConnected = false

    lateinit var locationCallback: LocationCallback

    private fun showMapDialog(challenge: Challenge) {
        val mapDialog = Dialog(requireContext(), R.style.AppTheme)
        mapDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        mapDialog.setContentView(R.layout.map_dialog)

        val dialogMapView = mapDialog.findViewById<View>(R.id.dialog_map_view) as MapView
        MapsInitializer.initialize(getContext())

        dialogMapView.onCreate(mapDialog.onSaveInstanceState())
        dialogMapView.onResume()

        val progressBar = mapDialog.findViewById<ProgressBar>(R.id.mapLoadingBar)

        dialogMapView.getMapAsync(QuizChallengeFragmentShowMapDialogClosure(this, challenge, progressBar));

        mapDialog.show();

        val dismissButton = mapDialog.findViewById<TextView>(R.id.map_dismiss_button)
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

    private fun skipLocationPrecondition() {
        // Stop checking for location
        stopRangingBeacons()
        fusedLocationClient?.removeLocationUpdates(locationCallback)
        showQuestion()
    }

    fun stopRangingBeacons() {
        if (this::beaconManager.isInitialized) {
            val region = Region(BEACON_REGION, null, null, null)
            beaconManager.stopRangingBeaconsInRegion(region)
        }
    }

    // Some density magic
    private fun dpToPx(dp: Int): Int {
        val displayMetrics = Resources.getSystem().displayMetrics
        return (dp * displayMetrics.density).toInt()
    }

    private fun spToPx(sp: Float): Float {
        val displayMetrics = Resources.getSystem().displayMetrics
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, displayMetrics)
    }

    /**
     * Vibrate the device for 200ms to indicate an event
     */
    private fun runHapticFeedback() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            hapticFeedback?.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            // deprecated in API 26
            hapticFeedback?.vibrate(200)
        }
    }

    override fun onItemClick(view: View, pos: Int) {
        Log.d(TAG, "Selected answer: $pos")
        recyclerAdapter.setSelected(pos, !recyclerAdapter.isSelected(pos), view)

        if(recyclerAdapter.isAnyItemSelected) {
            unlockAnswerButton()
        } else {
            lockAnswerButton()
        }
    }

    private fun checkIfAnswerWasInput(): Boolean {
        return true
    }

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
                        val beaconUuid = beacon.id1.toString().toUpperCase()
                        if (beaconUuid == uuid
                            && beacon.id2.toString() == major.toString()
                            && beacon.id3.toString() == minor.toString()
                            && !didFindBeacon
                        ) {
                            Log.d(TAG, "Beacon: ${beacon.id2}/${beacon.id3}")
                            Log.d(TAG, "Distance: ${beacon.distance}")
                            Log.d(TAG, "Rssi: ${beacon.rssi}")

                            if (beacon.distance <= BEACON_TRIGGER_DISTANCE) {
                                Log.d(
                                    TAG, "Did find beacon in distance value (7)"
                                )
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

    override fun getApplicationContext(): Context {
        return activity?.applicationContext!!
    }

    override fun unbindService(serviceConnection: ServiceConnection?) {
        beaconManagerConnected = false
        activity?.unbindService(serviceConnection!!)
    }

    override fun bindService(intent: Intent?, serviceConnection: ServiceConnection?, flags: Int): Boolean {
        val result = activity?.bindService(intent, serviceConnection!!, flags)
        return result!!
    }

    override fun onBeaconServiceConnect() {
        Log.d("Beacon: ", "onBeaconServiceConnect")
        beaconManager.removeAllRangeNotifiers()
        beaconManager.addRangeNotifier(this)

        beaconManagerConnected = true
        beaconManager.addMonitorNotifier(QuizChallengeFragmentOnBeaconServiceConnectClosure())

        beaconManager.startRangingBeaconsInRegion(getCurrentBeaconRegion())
    }

    internal fun isScrollViewScrollable(): Boolean {
        return scrollView.height < scrollViewChildLayout.height
    }
}
