/*
 * Prepares the map shown in the map dialog for the given challenge. With location permission, it
 * turns on the location layer, draws the destination circle and registers a load callback that
 * hides mapLoadingIndicator. The camera-idle marker listener is registered in either case.
 */
package at.fenvaria.eventbert.ui.quiz

import android.widget.ProgressBar
import at.fenvaria.eventbert.data.Challenge
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback

internal class QuizChallengeFragmentShowMapDialogClosure(val fragment: QuizChallengeFragment, val challenge: Challenge, val mapLoadingIndicator: ProgressBar) : OnMapReadyCallback {
    override fun onMapReady(map: GoogleMap) {
        map.let {
            it.mapType = GoogleMap.MAP_TYPE_NORMAL
            if (fragment.checkIfLocationPermissionGranted()) {
                it.isMyLocationEnabled = true
                this.fragment.addDestinationCircle(it, challenge)
                it.setOnMapLoadedCallback(ShowMapDialogMapLoadedCallback(this, it))
            }
            it.setOnCameraIdleListener(ShowMapDialogCameraIdleListener(this@QuizChallengeFragmentShowMapDialogClosure, it))
        }
    }
}
