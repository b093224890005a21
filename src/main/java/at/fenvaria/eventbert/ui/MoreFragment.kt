/*
 * Shows the "more" menu as a ListView and opens a child fragment for each tapped entry. The
 * entries are the database menu items after the first four in sorted order, minus those
 * MainActivity rejects, with a settings entry always added last. A tap picks a branch from the
 * item's type, hands a new fragment to MainActivity, and then logs an event with the item's
 * position in the sorted database list. In onCreate the fragment registers with SyncManager for
 * styling results, and it deregisters in onDestroy. In onResume it reads a navigation target id
 * from the default shared preferences and scrolls to the matching row, so onCreateView must have
 * set listAdapter first.
 */
package at.fenvaria.eventbert.ui

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.StylingSyncCallback
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.Styling
import at.fenvaria.eventbert.data.agendaitem.AgendaItemRoom
import at.fenvaria.eventbert.data.menuitem.MenuItem
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.ui.calendar.CalendarListFragment
import at.fenvaria.eventbert.ui.quiz.QuizFragment
import at.fenvaria.eventbert.ui.quiz.QuizListFragment
import at.fenvaria.eventbert.util.MenuListViewAdapter
import at.fenvaria.eventbert.util.PreferenceHelper
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Response

class MoreFragment : Fragment(), StylingSyncCallback {
    val TAG = javaClass.simpleName
    /**
     * Holds the last id read from NAVIGATE_TO_ID; -1 means no navigation target.
     */
    var navigateToId = -1L
    /**
     * Assigned in onCreateView; navigateToMenuItemIdFromArguments reads it, so it throws if
     * onResume runs without a created view.
     */
    lateinit var listAdapter: MenuListViewAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate")
        // Registered before super.onCreate and removed in onDestroy; results can arrive while
        // there is no view, which is why both callbacks check view and activity.
        SyncManager.registerStylingCallBack(this)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.d(javaClass.simpleName, "onCreate")
        val root = inflater.inflate(R.layout.more_fragment, container, false)
        val listView = root.findViewById<ListView>(R.id.moreMenuListView)

        (activity as MainActivity).setToolbarStyle(root.findViewById(R.id.toolbar),getString(R.string.title_more_fragment))

        val menuListFromDatabase =
            DatabaseHandler.getCompleteMenuItems(requireContext())
        val menuListFromMainActivity = (activity as MainActivity).menuList
        val completeMenuList = arrayListOf<MenuItem>()
        //filter out menu items
        val sortedList = menuListFromDatabase.sortedWith(MoreFragmentOnCreateViewInlinedSortedByClosure())
        Log.d(TAG, "menuListFromMainActivity: ${menuListFromMainActivity.size}/$menuListFromMainActivity")
        Log.d(TAG, "menuListFromDatabase    : ${sortedList.size}/$sortedList")
        // Sorted indices 0 to 3 are skipped, so 7 items give indices 4, 5 and 6, which is three
        // entries before filtering; with fewer than five items the list holds only settings.
        if (sortedList.size >= 5) {
            completeMenuList.addAll(sortedList.subList(4, sortedList.size))
            // Items are collected first and removed after, so the list is not changed while the
            // filter walks it.
            val toRemove =
                completeMenuList.filter { !(activity as MainActivity).checkIfMenuItemShouldBeShown(it) }
            completeMenuList.removeAll(toRemove)
        }

        // Added after filtering, so settings always shows, even with an empty database; the type
        // "settings" uppercases to the SETTINGS enum name handled below.
        val settingsMenuItem = MenuItem(
            getString(R.string.settings_title),
            getString(R.string.settings_icon_fontawesome_name),
            "settings",
            R.id.navigation_settings
        )
        completeMenuList.add(settingsMenuItem)


        listAdapter =
            MenuListViewAdapter(
                activity as Context,
                R.layout.more_fragment_list_cell,
                completeMenuList
            )
        listView.adapter = listAdapter
        // Items are read by position from the adapter's own list, so that list must stay in the
        // same order as the displayed rows.
        listView.onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                val menuItem = listAdapter.menuItemList[position]

