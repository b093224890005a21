/*
 * Finishes map setup once the Google map is ready. It stores the map on the fragment, then either
 * asks for fine-location permission or turns on the my-location layer. It clears old overlays,
 * lets the fragment place the camera, and installs a marker click handler. That handler matches a
 * clicked marker to an entry of the fragment's mapViewItems by marker id and, through the hosting
 * MainActivity, opens one content page or a content list.
 */
package at.fenvaria.eventbert.ui

import android.content.pm.PackageManager
import at.fenvaria.eventbert.MainActivity
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback

internal class MapFragmentSetupMapClosure(private val fragment: MapFragment) : OnMapReadyCallback {
    override fun onMapReady(map: GoogleMap) {
        // Stored on the fragment, which is the only way this callback hands the map back to
        // fragment code.
        fragment.googleMap = map
        map.mapType = GoogleMap.MAP_TYPE_NORMAL

        // Enable location tracking if permission is granted
        if (fragment.requireContext().checkSelfPermission(
                android.Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Without the permission, the request is made by the fragment with
            // PERMISSION_REQUEST_CODE, so the location layer stays off here and the answer arrives
            // in the fragment's permission result callback.
            fragment.requestPermissions(
                arrayOf<String>(android.Manifest.permission.ACCESS_FINE_LOCATION),
                MapFragment.PERMISSION_REQUEST_CODE
            )
        } else {
            map.isMyLocationEnabled = true
        }

        // Removes any markers or shapes already on the map before the camera is placed.
        map.clear()

        fragment.createBoundsAndMoveCamera()

        // Set marker click listener: opens the content of the item belonging to the clicked marker
        map.setOnMarkerClickListener { marker ->
            for (mapViewItem in fragment.mapViewItems) {
                // Only a marker whose id equals an item's stored markerId, and whose item has a
                // content list, is handled; an empty content list matches neither branch below.
                if (marker.id == mapViewItem.mapViewItemHeader.markerId && mapViewItem.content != null) {
                    if (mapViewItem.content != null && mapViewItem.content!!.size == 1) {
                        val mainActivity = fragment.activity as MainActivity
                        val baseUrl = mainActivity.getCurrentUrl(fragment.requireContext())
                        // The single entry's contentUrl is appended to the base URL that
                        // MainActivity returns for the current context.
                        val url = baseUrl + mapViewItem.content!![0].contentUrl
                        if (url.isNotEmpty()) {
                            mainActivity.addChildFragment(
                                ContentFragment.newInstance(
                                    mapViewItem.mapViewItemHeader.title,
                                    url,
                                    null,
                                    true
                                )
                            )
                            return@setOnMarkerClickListener true
                        }
                    } else if (mapViewItem.content!!.size > 1) {
                        val mainActivity = fragment.activity as MainActivity
                        // With two or more entries the whole list is copied into an ArrayList and
                        // shown as a list, headed by the first entry's header image and the item's
                        // title.
                        mainActivity.addChildFragment(
                            ContentListFragment.newInstance(
                                ArrayList(mapViewItem.content!!),
                                null,
                                mapViewItem.content?.get(0)?.headerImg,
                                mapViewItem.mapViewItemHeader.title,
                                ContentListFragment.Companion.ListType.DEFAULT,
                                true
                            )
                        )
                        return@setOnMarkerClickListener true
                    }
                }
            }
            // Reached when no item matched or a matched item had nothing to open, so the map
            // applies its default marker behaviour.
            false // Return true if the event was consumed, false otherwise
        }
    }
}
