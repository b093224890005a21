/*
 * Shows synced map items as markers on a Google map and registers location proximity alerts for
 * them. Item lists arrive either from the cached SyncManager list in onResume or through the sync
 * success and failure callbacks. Each path ends in setupMap, which requests the map, and in
 * setProximityAlerts, which rebuilds the alerts after a delay. The camera position is saved in
 * onPause and restored before markers are fitted. On destroy, alerts are cancelled and the sync
 * callback is deregistered.
 */
package at.fenvaria.eventbert.ui

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Criteria
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.MapViewItemSyncCallback
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.mapviewitem.MapViewItem
import at.fenvaria.eventbert.data.mapviewitem.MapViewItemDto
import at.fenvaria.eventbert.notification.ProximityReceiver
import at.fenvaria.eventbert.util.MapStateManager

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter
import org.joda.time.format.ISODateTimeFormat

import retrofit2.Call
import retrofit2.Response

/**
 * Implements the sync callback so that SyncManager can hand over fetched items; it is registered
 * in onCreate and deregistered in onDestroy.
 */
class MapFragment : Fragment(), MapViewItemSyncCallback {

        /**
         * Stays null until the asynchronous map delivery sets it, so setupMap uses null to decide
         * whether the map still has to be requested.
         */
        var googleMap: GoogleMap? = null
        lateinit var map: SupportMapFragment
        /**
         * Replaced wholesale with SyncManager's list on resume and on each sync callback; both
         * marker drawing and alert setup read it.
         */
        var mapViewItems: MutableList<MapViewItem> = mutableListOf()

    /**
     * Collects every PendingIntent handed to LocationManager so that cancelAllProximityAlerts can
     * remove each of them.
     */
    var pendingProximityAlerts = arrayListOf<PendingIntent>()

    val dtfWithoutMillies = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss")
    /**
     * Accepts offsets but no fraction of a second, for example 2022-01-19T11:46:15+01:00.
     */
    val dtf: DateTimeFormatter = ISODateTimeFormat.dateTimeNoMillis()

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(javaClass.simpleName, "onCreate")

        SyncManager.registerMapViewItemCallback(this)

        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        Log.d(javaClass.simpleName, "onCreateView")

        val view = inflater.inflate(R.layout.map_fragment, container, false)

        // the map is a nested fragment, so it has to be looked up in childFragmentManager
        val fragment = childFragmentManager.findFragmentById(R.id.mapViewFragment)
        // The cast throws if the layout holds no SupportMapFragment under that id, so the layout
        // and this line must change together.
        map = fragment as SupportMapFragment

