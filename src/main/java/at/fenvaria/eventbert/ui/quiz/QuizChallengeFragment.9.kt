package at.fenvaria.eventbert.ui.quiz

import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.graphics.Color
import android.location.Criteria
import android.location.Location
import android.location.LocationManager
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.data.Challenge
import at.fenvaria.eventbert.util.edittext.CustomEditText
import at.fenvaria.eventbert.util.quiz.QuizAnswersRecyclerViewAdapter
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import org.altbeacon.beacon.BeaconConsumer
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.BeaconParser
import org.altbeacon.beacon.RangeNotifier

class QuizChallengeFragment() : Fragment(), BeaconConsumer, RangeNotifier,
    TextView.OnEditorActionListener, QuizAnswersRecyclerViewAdapter.ItemClickListener,
    QuizInfoFragment.InfoFragmentDismissListener {

    val TAG = QuizChallengeFragment::class.java.simpleName

    private var circle: Circle? = null

    // Bluetooth Beacons
    lateinit var beaconManager: BeaconManager


    // UI views
    lateinit var questionText: TextView
    lateinit var questionLocationBasedInfoTitle: TextView
    lateinit var textAnswerLayout: RelativeLayout
    lateinit var multipleChoiceLayout: RelativeLayout
    lateinit var estimationAnswerLayout: RelativeLayout
    lateinit var textAnswer: CustomEditText
    lateinit var locationBasedHeaderInfoCircle: ImageView
    lateinit var estimationAnswer: EditText

    private lateinit var infoButtonLocationClickListener: View.OnClickListener
    private lateinit var infoButtonBeaconClickListener: View.OnClickListener
    private lateinit var permissionSettingsButtonClickListener: View.OnClickListener
    private lateinit var locationServicesWarningClickListener: View.OnClickListener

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
        Log.d(TAG, "showLocationHeaderText")
        val backgroundColor = Color.parseColor("#80000000")
        questionLocationBasedInfoTitle.setTextColor(backgroundColor)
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

    private fun showLocationPermissionHeaderWarning() {
        Log.d(TAG, "showWarningHeaderText")
        questionLocationBasedInfoTitle.text = getString(R.string.question_location_header_info_warning)
        questionLocationBasedInfoTitle.setTextColor(Color.RED)
        questionLocationBasedInfoTitle.letterSpacing = 0.0f
        locationBasedHeaderInfoCircle.setImageResource(R.drawable.settings_button)
        locationBasedHeaderInfoCircle.setOnClickListener(permissionSettingsButtonClickListener)
    }

    private fun showLocationServiceHeaderWarning() {
        Log.d(TAG, "showLocationServiceHeaderWarning")
        questionLocationBasedInfoTitle.text = getString(R.string.question_location_services_deactivated)
        questionLocationBasedInfoTitle.setTextColor(Color.RED)
        questionLocationBasedInfoTitle.letterSpacing = 0.0f
        locationBasedHeaderInfoCircle.setImageResource(R.drawable.settings_button)
        locationBasedHeaderInfoCircle.setOnClickListener(locationServicesWarningClickListener)
    }

    private fun hideKeyboard(view: View) {
        val imm: InputMethodManager? = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
    }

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
        Log.d(TAG,"Binding Beacon Manager")
        // check if bluetooth is enabled
        val bluetoothAdapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if(!bluetoothAdapter.isEnabled) {
            Log.d(TAG,"enabling bluetooth")
            bluetoothAdapter.enable()
        }
        // start Beacon Manager
        beaconManager = BeaconManager.getInstanceForApplication(requireContext())
        beaconManager.beaconParsers.clear()
        val layout = BeaconParser()
        layout.setBeaconLayout(IBEACON_LAYOUT)
        beaconManager.beaconParsers.add(layout)
        beaconManager.setForegroundScanPeriod(300L)
        beaconManager.bind(this)
    }

    private fun getCurrentBeaconRegion():org.altbeacon.beacon.Region {
        return org.altbeacon.beacon.Region(BEACON_REGION, null, null, null)
    }

    // Map Functions
    fun addDestinationCircle(map:GoogleMap, challenge: Challenge) {
        val circleOptions:CircleOptions = CircleOptions()
            .center(LatLng(challenge.active_region!!.latitude,challenge.active_region!!.longitude))
            .radius(challenge.active_region!!.range.toDouble())
            .strokeWidth(2f)
            .strokeColor(ContextCompat.getColor(requireContext(), R.color.map_circle_stroke_color))
            .fillColor(ContextCompat.getColor(requireContext(), R.color.map_circle_fill_color))

        circle?.remove()

        circle = map.addCircle(circleOptions)
    }

    fun getDestinationMarker(challenge: Challenge):MarkerOptions? {
        var markerOptions:MarkerOptions? = MarkerOptions()
        if (challenge.active_region!=null){
            markerOptions?.position(LatLng(challenge.active_region?.latitude!!, challenge.active_region?.longitude!!))
        } else {
            markerOptions = null
        }
        return markerOptions
    }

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
                val padding:Int = (challenge.active_region!!.range +10).toInt()
                val displayMetrics = resources.displayMetrics
                val height = spToPx(200f).toInt()

                val cameraUpdate: CameraUpdate =
                    CameraUpdateFactory
                        .newLatLngBounds(mapLatLngBounds, displayMetrics.widthPixels-(dpToPx(24)), height,padding)
                googleMap.animateCamera(cameraUpdate)
            }
        }
    }

    fun cancelLocationReachedNotification() {
        val notificationManager = requireContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        with(notificationManager) {
            cancel(23456789)
            cancel(3456789)
        }
    }

    companion object {

        private lateinit var IBEACON_LAYOUT: String
        private lateinit var BEACON_REGION: String
    }
}
