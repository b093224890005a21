/*
 * Lists the rooms passed in as JSON arguments and uses Bluetooth beacon ranging to highlight the
 * room the device is closest to. onCreateView reads the room list, builds the adapter and header,
 * styles the toolbar and binds the beacon manager. Once the service connects,
 * onBeaconServiceConnect starts ranging, and each scan result goes to didRangeBeaconsInRegion.
 * That method stores the closest matching beacon in beaconMap with a timestamp, picks the closest
 * entry from the last five seconds, and pushes the matched room id to the adapter on the UI
 * thread. The fragment unbinds in onPause and onDestroy, binds again in onResume, and restyles the
 * toolbar when a styling sync finishes.
 */
package at.fenvaria.eventbert.ui

import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.StylingSyncCallback
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.Styling
import at.fenvaria.eventbert.data.agendaitem.AgendaItemRoom
import at.fenvaria.eventbert.data.agendaitem.RoomBeaconRegion
import at.fenvaria.eventbert.util.PreferenceHelper
import at.fenvaria.eventbert.util.room.RoomListViewAdapter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.BeaconConsumer
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.BeaconParser
import org.altbeacon.beacon.Identifier
import org.altbeacon.beacon.RangeNotifier
import org.altbeacon.beacon.Region
import org.joda.time.DateTime
import retrofit2.Call
import retrofit2.Response

class RoomsFragment : Fragment(), StylingSyncCallback, BeaconConsumer, RangeNotifier {

    /**
     * Uppercase "uuid_major_minor" keys for every beacon configured in roomList, built by
     * getRegionIds. Only scan results whose key is in this list are stored in beaconMap.
     */
    var regionList: ArrayList<String>? = null

    lateinit var toolbar: Toolbar
    lateinit var listView: ListView
    lateinit var listAdapter: RoomListViewAdapter
    /**
     * Starts as the JSON argument list and is replaced in onResume by SyncManager's list when that
     * list is non-empty. The validity and region helpers dereference it with !!.
     */
    var roomList: ArrayList<AgendaItemRoom>? = null
    lateinit var region: Region
    lateinit var beaconManager: BeaconManager
    /**
     * Holds the last room id matched in didRangeBeaconsInRegion. hideRoomLocation clears only the
     * adapter's highlight, so this field keeps its old value.
     */
    var currentRoom: Long = -1

    /**
     * Set true when the beacon service connects and false in unbindService.
     */
    var beaconManagerConnected: Boolean = false

    /**
     * Keeps the latest stored reading per region key. A key seen again is overwritten, so each
     * beacon keeps only its newest reading, and getNearestBeaconFromMap drops entries older than
     * 5000 ms.
     */
    var beaconMap = HashMap<String, BeaconMapObject>()

    /**
     * Stores the distance as it was at store time, so the map comparison uses that value together
     * with the timestamp used for expiry.
     */
    inner class BeaconMapObject(val distance: Double, val beacon: Beacon, val dateTime: DateTime)

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate")
        // Registers before the view exists and deregisters in onDestroy, so the styling callbacks
        // must check for an attached activity and view.
        SyncManager.registerStylingCallBack(this)

        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val parentView = inflater.inflate(R.layout.room_list_fragment, container, false)
        val title = arguments?.getString(TITLE)
        toolbar = parentView.findViewById(R.id.toolbar)

        (activity as MainActivity).setToolbarStyle(toolbar, title)

        // The permission request is asynchronous, so the beacon manager below is set up whether or
        // not the user grants it.
        requestPermission()



