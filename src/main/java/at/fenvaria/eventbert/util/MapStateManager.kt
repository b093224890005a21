/*
 * Persists a GoogleMap's camera position and map type in a private SharedPreferences file and
 * reads them back. saveMapState writes all six values in one asynchronous apply.
 * savedCameraPosition rebuilds a CameraPosition from the stored floats, and savedMapType returns
 * the stored type. Until saveMapState has run once, the getters return null or the normal map type
 * instead of saved values.
 */
package at.fenvaria.eventbert.util

import android.content.Context
import android.content.SharedPreferences
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng

/**
 * Saves the camera position and map type of a GoogleMap in the SharedPreferences and restores them
 */
class MapStateManager(context: Context) {

    private val mapStatePrefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun saveMapState(map: GoogleMap) {
        val position = map.cameraPosition
        // Latitude and longitude are narrowed to Float, so a restored target keeps only about
        // seven significant digits.
        mapStatePrefs.edit()
            .putFloat(LATITUDE, position.target.latitude.toFloat())
            .putFloat(LONGITUDE, position.target.longitude.toFloat())
            .putFloat(ZOOM, position.zoom)
            .putFloat(TILT, position.tilt)
            .putFloat(BEARING, position.bearing)
            .putInt(MAPTYPE, map.mapType)
            .apply()
    }

    /**
     * the saved camera position, null if none was saved
     */
    val savedCameraPosition: CameraPosition?
        get() {
            // Only latitude is checked, because saveMapState writes every key together, so
            // latitude's presence stands for a complete save.
            if (!mapStatePrefs.contains(LATITUDE)) {
                return null
            }
            val target = LatLng(
                mapStatePrefs.getFloat(LATITUDE, 0f).toDouble(),
                mapStatePrefs.getFloat(LONGITUDE, 0f).toDouble()
            )
            return CameraPosition(
                target,
                mapStatePrefs.getFloat(ZOOM, 0f),
                mapStatePrefs.getFloat(TILT, 0f),
                mapStatePrefs.getFloat(BEARING, 0f)
            )
        }

    /**
     * Falls back to MAP_TYPE_NORMAL until a map type has been saved.
     */
    val savedMapType: Int
        get() = mapStatePrefs.getInt(MAPTYPE, GoogleMap.MAP_TYPE_NORMAL)

    companion object {
        private const val PREFS_NAME = "mapCameraState"
        private const val LATITUDE = "latitude"
        private const val LONGITUDE = "longitude"
        private const val ZOOM = "zoom"
        private const val TILT = "tilt"
        private const val BEARING = "bearing"
        private const val MAPTYPE = "maptype"
    }
}
