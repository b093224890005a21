/*
 * Sets up the fragment's main map when it is ready: stores it on the fragment, freezes all
 * gestures, draws the destination circle and registers the load and camera-idle listeners. Those
 * listeners reach the fragment through this object.
 */
package at.fenvaria.eventbert.ui.quiz

import android.Manifest.permission
import android.content.pm.PackageManager
import androidx.preference.PreferenceManager
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback

internal class QuizChallengeFragmentInitMapClosure(val fragment: QuizChallengeFragment) : OnMapReadyCallback {
    override fun onMapReady(map: GoogleMap) {
        // Stored first because the circle call below reads fragment.googleMap.
        fragment.googleMap = map
        map.mapType = GoogleMap.MAP_TYPE_NORMAL
        map.uiSettings.isMyLocationButtonEnabled = false
        PreferenceManager.getDefaultSharedPreferences(fragment.requireContext()).let {
            // The location layer needs this permission, so without it the map neither shows nor
            // zooms to the user's position.
            if (fragment.requireContext().checkSelfPermission(permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                map.isMyLocationEnabled = true
                fragment.zoomMapViewToCurrentLocation(map)
            }
        }
        map.uiSettings.setAllGesturesEnabled(false)
        if (fragment.currentChallenge != null && fragment.currentChallenge!!.active_region != null) {
            fragment.addDestinationCircle(fragment.googleMap!!, fragment.currentChallenge!!)
        }
        map.setOnMapLoadedCallback(InitMapMapLoadedCallback(this, map))
        map.setOnCameraIdleListener(InitMapCameraIdleListener(this, map))
    }
}