        // Without arguments, listView, listAdapter and the beacon manager are never set up and
        // only the toolbar is styled.
        if (arguments != null) {

            toolbar.title = title

            //set navigation back icon on children fragments
            //set tint according to styling
            if (arguments?.getBoolean(ContentListFragment.FRAGMENT_BACK) == true) {
                val icon = ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.baseline_arrow_back,
                    null
                )
                // The icon is tinted only when styling is available, using navBarTintColor parsed
                // by Color.parseColor.
                SyncManager.getStyling()?.let {
                    // On Q and later the icon gets a BlendModeColorFilter. Older versions use the
                    // PorterDuff overload with the same SRC_ATOP mode.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        icon?.colorFilter = BlendModeColorFilter(
                            Color.parseColor(SyncManager.getStyling()?.navBarTintColor), BlendMode.SRC_ATOP
                        )
                    } else {
                        icon?.setColorFilter(
                            Color.parseColor(SyncManager.getStyling()?.navBarTintColor),
                            PorterDuff.Mode.SRC_ATOP
                        )
                    }
                }

                toolbar.navigationIcon = icon
                toolbar.setNavigationContentDescription(R.string.content_label_toolbar_back_button)
                toolbar.setNavigationOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            requireActivity().onBackPressed()
                        }
                    }
                )
            }

            // Reads the JSON written by newInstance. ROOM_LIST_TYPE keeps the element type, so
            // Gson builds AgendaItemRoom objects.
            roomList = Gson().fromJson(arguments?.getString(ROOM_LIST), ROOM_LIST_TYPE)
            // Must follow the roomList assignment, because getRegionIds iterates roomList.
            regionList = getRegionIds()
            listView = parentView.findViewById(R.id.contentListView)


            listAdapter = RoomListViewAdapter(
                activity as Context,
                R.layout.room_list_fragment,
                roomList!!
            )

            listView.adapter = listAdapter

            //add header entry
            listView.addHeaderView(
                getListViewHeader(
                    getString(R.string.room_list_title),
                    SyncManager.getStyling()?.eventApp?.title ?: ""
                ),
                null,
                false
            )
            // A divider height of 0 draws no separators between rows.
            listView.dividerHeight = 0

            listView.onItemClickListener =
                object : AdapterView.OnItemClickListener {
                    override fun onItemClick(
                        parent: AdapterView<*>?,
                        view: View?,
                        position: Int,
                        id: Long
                    ) {
                        // The lookup uses the row id as the adapter index, not the position. The
                        // position counts the header row added above it.
                        val roomItem = listAdapter.getItem(id.toInt())

                        (activity as MainActivity).addChildFragment(
                            ContentFragment.newInstance(
                                roomItem?.agendaItemRoomHeader?.title,
                                "${(activity as MainActivity).getCurrentUrl(requireContext())}room/${roomItem?.agendaItemRoomHeader?.id}", null, true
                            )
                        )
                    }
                }

            //start beacon bluetooth scanner
            initBeaconManager(requireContext(), this)
        }

        return parentView
    }

    /**
     * Inflates the header with a null parent and fills both text views. The caller adds it as
     * non-selectable, so taps on it are not passed to onItemClick.
     */
    private fun getListViewHeader(title: String, subTitle: String): View {
        val header = LayoutInflater.from(context).inflate(R.layout.room_list_header, null)
        header.findViewById<TextView>(R.id.roomHeaderTitle).text = title
        header.findViewById<TextView>(R.id.roomHeaderSubTitle).text = subTitle
        return header
    }


    /**
     * The region matches only beacons whose first id is BEACON_UUID, with any major and minor.
     * bind then leads to onBeaconServiceConnect through this fragment's bindService override.
     */
    private fun initBeaconManager(context: Context, listener: BeaconConsumer) {
        region = Region(BEACON_REGION, Identifier.parse(BEACON_UUID), null, null)
        beaconManager = BeaconManager.getInstanceForApplication(context)
        // BeaconManager is an application-wide instance, so clearing its parsers leaves
        // IBEACON_LAYOUT as the only parser for every user of it.
        beaconManager.beaconParsers.clear()
        val parser = BeaconParser()
        parser.setBeaconLayout(IBEACON_LAYOUT)
        beaconManager.beaconParsers.add(
            parser
        )
        // Scans last SCAN_PERIOD milliseconds in the foreground, so ranging callbacks arrive at
        // about that rate.
        beaconManager.setForegroundScanPeriod(
            SCAN_PERIOD
        )
        beaconManager.bind(listener)
    }


    //need to request permission for android >= 6
    private fun requestPermission() {
        // Runtime permission checks apply only from API 23 (M).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (requireContext().checkSelfPermission(
                    "android.permission.ACCESS_COARSE_LOCATION"
                )
                != PackageManager.PERMISSION_GRANTED
            ) {
                // A one-element array, filled with the coarse location permission by the loop
                // below.
                val permissions = arrayOfNulls<String>(
                    1
                )
                for (i in permissions.indices) {
                    permissions[i] = "android.permission.ACCESS_COARSE_LOCATION"
                }
                // The outcome is delivered to onRequestPermissionsResult with
                // PERMISSION_REQUEST_COARSE_LOCATION.
                requestPermissions(
                    permissions,
                    PERMISSION_REQUEST_COARSE_LOCATION
                )
            }
        }
    }

    /**
     * Passes every result to the superclass. Scanning was already started in onCreateView whatever
     * the outcome.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == PERMISSION_REQUEST_COARSE_LOCATION) {


        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun showCurrentRoom(roomId: Long) {
        // Posts the adapter change to the UI thread, because this is called from the ranging
        // callback. requireActivity throws if the fragment is detached.
        requireActivity().runOnUiThread(
            Runnable {
                listAdapter.setCurrentRoom(roomId)
                listAdapter.notifyDataSetChanged()
            }
        )
    }

    private fun hideRoomLocation() {
        requireActivity().runOnUiThread(
            Runnable {
                // -1 is the adapter value for "no current room".
                listAdapter.setCurrentRoom(-1)
                listAdapter.notifyDataSetChanged()
            }
        )
    }

    override fun onDestroy() {

        // The guard is needed because beaconManager is assigned only when arguments were present.
        if (::beaconManager.isInitialized) {
            beaconManager.removeAllRangeNotifiers()
            beaconManager.removeAllMonitorNotifiers()
            beaconManager.unbind(this)
        }
        SyncManager.deregisterStylingCallback(this)
        super.onDestroy()
    }

    /**
     * Stops ranging and unbinds. onResume binds again, which reaches onBeaconServiceConnect and
     * restarts ranging.
     */
    override fun onPause() {

        if (::beaconManager.isInitialized) {
            beaconManager.removeAllRangeNotifiers()
            beaconManager.removeAllMonitorNotifiers()
            beaconManager.unbind(this)
        }
        super.onPause()
    }

    override fun onResume() {

        //check if new Data is available
        if (PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean(PreferenceHelper.NEW_DATA_KEY, false)) {
            (activity as MainActivity).setToolbarStyle(toolbar)
            PreferenceHelper.removeNewDataFlag(requireContext())
        }

        //set room list
        if (SyncManager.getRoomList() != null && SyncManager.getRoomList()!!.isNotEmpty()) {
            // Copies into a new ArrayList, so later changes to SyncManager's list do not alter
            // this one.
            roomList = ArrayList(
                SyncManager.getRoomList()!!
            )
            // The old adapter receives the new list and is then replaced by a fresh adapter built
            // on the same list. Only the new adapter stays attached.
            listAdapter.setRoomList(roomList!!)
            listAdapter = RoomListViewAdapter(
                activity as Context,
                R.layout.room_list_fragment,
                roomList!!
            )

            listView.adapter = listAdapter

            listAdapter.notifyDataSetChanged()

        }

        // Pairs with the unbind in onPause.
        beaconManager.bind(this)
        super.onResume()
    }

    companion object {
        val TAG = this::class.java.simpleName
        /**
         * The TypeToken keeps the generic List<AgendaItemRoom?> type at runtime for Gson.
         */
        val ROOM_LIST_TYPE = object : TypeToken<List<AgendaItemRoom?>?>() {}.type

        val ROOM_LIST = "room_list"
        val TITLE = "title"
        val FRAGMENT_BACK = "showBackButton"

        /**
         * Layout string in the beacon library's format, and the only parser registered in
         * initBeaconManager.
         */
        val IBEACON_LAYOUT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"
        val ALTBEACON_LAYOUT = "m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"

        /**
         * Foreground scan period in milliseconds.
         */
        val SCAN_PERIOD: Long = 500
        val BEACON_REGION = "beacon_region"
        /**
         * Only beacons with this first identifier fall inside the ranged region.
         */
        val BEACON_UUID = "626C756B-6969-2E63-6F6D-626561636F6E"


        /**
         * Request code that onRequestPermissionsResult compares against.
         */
        val PERMISSION_REQUEST_COARSE_LOCATION = 1


        /**
         * Serializes the rooms to JSON in the arguments so they survive fragment recreation.
         * onCreateView reads them back with the same keys.
         */
        fun newInstance(
            roomList: ArrayList<AgendaItemRoom>,
            title: String?,
            showBackButton: Boolean
        ): RoomsFragment {
            val fragment = RoomsFragment()
            val args = Bundle()
            val roomListString = Gson().toJson(roomList)
            args.putString(ROOM_LIST, roomListString)
            args.putString(TITLE, title)
            args.putBoolean(FRAGMENT_BACK, showBackButton)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Restyles the toolbar only while attached with a view. The failure callback does the same, so
     * the toolbar is styled either way.
     */
    override fun onStylingSyncSucess(call: Call<List<Styling>>, response: Response<List<Styling>>) {
        if (activity != null && view != null) {
            (activity as MainActivity).setToolbarStyle(requireView().findViewById(R.id.toolbar))
        }
    }

    override fun onStylingSyncFailure(call: Call<List<Styling>>?, t: Throwable) {
        if (activity != null && view != null) {
            (activity as MainActivity).setToolbarStyle(requireView().findViewById(R.id.toolbar))
        }
    }

    /**
     * Library requests are routed to the activity's application context. The !! throws when the
     * fragment is detached.
     */
    override fun getApplicationContext(): Context {
        return activity?.applicationContext!!
    }

    /**
     * Clears the connection flag and unbinds through the activity.
     */
    override fun unbindService(connection: ServiceConnection?) {
        beaconManagerConnected = false
        activity?.unbindService(connection!!)
        Log.d(TAG, "unbind beacon service")
    }

    /**
     * Binds through the activity. The !! throws if the fragment is not attached.
     */
    override fun bindService(intent: Intent?, connection: ServiceConnection?, mode: Int): Boolean {
        Log.d(TAG, "bind beacon service")
        return activity?.bindService(intent, connection!!, mode)!!
    }


    /**
     * Removes earlier notifiers before adding this one, so repeated binds from onResume do not
     * register it twice.
     */
    override fun onBeaconServiceConnect() {
        Log.d(TAG, "onBeaconServiceConnect")
        beaconManager.removeAllRangeNotifiers()
        beaconManagerConnected = true
        beaconManager.startRangingBeaconsInRegion(region)
        beaconManager.addRangeNotifier(this)
    }

    /**
     * Example: a scan returns A at 2.0 m (in a room), B at 1.2 m (in no room) and C at 0.8 m (in a
     * room). A becomes the candidate, B is skipped as invalid, and C replaces A because it is
     * closer and valid. The beacons!! below throws if the library passes null.
     */
    override fun didRangeBeaconsInRegion(beacons: Collection<Beacon>?, region: Region?) {
        var nearestBeacon: Beacon? = null
        Log.d(TAG, "didRangeBeaconsInRegion with count: ${beacons!!.size}")
        if (region != null) {
            for (beacon in beacons) {
                if (nearestBeacon == null) {
                    //check if beacon is in roomlist
                    if (checkIfNearestBeaconIsValid(beacon)) {
                        Log.d(TAG, "NearestBeacon is Valid")
                        nearestBeacon = beacon
                    }
                }
                if (nearestBeacon != null) {
                    if (beacon.distance < nearestBeacon.distance && checkIfNearestBeaconIsValid(beacon)) {
                        Log.d(TAG, "Overwrite nearest Beacon")
                        nearestBeacon = beacon
                    }
                }
            }

            //get region id
            val regionId = getRegionForAltBeacon(nearestBeacon)

            // Stores the candidate only when its key is a known room beacon. The key is replaced
            // on every scan, so the timestamp tracks the latest sighting.
            if (nearestBeacon != null && regionId != null && regionList != null && regionList?.contains(
                    regionId
                ) == true
            ) {
                Log.d(TAG, "Save nearestBeacon")
                //save nearest beacon in map with date
                beaconMap[regionId] =
                    BeaconMapObject(nearestBeacon.distance, nearestBeacon, DateTime.now())
            }
        }

        // Runs even when the region is null, so stale entries still expire and earlier readings
        // can still decide the room.
        val finalBeacon = getNearestBeaconFromMap()
        Log.d(TAG, "NearestBeacon: ${finalBeacon?.id2}/${finalBeacon?.id3}")
        //check if beacon id is in any of the agendaItemRoom entities
        //show location and get current room id
        if (roomList != null && roomList?.isNotEmpty() == true && finalBeacon != null) {
            // Compares as strings, with uuids uppercased on both sides and major and minor as
            // their toString forms.
            val uuid = finalBeacon.id1.toString().uppercase()
            val minor = finalBeacon.id3.toString()
            val major = finalBeacon.id2.toString()
            // Does not stop at the first match. If several rooms list the same beacon, the last
            // room in list order is shown, and showCurrentRoom runs once per match.
            for (room in roomList!!) {
                if (room.beacons != null && room.beacons!!.isNotEmpty()) {
                    for (beacon in room.beacons!!) {
                        val beaconUuid = beacon.uuid.uppercase()
                        val beaconMinor = beacon.minor.toString()
                        val beaconMajor = beacon.major.toString()
                        if (beaconUuid == uuid && beaconMinor == minor && beaconMajor == major) {
                            currentRoom = room.agendaItemRoomHeader.id
                            showCurrentRoom(currentRoom)
                        }
                    }
                }
            }
        }

        // The highlight is cleared only when no reading is fresh. A fresh beacon that matches no
        // room leaves the previous highlight in place.
        if (finalBeacon == null) {
            //set current location as -1
            hideRoomLocation()
        }
    }

    /**
     * Returns true when any room has a beacon with the same uuid (ignoring case), major and minor.
     * This is the same test as the matching loop in didRangeBeaconsInRegion.
     */
    private fun checkIfNearestBeaconIsValid(nearestBeacon: Beacon): Boolean {
        for (room in roomList!!) {

            if (room.beacons != null && room.beacons!!.isNotEmpty()) {
                for (beacon in room.beacons!!) {
                    //check UUID first
                    if (beacon.uuid.uppercase() == nearestBeacon.id1.toString().uppercase()) {
                        //check major (id2)
                        if (beacon.major.toString() == nearestBeacon.id2.toString()) {
                            if (beacon.minor.toString() == nearestBeacon.id3.toString()) {
                                return true
                            }
                        }
                    }
                }
            }
        }
        return false
    }

    /**
     * Example: uuid u, major 1, minor 2 gives "U_1_2". The whole key is uppercased to match the
     * format from getRegionForAltBeacon, so contains can compare them.
     */
    private fun getRegionIds(): ArrayList<String> {
        val regionList = ArrayList<String>()
        for (room in roomList!!) {

            if (room.beacons != null && room.beacons!!.isNotEmpty()) {
                for (beacon in room.beacons!!) {
                    regionList.add("${beacon.uuid}_${beacon.major}_${beacon.minor}".uppercase())
                }
            }
        }
        return regionList
    }

    /**
     * Builds the key from the scanned identifiers' string forms and returns null for a null
     * beacon. It matches regionList only when those forms equal the room's stored values.
     */
    private fun getRegionForAltBeacon(beacon: Beacon?): String? {
        if (beacon != null) {
            return "${beacon.id1}_${beacon.id2}_${beacon.id3}".uppercase()
        }
        return null
    }

    /**
     * Same key format as getRegionIds, but for a RoomBeaconRegion. Null input gives null.
     */
    private fun getRegionForMyBeacon(beacon: RoomBeaconRegion?): String? {
        if (beacon != null) {
            return "${beacon.uuid}_${beacon.major}_${beacon.minor}".uppercase()
        }
        return null
    }

    /**
     * Example: X was stored 3 s ago at 1.5 m and Y 6 s ago at 0.5 m. Y is dropped as expired, so X
     * is returned even though Y was closer.
     */
    private fun getNearestBeaconFromMap(): Beacon? {
        var nearestBeacon: Beacon? = null

        //check if object is not in window
        val tempBeaconMap = HashMap<String, BeaconMapObject>(beaconMap)
        for (beaconEntry in tempBeaconMap.entries) {
            //remove entry if older than five seconds
            val currentTime = System.currentTimeMillis()
            // The boundary is inclusive: an entry exactly 5000 ms old is removed. Iterating over
            // the copy lets removal from beaconMap happen during the loop.
            if (currentTime >= (beaconEntry.value.dateTime.millis + 5000)) {
                Log.d(TAG, "Delete from beaconMap")
                beaconMap.remove(beaconEntry.key)
            }
        }
        for (beaconEntry in beaconMap) {
            if (nearestBeacon == null) {
                nearestBeacon = beaconEntry.value.beacon
            } else {
                // Keeps the entry with the smallest stored distance. An empty map returns null.
                if (nearestBeacon?.distance!! > beaconEntry.value.distance) {
                    nearestBeacon = beaconEntry.value.beacon
                }
            }
        }
        return nearestBeacon
    }

}
