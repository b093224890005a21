/*
 * Once the main map has loaded, zooms it to the current challenge's destination view;
 * currentChallenge must be set by then.
 */
package at.fenvaria.eventbert.ui.quiz

import com.google.android.gms.maps.GoogleMap

internal class InitMapMapLoadedCallback(val outer: QuizChallengeFragmentInitMapClosure, val googleMap: GoogleMap) : GoogleMap.OnMapLoadedCallback {
    override fun onMapLoaded() {
        googleMap.let { map ->
            outer.fragment.zoomMapToRelativeDestinationView(map, outer.fragment.currentChallenge!!)
        }
    }
}