        return view
    }


    /**
     * With refreshMap true the map is requested again even when it already exists, which lets new
     * items redraw markers; otherwise an existing map is left as it is.
     */
    private fun setupMap(refreshMap: Boolean = false) {
        Log.d(javaClass.simpleName, "in setupMap")

        // when map already up, we can skip this
        if (googleMap == null || refreshMap){
            // the map is delivered asynchronously to the callback
            map.getMapAsync(MapFragmentSetupMapClosure(this))
        }
    }

    // calculate all map markers and zoom the map accordingly
    internal fun createBoundsAndMoveCamera(){

        // Non-empty lists fit the camera to markers; an empty list falls through to centering on
        // the device location instead.
        if (mapViewItems.isNotEmpty()) {

            // Build bounds for all map markers, moves camera for overlay of all markers
            val builder = LatLngBounds.Builder()

            for (mapViewItem in mapViewItems) {

                // Items where either coordinate is exactly 0.0 are skipped, so (48.2, 0.0) gets no
                // marker.
                if (mapViewItem.mapViewItemHeader.latitude != 0.0 && mapViewItem.mapViewItemHeader.longitude != 0.0){

                    Log.d(javaClass.simpleName, "=================")
                    Log.d(javaClass.simpleName, "MapViewItem:    " + mapViewItem.mapViewItemHeader.title)
                    Log.d(javaClass.simpleName, "isDeleted:      " + mapViewItem.mapViewItemHeader.deleted)

                    if (!mapViewItem.mapViewItemHeader.deleted) {

                        // Items lacking either date are never drawn, even when they are not
                        // deleted.
                        if (mapViewItem.mapViewItemHeader.publishDate != null && mapViewItem.mapViewItemHeader.unpublishDate != null) {

                            val publishDate = parseDateTimeString(mapViewItem.mapViewItemHeader.publishDate!!)
                            val unpublishDate = parseDateTimeString(mapViewItem.mapViewItemHeader.unpublishDate!!)

                            Log.d(javaClass.simpleName, "publishDate:    " + publishDate)
                            Log.d(javaClass.simpleName, "unpublishDate:  " + unpublishDate)

                            // Both bounds are strict. A date that failed to parse becomes the time
                            // of parsing, which never lies after now, so an unparseable
                            // unpublishDate always hides the item.
                            if (publishDate.isBeforeNow && unpublishDate.isAfterNow) {

                                Log.d(javaClass.simpleName, "MapViewItem IS shown")

                                val mapViewItemPos = LatLng(
                                    mapViewItem.mapViewItemHeader.latitude,
                                    mapViewItem.mapViewItemHeader.longitude
                                )
                                // googleMap must already be non-null here, or this throws.
                                var marker = googleMap!!.addMarker(
                                    MarkerOptions()
                                        .position(mapViewItemPos)
                                        .title(mapViewItem.mapViewItemHeader.title)
                                )

                                // Only items that passed every check widen the bounds, so hidden
                                // items never pull the camera away.
                                builder.include(mapViewItemPos)

                                // remember the marker id on the item
                                mapViewItem.mapViewItemHeader.markerId = marker?.id

                            } else {
                                Log.d(javaClass.simpleName, "MapViewItem NOT shown")
                            }
                            Log.d(javaClass.simpleName, "=================")

                        }
                    }
                }
            }

            // Stays null when no item was included, because build() then throws. In that case the
            // camera is not moved by bounds at all.
            var bounds: LatLngBounds? = null
            try {
                bounds = builder.build()
            } catch (e: Exception){
                // no position was included
            }

            // A saved camera position from onPause wins over the marker bounds. Any exception
            // here, for example a bounds update before the map view has a size, falls through to
            // the catch.
            try {
                // a persisted camera position takes precedence over the marker bounds
                if (!restoreMapPositionAndZoom()) {
                    if (bounds != null) {
                        val cu = CameraUpdateFactory.newLatLngBounds(bounds, PADDING)
                        googleMap!!.moveCamera(cu)
                    }
                }
            } catch (e: Exception){
                if (bounds != null) {
                    // fall back to the screen size for the bounds update
                    val width: Int = resources.displayMetrics.widthPixels
                    val height: Int = resources.displayMetrics.heightPixels
                    // Passing explicit width and height avoids depending on the map view's layout,
                    // and uses the full screen in pixels with the same 50 px padding.
                    val cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, PADDING)
                    googleMap!!.moveCamera(cu)
                }
            }
        }
        else {

            // center map on current position when we have no map markers
            if (requireContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

                val locationManager = requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
                // Only enabled providers are considered; null means none is available.
                val provider = locationManager.getBestProvider(Criteria(), true)
                if (provider != null) {
                    // Returns null when the provider has no cached fix, and the camera then stays
                    // put.
                    val location = locationManager.getLastKnownLocation(provider)
                    if (location != null) {
                        val latitude =location.latitude
                        val longitude = location.longitude
                        // Zoom 19 is a close street-level view around the last known position.
                        val update = CameraUpdateFactory.newLatLngZoom(LatLng(latitude, longitude), 19f)
                        googleMap?.animateCamera(update)
                    }
                }
            }
        }
    }

    // parse data like this: 2022-01-19T11:46:15.514+01:00
    private fun parseDateTimeString(date: String): DateTime {
        try {
            return dtf.parseDateTime(date)
        } catch (e: IllegalArgumentException){
            Log.d(javaClass.simpleName, "Error trying to parse: " + date)
            Log.d(javaClass.simpleName, "trying to remove millies and parse again")

            // drop the milliseconds and parse again
            try {
                return dtf.parseDateTime(date.split(".")[0] + "+" + date.split(".")[1].split("+")[1])
            } catch (e: Exception){
                e.printStackTrace()

                Log.d(javaClass.simpleName, "cant parse publish/unpublish date: " + date)
                Log.d(javaClass.simpleName, "won't show mapViewItem")
                // The fallback is the current moment, which makes the caller's strict window check
                // treat the item as not yet or no longer live.
                return DateTime()
            }
        }
    }

        // uses the already synced map items, otherwise starts a sync
        override fun onResume() {
            Log.d(javaClass.simpleName, "onResume")

            // when we have mapViewItems skip fetching from server
            if (!SyncManager.mapViewItemList.isNullOrEmpty()){
                Log.d(javaClass.simpleName, "updating map")

                mapViewItems = SyncManager.mapViewItemList!!

                setupMap(true)

                setProximityAlerts()
            } else {
                SyncManager.syncMapViewItemsWithTokenCheck(false, requireContext())
            }
            super.onResume()
        }

        /**
         * Persists camera and map type, which restoreMapPositionAndZoom later reads so the user's
         * view survives leaving the screen.
         */
        override fun onPause() {
            if (googleMap != null){
                MapStateManager(requireContext()).saveMapState(googleMap!!)
            }

            super.onPause()
        }


        override fun onDestroy() {
            Log.d(javaClass.simpleName, "onDestroy")

            // Drops any scheduled alert rebuild, so setAlertsDelayed does not run after the
            // fragment is gone.
            handler.removeCallbacksAndMessages(null)

            cancelAllProximityAlerts()

            SyncManager.deregisterMapViewItemCallback(this)

            super.onDestroy()
        }

    /**
     * Only intents recorded in pendingProximityAlerts are removed; the list itself is left
     * unchanged.
     */
    fun cancelAllProximityAlerts(){
        val locationManager = context?.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        Log.d(javaClass.simpleName, "Cancel all proximity alerts")
        pendingProximityAlerts.forEach{ pItem ->
             locationManager.removeProximityAlert(pItem)
        }
    }

    /**
     * Returns true whenever a saved position exists, even if googleMap is still null and nothing
     * moved. Callers then skip bounds fitting.
     */
    fun restoreMapPositionAndZoom() : Boolean {
        // get last CameraPosition and restore it
        val prefManager = MapStateManager(requireContext())
        val savedCameraPosition = prefManager.savedCameraPosition

        var restored = false

        if (savedCameraPosition != null) {
            val update = CameraUpdateFactory.newCameraPosition(savedCameraPosition)
            googleMap?.moveCamera(update)
            googleMap?.mapType = prefManager.savedMapType

            restored = true
        }

        return restored
    }

    /**
     * Bound to the main looper, so setAlertsDelayed runs on the UI thread where the fragment and
     * LocationManager calls are made.
     */
    val handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Cancels all earlier alerts first, so each run replaces the full set rather than adding to
     * it. Eligible items need an enter or leave message, must not be deleted, and must have both
     * dates inside the live window. Unlike markers, there is no zero-coordinate check.
     */
    private val setAlertsDelayed = Runnable {

        cancelAllProximityAlerts()

        val locationManager = context?.getSystemService(Context.LOCATION_SERVICE) as LocationManager?

        if (locationManager != null) {
        mapViewItems.forEach { listItem ->

            if ((listItem.mapViewItemHeader.onEnterMessage != null || listItem.mapViewItemHeader.onLeaveMessage != null)
                && !listItem.mapViewItemHeader.deleted && listItem.mapViewItemHeader.publishDate != null && listItem.mapViewItemHeader.unpublishDate != null){

                val publishDate = parseDateTimeString(listItem.mapViewItemHeader.publishDate!!)
                val unpublishDate = parseDateTimeString(listItem.mapViewItemHeader.unpublishDate!!)

            if (publishDate.isBeforeNow && unpublishDate.isAfterNow){
                val proximityIntent =
                    Intent(requireContext(), ProximityReceiver::class.java)
                proximityIntent.action = "at.fenvaria.eventbert.PROXIMITY_ALERT"

                proximityIntent.putExtra("map_item_id", listItem.mapViewItemHeader.id)
                proximityIntent.putExtra("location_title", listItem.mapViewItemHeader.title)
                proximityIntent.putExtra("entering_message", listItem.mapViewItemHeader.onEnterMessage)
                proximityIntent.putExtra("leaving_message", listItem.mapViewItemHeader.onLeaveMessage)

                // ID is unique requestCode for the Broadcast
                val pendingIntent = PendingIntent.getBroadcast(
                    requireContext(),
                    listItem.mapViewItemHeader.id.toInt(), proximityIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT
                )

                // Without fine-location permission no alert is added; a grant later reschedules
                // the whole rebuild via onRequestPermissionsResult.
                if (requireContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    requestPermissions(
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        PERMISSION_REQUEST_CODE
                    )
                } else {

                    // remove a previously registered alert before adding it again
                    locationManager.removeProximityAlert(pendingIntent)

                    pendingProximityAlerts.add(pendingIntent)

                    // expiration -> -1 = add indefinitely
                    locationManager.addProximityAlert(
                        listItem.mapViewItemHeader.latitude,
                        listItem.mapViewItemHeader.longitude,
                        listItem.mapViewItemHeader.range.toFloat(),
                        -1, pendingIntent
                    )

                    Log.d(javaClass.simpleName, "Set Proximity Alert:" + listItem.mapViewItemHeader.title)
                }
            }
            }
        }
        }
    }

    private fun setProximityAlerts(){

        Log.d(javaClass.simpleName, "updating proximity alerts in 3 seconds - delayed to improve location accuracy")

        // Each call posts another run three seconds later; every run starts by cancelling the
        // previous alerts.
        handler.postDelayed(setAlertsDelayed, 3000)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Only the first result is checked, matching the single permission requested.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setProximityAlerts()

                googleMap?.isMyLocationEnabled = true
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    companion object {
        val PERMISSION_REQUEST_CODE = 100
        val PADDING: Int = 50

        val FRAGMENT_BACK = "showBackButton"

        /**
         * The flag is stored in the arguments bundle, so it survives the fragment being recreated
         * by the system.
         */
        fun newInstance(fragmentBack: Boolean): Fragment {
            val fragment = MapFragment()
            val bundle = Bundle()
            bundle.putBoolean(FRAGMENT_BACK, fragmentBack)
            fragment.arguments = bundle
            return fragment
        }
    }

    // this is when sync callback gets invoked after fetching map items
    // we need to update map markers then
    override fun onMapViewItemSyncSuccess(call: Call<List<MapViewItemDto>>, response: Response<List<MapViewItemDto>>) {
        // Assumes SyncManager has filled its list before reporting success.
        mapViewItems = SyncManager.mapViewItemList!!

        // data_fetched is only marked while the fragment is attached and has a view.
        if (activity != null && view != null) {
            SyncManager.data_fetched = true
        }

        setupMap(refreshMap = true)

        setProximityAlerts()
    }



    /**
     * On failure the cached list, if any, still drives alert setup, but the map is not refreshed,
     * so the current markers stay as they are.
     */
    override fun onMapViewItemSyncFailure(call: Call<List<MapViewItemDto>>?, t: Throwable) {
        if (SyncManager.mapViewItemList != null) {
            mapViewItems = SyncManager.mapViewItemList!!

            setProximityAlerts()
        }

        if (activity != null && view != null) {
            SyncManager.data_fetched = true
        }
    }
}
