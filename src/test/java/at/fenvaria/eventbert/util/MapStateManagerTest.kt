/*
 * Checks that MapStateManager keeps a GoogleMap's camera position and map type, so that a new
 * MapStateManager on the same context reads them back. When nothing was saved, it gives no
 * position and the normal map type. The GoogleMap wraps a reflective proxy of its delegate
 * interface, so no map is ever rendered.
 */
package at.fenvaria.eventbert.util

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MapStateManagerTest {

    private val context = ApplicationProvider.getApplicationContext<Application>()

    /** a GoogleMap whose map delegate (normally the Play services map) answers the camera position and map type */
    private fun googleMap(position: CameraPosition, mapType: Int): GoogleMap {
        // Only getCameraPosition and getMapType are answered; any other call on the delegate
        // throws, which fails the test.
        val delegate = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IGoogleMapDelegate::class.java)) { _, method, _ ->
            when (method.name) {
                "getCameraPosition" -> position
                "getMapType" -> mapType
                else -> throw UnsupportedOperationException(method.name)
            }
        } as IGoogleMapDelegate
        return GoogleMap(delegate)
    }

    @Test
    fun nothingSavedGivesNoPosition() {
        // Robolectric gives each test a fresh application, so nothing saved by the other test is
        // seen here.
        assertNull(MapStateManager(context).savedCameraPosition)
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, MapStateManager(context).savedMapType)
    }

    @Test
    fun savedCameraPositionAndMapTypeAreRestored() {
        val position = CameraPosition(LatLng(48.2082, 16.3738), 15.5f, 30f, 90f)
        MapStateManager(context).saveMapState(googleMap(position, GoogleMap.MAP_TYPE_SATELLITE))

        val restored = MapStateManager(context)
        val saved = restored.savedCameraPosition!!
        assertEquals(48.2082, saved.target.latitude, 1e-5)
        assertEquals(16.3738, saved.target.longitude, 1e-5)
        assertEquals(15.5f, saved.zoom, 0f)
        assertEquals(30f, saved.tilt, 0f)
        assertEquals(90f, saved.bearing, 0f)
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, restored.savedMapType)
    }
}
