/*
 * Adds or removes the destination marker on the map dialog when its camera settles, depending on
 * zoom. It uses the fragment's mapDialogMarker field, so this listener's marker is kept apart from
 * the main map's marker.
 */
package at.fenvaria.eventbert.ui.quiz

import android.util.Log
import com.google.android.gms.maps.GoogleMap

internal class ShowMapDialogCameraIdleListener(val outer: QuizChallengeFragmentShowMapDialogClosure, val googleMap: GoogleMap) : GoogleMap.OnCameraIdleListener {
    override fun onCameraIdle() {
        googleMap.let {
            val zoomLevel = it.cameraPosition.zoom
            Log.d(outer.fragment.TAG, "Map zoom: $zoomLevel")
            // The marker is built from the fragment's currentChallenge, not from the challenge
            // held by the dialog closure.
            if (outer.fragment.currentChallenge != null && outer.fragment.currentChallenge!!.active_region != null) {
                // Zoom below the threshold adds the marker, and zoom at or above it removes the
                // marker; an equal value counts as zoomed in.
                if (zoomLevel < QuizChallengeFragment.ZOOM_LEVEL_TO_ADD_MARKER) {
                    // Checking for an existing marker stops repeated idle events from adding
                    // duplicates.
                    if (outer.fragment.mapDialogMarker == null) {
                        val markerOptions = outer.fragment.getDestinationMarker(outer.fragment.currentChallenge!!)
                        outer.fragment.mapDialogMarker = it.addMarker(markerOptions!!)
                    }
                } else {
                    if (outer.fragment.mapDialogMarker != null) {
                        outer.fragment.mapDialogMarker?.remove()
                        outer.fragment.mapDialogMarker = null
                    }
                }
            }
        }
    }
}
