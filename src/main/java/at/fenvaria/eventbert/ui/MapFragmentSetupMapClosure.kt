package at.fenvaria.eventbert.ui

import android.content.pm.PackageManager
import at.fenvaria.eventbert.MainActivity
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback

internal class MapFragmentSetupMapClosure(private val fragment: MapFragment) : OnMapReadyCallback {
    override fun onMapReady(map: GoogleMap) {
        fragment.googleMap = map
        map.mapType = GoogleMap.MAP_TYPE_NORMAL

        // Enable location tracking if permission is granted
        if (fragment.requireContext().checkSelfPermission(
                android.Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            fragment.requestPermissions(
                arrayOf<String>(android.Manifest.permission.ACCESS_FINE_LOCATION),
                MapFragment.PERMISSION_REQUEST_CODE
            )
        } else {
            map.isMyLocationEnabled = true
        }

        map.clear()

        fragment.createBoundsAndMoveCamera()

        // Set marker click listener: opens the content of the item belonging to the clicked marker
        map.setOnMarkerClickListener { marker ->
            for (i in fragment.mapViewItems) {
                if (marker.id == i.mapViewItemHeader.markerId && i.content != null) {
                    if (i.content != null && i.content!!.size == 1) {
                        val mainActivity = fragment.activity as MainActivity
                        val baseUrl = mainActivity.getCurrentUrl(fragment.requireContext())
                        val url = baseUrl + i.content!![0].contentUrl
                        if (url.isNotEmpty()) {
                            val mainActivity = fragment.activity as MainActivity
                            mainActivity.addChildFragment(
                                ContentFragment.newInstance(
                                    i.mapViewItemHeader.title,
                                    url,
                                    null,
                                    true
                                )
                            )
                            return@setOnMarkerClickListener true
                        }
                    } else if (i.content!!.size > 1) {
                        val mainActivity = fragment.activity as MainActivity
                        mainActivity.addChildFragment(
                            ContentListFragment.newInstance(
                                ArrayList(i.content!!),
                                null,
                                i.content?.get(0)?.headerImg,
                                i.mapViewItemHeader.title,
                                ContentListFragment.Companion.ListType.DEFAULT,
                                true
                            )
                        )
                        return@setOnMarkerClickListener true
                    }
                }
            }
            false // Return true if the event was consumed, false otherwise
        }
    }
}
