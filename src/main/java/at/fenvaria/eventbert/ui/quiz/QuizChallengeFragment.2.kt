package at.fenvaria.eventbert.ui.quiz

import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Space
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import at.fenvaria.eventbert.data.Challenge
import at.fenvaria.eventbert.data.Quiz
import at.fenvaria.eventbert.data.QuizResult
import at.fenvaria.eventbert.util.MultiTapDetector
import at.fenvaria.eventbert.util.edittext.CustomEditText
import at.fenvaria.eventbert.util.quiz.QuizAnswersRecyclerViewAdapter
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import org.altbeacon.beacon.BeaconConsumer
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.RangeNotifier

class QuizChallengeFragment : Fragment(), BeaconConsumer, RangeNotifier,
    TextView.OnEditorActionListener, QuizAnswersRecyclerViewAdapter.ItemClickListener, QuizInfoFragment.InfoFragmentDismissListener {

    var quizChallengeLayout: ConstraintLayout? = null

    lateinit var titleText: TextView
    lateinit var text: TextView
    lateinit var questionText: TextView

    lateinit var locationBasedHeaderInfoCircle: ImageView

    var quizProgressTextView: TextView? = null
    var quizProgressPointsTextView: TextView? = null

    /**
     * layout with multiple choice
     */
    lateinit var multipleChoiceLayout: RelativeLayout

    /**
     * recycler view for multiple choice layout
     */
    lateinit var multipleChoiceRecyclerView: RecyclerView
    lateinit var recyclerAdapter: QuizAnswersRecyclerViewAdapter

    lateinit var quizQuestionLayout: ConstraintLayout

    lateinit var quizLockIconLayout: RelativeLayout
    lateinit var quizLockIcon: ImageView

    /**
     * layout for text answer
     */
    lateinit var textAnswerLayout: RelativeLayout
    lateinit var textAnswer: CustomEditText

    /**
     * layout for estimation answer
     */
    lateinit var estimationAnswerLayout: RelativeLayout
    lateinit var estimationAnswer: EditText


    lateinit var beaconInfoScreen: ConstraintLayout
    lateinit var beaconInfoScreenButton: TextView

    lateinit var locationInfoScreen: ConstraintLayout
    lateinit var locationInfoScreenButton: TextView
    lateinit var quizImageMapSwitchButton: ImageView
    lateinit var quizImageMapSwitchButtonSpacer: Space
    lateinit var questionTextHeaderLayout: ConstraintLayout
    lateinit var questionLocationBasedHeader: ConstraintLayout
    lateinit var questionLocationBasedInfoTitle: TextView
    var locationTickCounter: Int = 0
    lateinit var quizAnswerButton: TextView

    lateinit var currentQuiz: Quiz

    lateinit var currentChallenge: Challenge

    /**
     * the index of the current challenge
     */
    var currentChallengeIndex = 0

    var infoDialogFragment: QuizInfoFragment? = null

    var unlockedAnswerButton = true

    /**
     * all quiz progress is tracked in this
     * quizResult object
     */
    lateinit var quizResult: QuizResult

    /**
     * used to detect multiple taps
     */
    var multiTapDetector: MultiTapDetector? = null

    /**
     * whether the keyboard was open
     */
    var keyboardWasOpen = false

    /**
     * dialogs
     */
    var skipQuestionDialog: AlertDialog? = null
    var questionAnsweredDialog: AlertDialog? = null

    /**
     * this marker is used to point at the current location based
     * quiz location.
     */
    var mapMarker: com.google.android.gms.maps.model.Marker? = null
    var mapDialogMarker: com.google.android.gms.maps.model.Marker? = null

    /**
     * beacon observer
     */
    lateinit var beaconManager: BeaconManager
    var beaconManagerConnected = false
    var didFindBeacon = false

    /**
     * was the location of the beacon found (can be received with location or beacon)
     */
    var quizLocationFound = false


    /**
     * location tracking
     */
    var fusedLocationClient: FusedLocationProviderClient? = null
    var locationRequest: LocationRequest? = null
}
