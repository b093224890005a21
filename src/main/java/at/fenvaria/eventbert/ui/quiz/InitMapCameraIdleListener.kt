/*
 * Adds or removes the destination marker on the fragment's main map each time the camera settles,
 * depending on the zoom level. It reads and writes the fragment's mapMarker field, so this
 * listener keeps at most one such marker.
 */
package at.fenvaria.eventbert.ui.quiz

import android.util.Log
import com.google.android.gms.maps.GoogleMap

internal class InitMapCameraIdleListener(val outer: QuizChallengeFragmentInitMapClosure, val googleMap: GoogleMap) : GoogleMap.OnCameraIdleListener {
    override fun onCameraIdle() {
        googleMap.let {
            val zoomLevel = it.cameraPosition.zoom
            Log.d(outer.fragment.TAG, "Map zoom: $zoomLevel")
            if (outer.fragment.currentChallenge != null && outer.fragment.currentChallenge!!.active_region != null) {
                // A zoom below the threshold adds the marker, and a zoom at or above it removes
                // the marker, so an equal value counts as zoomed in.
                if (zoomLevel < QuizChallengeFragment.ZOOM_LEVEL_TO_ADD_MARKER) {
                    // The null check stops repeated idle events from stacking duplicate markers.
                    if (outer.fragment.mapMarker == null) {
                        val markerOptions = outer.fragment.getDestinationMarker(outer.fragment.currentChallenge!!)
                        outer.fragment.mapMarker = it.addMarker(markerOptions!!)
                    }
                } else {
                    if (outer.fragment.mapMarker != null) {
                        outer.fragment.mapMarker?.remove()
                        outer.fragment.mapMarker = null
                    }
                }
            }
        }
    }
}
