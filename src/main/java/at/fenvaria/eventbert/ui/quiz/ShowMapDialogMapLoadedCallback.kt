/*
 * Once the dialog map has loaded, hides its loading spinner and zooms the map to the user's
 * current location.
 */
package at.fenvaria.eventbert.ui.quiz

import android.view.View
import com.google.android.gms.maps.GoogleMap

internal class ShowMapDialogMapLoadedCallback(val outer: QuizChallengeFragmentShowMapDialogClosure, val googleMap: GoogleMap) : GoogleMap.OnMapLoadedCallback {
    override fun onMapLoaded() {
        googleMap.let {
            outer.mapLoadingIndicator.visibility = View.GONE
            outer.fragment.zoomMapViewToCurrentLocation(it)
        }
    }
}