                // Each branch compares the uppercased type with an enum constant name, and the
                // first match wins. An unmatched type opens nothing but is still logged at the
                // end. A null type throws at the first comparison.
                when{
                    menuItem.menuItemHeader.type!!.toUpperCase() == SyncManager.MenuItemTypes.CONTENT.name-> {
                        val singleChildContent: MenuItem
                        // A single content or a header url opens one ContentFragment; if
                        // urlFromMenuItem returns null, nothing opens but the tap is still logged.
                        if (menuItem.content?.size == 1 || menuItem.menuItemHeader.url != null) {
                            singleChildContent = menuItem
                            val url = urlFromMenuItem(singleChildContent)
                            url?.let {
                                (activity as MainActivity).addChildFragment(
                                    ContentFragment.newInstance(
                                        title = singleChildContent.menuItemHeader.title,
                                        contentUrl = it,
                                        collectionId = null,
                                        fragmentBack = true
                                    )
                                )
                            }
                        } else if (menuItem.content!!.size > 1) {
                            // Copied into an ArrayList for the newInstance parameter.
                            val contentList = ArrayList(menuItem.content!!)
                            (activity as MainActivity).addChildFragment(
                                ContentListFragment.newInstance(
                                    contentList = contentList,
                                    agendaItem = null,
                                    headerImage = menuItem.menuItemHeader.headerImg,
                                    title = menuItem.menuItemHeader.title,
                                    type = ContentListFragment.Companion.ListType.DEFAULT,
                                    fragmentBack = true
                                )
                            )
                        }
                    }
                    menuItem.menuItemHeader.type.toUpperCase() == SyncManager.MenuItemTypes.SETTINGS.name ->{
                        (activity as MainActivity).addChildFragment(SettingsFragment.newInstance(true))
                    }
                    menuItem.menuItemHeader.type.toUpperCase() == SyncManager.MenuItemTypes.BLOG.name -> {
                        // More than one blog opens the list, logs, and returns early so the event
                        // is not logged twice; exactly one opens that blog; null or empty opens
                        // nothing but still logs.
                        if (menuItem.blog != null && menuItem.blog!!.size > 1) {
                            (activity as MainActivity).addChildFragment(
                                BlogListFragment.newInstance(
                                    menuItem.blog!!,
                                    menuItem.menuItemHeader.title,
                                    fragmentBack = true
                                )
                            )
                            logEvent(menuItem.menuItemHeader.id,menuItem.menuItemHeader.title)
                            return@OnItemClickListener
                        } else if (!menuItem.blog.isNullOrEmpty()) {
                            (activity as MainActivity).addChildFragment(
                                BlogFragment.newInstance(
                                    menuItem.blog?.first()!!,
                                    menuItem.menuItemHeader.title,
                                    menuItem.menuItemHeader.headerImg,
                                    fragmentBack = true
                                )
                            )
                        }
                    }
                    menuItem.menuItemHeader.type.toUpperCase() == SyncManager.MenuItemTypes.QUIZ.name -> {
                        // Quizzes are passed on as Gson JSON strings, either as the whole list or
                        // as the first quiz alone.
                        val gson = Gson()
                        if (menuItem.quiz!= null && menuItem.quiz!!.size > 1) {
                            val quizList = gson.toJson(menuItem.quiz!!)
                            (activity as MainActivity).addChildFragment(QuizListFragment.newInstance(quizList, menuItem.menuItemHeader.title, fragmentBack = true))
                            logEvent(menuItem.menuItemHeader.id,menuItem.menuItemHeader.title)
                            return@OnItemClickListener
                        }
                        // A null or empty quiz list returns here, so that tap is not logged.
                        val quiz = gson.toJson(menuItem.quiz?.firstOrNull() ?: return@OnItemClickListener)
                        (activity as MainActivity).addChildFragment(QuizFragment.newInstance(menuItem.menuItemHeader.title,quiz,fragmentBack = true, context = requireContext()))
                    }
                    menuItem.menuItemHeader.type.toUpperCase() == SyncManager.MenuItemTypes.COLLECTION.name -> {
                        val gson = Gson()
                        // A null collection skips this block and goes to the single-entry path
                        // below; more than one entry opens the JSON list, logs and returns.
                        menuItem.collection?.size?.let {
                            if (it > 1) {//when it is a list
                                val collectionList = gson.toJson(menuItem.collection!!)
                                (activity as MainActivity).addChildFragment(CollectionListFragment.newInstance(collectionList, menuItem.menuItemHeader.title, fragmentBack = true))
                                logEvent(menuItem.menuItemHeader.id,menuItem.menuItemHeader.title)
                                return@OnItemClickListener
                            }
                        }
                        // urlFromMenuItem checks for the exact lowercase string "collection",
                        // while this branch matches any casing; another casing without a header
                        // url or content gives null, so nothing opens.
                        val url = urlFromMenuItem(menuItem)
                        url?.let {
                            (activity as MainActivity).addChildFragment(ContentFragment.newInstance(
                                menuItem.menuItemHeader.title,
                                it, menuItem.collection!![0].collectionHeader.id,
                                fragmentBack = true
                            ))
                        }

                    }
                    menuItem.menuItemHeader.type.toUpperCase() == SyncManager.MenuItemTypes.MAP.name -> {
                        (activity as MainActivity).addChildFragment(MapFragment.newInstance(true))
                    }
                    menuItem.menuItemHeader.type.toUpperCase() == SyncManager.MenuItemTypes.AGENDA.name -> {
                        (activity as MainActivity).addChildFragment(AgendaFragment.newInstance(menuItem.menuItemHeader.title))
                    }
                    menuItem.menuItemHeader.type.toUpperCase() == SyncManager.MenuItemTypes.FAVOURITES.name -> {
                        (activity as MainActivity).addChildFragment(
                            FavoritesFragment.newInstance(
                                menuItem.menuItemHeader.title,
                                fragmentBack = true
                            )
                        )
                    }
                    menuItem.menuItemHeader.type.toUpperCase() == SyncManager.MenuItemTypes.EXTERNAL.name -> {
                        // Only a non-empty url opens, and it is marked as an external link.
                        val url: String? = menuItem.menuItemHeader.url
                        if (url != null && url.isNotEmpty()) {
                            (activity as MainActivity).addChildFragment(
                                ContentFragment.newInstance(
                                    title = menuItem.menuItemHeader.title,
                                    contentUrl = url,
                                    collectionId = null,
                                    fragmentBack = true,
                                    isExternalLink = true
                                )
                            )
                        }

                    }
                    menuItem.menuItemHeader.type.toUpperCase() == SyncManager.MenuItemTypes.ROOMS.name -> {
                        // Always passes a list: a copy of SyncManager.roomList when it has
                        // entries, and an empty list otherwise.
                        var roomsList: ArrayList<AgendaItemRoom> = arrayListOf()
                        if(!SyncManager.roomList.isNullOrEmpty()){
                            roomsList = ArrayList(SyncManager.roomList!!)
                        }
                        (activity as MainActivity).addChildFragment(RoomsFragment.newInstance(roomsList,menuItem.menuItemHeader.title,true))
                    }
                    menuItem.menuItemHeader.type.toUpperCase() == SyncManager.MenuItemTypes.CALENDAR.name -> {
                        (activity as MainActivity).addChildFragment(CalendarListFragment.newInstance(menuItem.menuItemHeader.title,menuItem.calendar!!,true))
                    }
                }
                // Shared log for every branch that did not return early.
                logEvent(menuItem.menuItemHeader.id,menuItem.menuItemHeader.title)
            }

        return root
    }

    /**
     * Reads every menu item from the database and sorts it with its own comparator, then looks for
     * menuItemId to get its position. The index stays -1 when the list is null or empty or no id
     * matches. For sorted ids [3, 8, 5] and menuItemId 8, the index is 1. The index counts
     * positions in the full sorted list, not rows in this menu.
     */
    private fun logEvent(menuItemId:Long,title:String) {
        Log.d(javaClass.simpleName, "Logging event")
        val eventName = getString(R.string.fa_menuItem_selected)

        val menuItems =
            DatabaseHandler.getDB().menuItemDao().getAllMenuItemsAsync()

        var index = -1L

        if (!menuItems.isNullOrEmpty()) {

            val menuItemsSorted = menuItems.sortedWith(MoreFragmentLogEventInlinedSortedByClosure())
            // Every matching entry sets index again, so with duplicate ids the value from the last
            // match is kept.
            menuItemsSorted.forEach {
                if (it.menuItemHeader.id == menuItemId) {
                    index = menuItemsSorted.indexOf(it).toLong()
                }
            }
        }
        // Any exception during logging, including a failed cast when the activity is gone, is
        // printed instead of passed up to the click handler.
        try {
            (activity as MainActivity).logFirebaseEvent(
                eventName,
                menuItemId,
                title,
                index
            )
        } catch (e: Exception) {
            Log.d(javaClass.simpleName, "Failed to log firebase event: $eventName")
            e.printStackTrace()
        }
    }

    /**
     * Picks the first of these that is present: the header url as it is, then the base url plus
     * the first content's contentUrl, then, for type exactly "collection", the base url plus the
     * first collection's contentCollectionUrl. For host H, flavor path F and content path C the
     * result is H + F + "/" + C. It returns null when none of these applies.
     */
    private fun urlFromMenuItem(menuItem: MenuItem): String? {
        if (menuItem.menuItemHeader.url != null) {
            return menuItem.menuItemHeader.url
        } else if (!menuItem.content.isNullOrEmpty()) {
            return "${getCurrentUrl(requireContext())}${menuItem.content!![0].contentUrl}"
        } else if (menuItem.menuItemHeader.type == "collection") {
            if (!menuItem.collection.isNullOrEmpty()) {
                return "${getCurrentUrl(requireContext())}${menuItem.collection!![0].collectionHeader.contentCollectionUrl}"
            }
        }
        return null
    }

    /**
     * Uses the stored host, or BASE_URL when the stored host is missing or empty, then adds the
     * flavor url and a trailing slash.
     */
    private fun getCurrentUrl(context: Context): String {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val baseUrl = MainActivity.BASE_URL
        val currentHost = sharedPreferences.getString(SyncManager.CURRENT_HOST_URL, "")!!
        // fall back to the base url when no host has been stored
        return (if (currentHost != "") currentHost else baseUrl) + SyncManager.getFlavorUrl(context) + "/"
    }


    /**
     * The new-data flag is cleared after the toolbar is restyled, so the restyle runs once for
     * each flagged update. Navigation is checked on every resume.
     */
    override fun onResume() {
        Log.d(javaClass.simpleName, "onResume")
        val preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        if (preferences.getBoolean(PreferenceHelper.NEW_DATA_KEY, false)) {
            val view = this.view
            (activity as MainActivity).setToolbarStyle((view?.findViewById(R.id.toolbar))!!)

            PreferenceHelper.removeNewDataFlag(requireContext())
        }
        navigateToMenuItemIdFromArguments()
        super.onResume()
    }

    /**
     * The target comes from shared preferences, not from the fragment arguments. When the id
     * matches a row, the key is reset to -1 so the jump happens only once; when no row matches,
     * the key stays set and is tried again on the next resume.
     */
    private fun navigateToMenuItemIdFromArguments() {
        val sharedPrefList = PreferenceManager.getDefaultSharedPreferences(context)
        navigateToId = sharedPrefList.getLong(
            NAVIGATE_TO_ID,
            -1
        )
        if (navigateToId != -1L) {
            Log.d(javaClass.simpleName, "navigateToMenuItemId: $navigateToId")
            val position = listAdapter.getItemPositionByMenuItemId(navigateToId)
            val list = requireView().findViewById<ListView>(R.id.moreMenuListView)
            Log.d(javaClass.simpleName, "Navigate To MenuItemFromArguments")
            Log.d(javaClass.simpleName, "position: $position")
            if (position != -1 && view != null && list?.adapter != null) {
                sharedPrefList.edit().putLong(NAVIGATE_TO_ID,-1L).apply()
                var cellView: View? = null
                try {
                    // Builds a throwaway cell only to check that the row can be rendered; any
                    // exception leaves cellView null and skips the jump.
                    cellView = list.adapter.getView(position, null, list)
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.d(javaClass.simpleName, "cellView == null")
                }
                if (cellView != null) {
                    // Posted to the list's message queue so the closure runs after the current
                    // layout pass instead of during onResume.
                    list.post(MoreFragmentNavigateToMenuItemIdFromArgumentsClosure(list, position))
                }
            }
        } else {
            Log.d(TAG, "noNavigationTarget - show 'more' menuItem list")
        }
    }

    /**
     * Clears every child of the view's parent container, not only this fragment's view, and then
     * stops the styling callbacks.
     */
    override fun onDestroy() {
        Log.d(TAG, "onDestroy")
        if (getView() != null) {
            val parent = view!!.parent
            val container = (parent as ViewGroup)
            container.removeAllViews()
        }
        SyncManager.deregisterStylingCallback(this)
        super.onDestroy()
    }


    /**
     * A styling sync result restyles the toolbar, but only while the fragment has both an activity
     * and a view.
     */
    override fun onStylingSyncSucess(call: Call<List<Styling>>, response: Response<List<Styling>>) {
        if (activity != null && view != null) {
            (activity as MainActivity).setToolbarStyle(view?.findViewById(R.id.toolbar)!!)
        }
    }

    /**
     * A failed sync restyles the toolbar the same way as a successful one, with the same activity
     * and view check.
     */
    override fun onStylingSyncFailure(call: Call<List<Styling>>?, t: Throwable) {
        if (activity != null && view != null) {
            (activity as MainActivity).setToolbarStyle(view?.findViewById(R.id.toolbar)!!)
        }
    }

    companion object {
        /**
         * Shared-preferences key for the menu item id to jump to; a stored -1 or a missing key
         * means there is no target.
         */
        const val NAVIGATE_TO_ID = "navigate_to_id"

        /**
         * The arguments Bundle stays empty; nothing in this class reads it.
         */
        fun newInstance(): MoreFragment = MoreFragment().apply {
            arguments = Bundle()
        }
    }
}
