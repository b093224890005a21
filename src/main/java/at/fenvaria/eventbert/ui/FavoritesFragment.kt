/*
 * Shows the user's saved favorites as a list split into one section per day, and opens the
 * favorited content when a row is tapped. onCreateView loads the favorites from PreferenceHelper
 * and sorts them. getFavouriteListWithHeaders then puts a header row before each run of entries
 * that start on a later day, and the result goes to FavouriteSectionListAdapter. With no
 * favorites, a three-step tutorial cycles on the shared main-thread handler until hideTutorial or
 * onPause clears its callbacks. Styling sync callbacks are registered in onCreate and removed in
 * onDestroy, and both a sync success and a sync failure restyle the toolbar.
 */
package at.fenvaria.eventbert.ui

import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.StylingSyncCallback
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.ContentObject
import at.fenvaria.eventbert.data.FavoriteReference
import at.fenvaria.eventbert.data.Styling
import at.fenvaria.eventbert.data.agendaitem.AgendaItem
import at.fenvaria.eventbert.util.PreferenceHelper
import at.fenvaria.eventbert.util.favorites.FavouriteListItem
import at.fenvaria.eventbert.util.favorites.FavouriteSectionHeader
import at.fenvaria.eventbert.util.favorites.FavouriteSectionItem
import at.fenvaria.eventbert.util.favorites.FavouriteSectionListAdapter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import retrofit2.Call
import retrofit2.Response

class FavoritesFragment : Fragment(), StylingSyncCallback {

    companion object {
        val TITLE = "title"
        val FRAGMENT_BACK = "showBackButton"
        val SECTION_HEADER_DATE_FORMAT = "EEEE, dd. MMMM yyyy"
        val CELL_DATE_FORMAT = "HH:mm"

        /**
         * A null fragmentBack is stored as false, so onCreateView always reads a definite value;
         * for example, newInstance("Favorites", null) gives no back button.
         */
        fun newInstance(title: String?, fragmentBack: Boolean?): FavoritesFragment {
            val fragment = FavoritesFragment()
            val bundle = Bundle()
            bundle.putString(TITLE, title)
            fragmentBack?.let {
                bundle.putBoolean(FRAGMENT_BACK, fragmentBack)
            } ?: run {
                bundle.putBoolean(FRAGMENT_BACK, false)
            }
            fragment.arguments = bundle
            return fragment
        }
    }
    lateinit var listView: ListView
    lateinit var toolbar: Toolbar

    lateinit var adapter: FavouriteSectionListAdapter
    var selectedItemCount: Int = 0

    /**
     * Bound to the main looper so tutorial frames touch views on the UI thread;
     * removeCallbacksAndMessages(null) in hideTutorial and onPause drops every pending frame at
     * once.
     */
    var handler: Handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(this::class.java.simpleName, "onCreate")
        // Paired with deregisterStylingCallback in onDestroy, so SyncManager holds this fragment
        // only for its lifetime.
        SyncManager.registerStylingCallBack(this)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.favorites_fragment, container, false)
        val favorites = PreferenceHelper.loadFavorites(requireContext())
        // Load tutorial animation if no favorites saved yet or hide animation if favorites are already saved
        if (favorites.isNullOrEmpty()) {
            showFavoriteTutorial(view)
        } else {
            hideTutorial(view)
        }

        // The title passed to newInstance must be non-null; the key is always present, but a null
        // value makes this line throw.
        val title = requireArguments().getString(TITLE)!!
        toolbar = view.findViewById(R.id.toolbar)
        (activity as MainActivity).setToolbarStyle(
            toolbar = toolbar,
            title = title
        )
        if (requireArguments().getBoolean(FRAGMENT_BACK)) {
            val backArrow = ResourcesCompat.getDrawable(resources, R.drawable.baseline_arrow_back, null)
            // The arrow is tinted only once styling has been synced; otherwise it keeps its
            // drawable colour.
            if (SyncManager.getStyling() != null) {
                // API 29 and newer use BlendModeColorFilter, older versions use the PorterDuff
                // overload; both apply SRC_ATOP with the navBarTintColor parsed from its string.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    backArrow?.colorFilter = BlendModeColorFilter(
                        Color.parseColor(
                            SyncManager.getStyling()?.navBarTintColor
                        ), BlendMode.SRC_ATOP
                    )
                } else {
                    backArrow?.setColorFilter(
                        Color.parseColor(
                            SyncManager.getStyling()?.navBarTintColor
                        ), PorterDuff.Mode.SRC_ATOP
                    )
                }
            }
            toolbar.setNavigationIcon(
                backArrow
            )
            toolbar.setNavigationContentDescription(R.string.content_label_toolbar_back_button)
            toolbar.setNavigationOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    requireActivity().onBackPressed()
                }
            })
        }

        listView = view.findViewById(R.id.favoriteListView)

        // When no favorites are stored at all, no adapter or click listener is set, and the
        // lateinit adapter stays uninitialized.
        favorites?.let {
            val favoriteList = it.toMutableList()
            // Sorted by FavoriteReference's own ordering; the day grouping depends on this order
            // keeping same-day entries next to each other, otherwise one day gets several headers.
            favoriteList.sort()
            val favoritesWithHeaders: List<FavouriteListItem> = getFavouriteListWithHeaders(favoriteList)

        adapter = FavouriteSectionListAdapter(requireContext(), favoritesWithHeaders, this)
        listView.setAdapter(adapter)
        listView.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(p0: AdapterView<*>?, view: View?, position: Int, p3: Long) {
                // Taps on header rows are ignored; only item rows open content. The listener reads
                // the adapter field, so it also works with an adapter that updateListView sets
                // later.
                if(adapter.getItemViewType(position) == FavouriteSectionListAdapter.RowType.LIST_ITEM.ordinal){
                    val favoriteItem = adapter.getItem(position) as FavouriteSectionItem

                    // The agenda item is looked up again by id in SyncManager, so the tap uses the
                    // synced data rather than the item held by the list row.
                    val agendaItem: AgendaItem? = SyncManager.getAgendaItemById(favoriteItem.agendaItemId)

                    // Handle Content
                    if(agendaItem?.content != null && agendaItem.content!!.isNotEmpty()){
                        // With several content entries, only an entry whose id equals the stored
                        // contentId is opened; if none matches, the tap does nothing.
                        if (agendaItem.content!!.size > 1) {
                            // Open the content entry that was marked as favorite
                            for (item: ContentObject in agendaItem.content!!){
                                if(item.id == favoriteItem.contentId){
                                    // The URL is built as host URL + flavor URL + "/" +
                                    // contentUrl. The single-content branch below uses the same
                                    // scheme for entry 0, whatever contentId was stored.
                                    val url = SyncManager.getCurrentHostUrl(requireContext()) + SyncManager.getFlavorUrl(requireContext()) + "/"
                                    (activity as MainActivity).addChildFragment(ContentFragment.newInstance(agendaItem.agendaItemHeader.name, url + item.contentUrl, null, true))
                                }
                            }

                        } else {
                            val url = SyncManager.getCurrentHostUrl(requireContext()) + SyncManager.getFlavorUrl(requireContext()) + "/" + agendaItem.content!![0].contentUrl
                            (activity as MainActivity).addChildFragment(ContentFragment.newInstance(agendaItem.agendaItemHeader.name, url, null, true))
                        }
                    }

                } else {
                    return
                }
            }

        })
        }

        return view
    }

    /**
     * Emits a header whenever an entry starts on a later day than the current header. For example,
     * entries on Mon 09:00, Mon 14:00 and Tue 10:00 give: header Mon, 09:00, 14:00, header Tue,
     * 10:00.
     */
    fun getFavouriteListWithHeaders(mutableList: List<FavoriteReference>): List<FavouriteListItem> {
        val formatSectionHeader = SimpleDateFormat(SECTION_HEADER_DATE_FORMAT, Locale.getDefault())
        val formatListItem = SimpleDateFormat(CELL_DATE_FORMAT, Locale.getDefault())

        var currentDate: Calendar? = null
        val favoritesWithHeaders: MutableList<FavouriteListItem> = mutableListOf()
        mutableList.forEachIndexed { index, entry ->
            // If favorite is from other day create ListHeaderItem
            if (currentDate == null || nextDailyHeader(currentDate, entry.agendaItem?.agendaItemHeader?.startTime)) {
                currentDate = entry.agendaItem?.agendaItemHeader?.startTime
                // Each reference must carry a resolved agendaItem with a start time, or the !!
                // here and below throws.
                val headerString = formatSectionHeader.format(currentDate?.time!!)
                val header = FavouriteSectionHeader(headerString)

                favoritesWithHeaders.add(header)
            }

            // The room shown is the title of the first room, or an empty string when there are no
            // rooms or no title.
            var room: String = ""
            if (!entry.agendaItem?.rooms.isNullOrEmpty()) {
                room = entry.agendaItem?.rooms?.first()?.agendaItemRoomHeader?.title ?: ""
            }
            // The first content entry's title takes precedence over the agenda item name whenever
            // any content exists.
            val title: String?
            if (entry.agendaItem?.content.isNullOrEmpty()) {
                title = entry.agendaItem?.agendaItemHeader?.name
            } else {
                title = entry.agendaItem?.content!![0].title
            }
            // Only the clock time appears in a row, for example "14:05"; the date is carried by
            // the section header.
            val listItemString = formatListItem.format(entry.agendaItem?.agendaItemHeader?.startTime?.time!!)

            val favoriteSectionItem = FavouriteSectionItem(
                title,
                room,
                listItemString,
                entry.agendaItemId,
                entry.contentId,
                entry.agendaItem
            )

            favoritesWithHeaders.add(favoriteSectionItem)
        }
        return favoritesWithHeaders
    }

    /**
     * Returns true only when date2 is strictly later and either at least one full day has passed
     * or the calendar day differs. Mon 23:00 to Tue 01:00 gives diff 2h and dayCount 0, but the
     * days differ, so the result is true. Mon 09:00 to Mon 14:00 gives false.
     */
    private fun nextDailyHeader(date1: Calendar?, date2: Calendar?): Boolean {
        // Both dates must be non-null, or this throws; a later date2 gives a negative diff, so the
        // result is false.
        var diff = date2?.timeInMillis!! - date1?.timeInMillis!!

        // toDays truncates, so anything under 24 hours counts as 0 days.
        var dayCount = TimeUnit.MILLISECONDS.toDays(diff)
        // Less than 24 hours later can still be the next calendar day
        val otherDay = date1.get(Calendar.YEAR) != date2.get(Calendar.YEAR) ||
                date1.get(Calendar.DAY_OF_YEAR) != date2.get(Calendar.DAY_OF_YEAR)
        return dayCount > 0 || (diff > 0 && otherDay)

    }

    /**
     * The first frame is posted with no delay; each run reposts itself every 3000 ms, cycling
     * place 0, 1, 2, 0 until the handler's callbacks are removed.
     */
    fun showFavoriteTutorial(rootView: View?){
        if (rootView == null) {
            return
        }

        rootView.findViewById<ListView>(R.id.favoriteListView).visibility = View.GONE
        rootView.findViewById<RelativeLayout>(R.id.placeholderText).visibility = View.VISIBLE

        val image = rootView.findViewById<ImageView>(R.id.fav_tutorial_image)
        val text = rootView.findViewById<TextView>(R.id.fav_tutorial_text)
        val interval: Long = 3000
        // place lives in the closure, so the position in the cycle persists between posts of the
        // same runnable.
        var place = 0

        handler.postDelayed(object : Runnable {
            override fun run() {
                when (place) {
                    0 -> {
                        image.setImageDrawable(context?.getDrawable(R.drawable.tutorial_fav_1))
                        text.setText(getString(R.string.favorite_tutorial_1))
                        place++
                    }
                    1 -> {
                        image.setImageDrawable(context?.getDrawable(R.drawable.tutorial_fav_2))
                        text.setText(getString(R.string.favorite_tutorial_2))
                        place++
                    }
                    2 -> {
                        image.setImageDrawable(context?.getDrawable(R.drawable.tutorial_fav_3))
                        text.setText(getString(R.string.favorite_tutorial_3))
                        place = 0
                    }
                }
                handler.postDelayed(this, interval)
            }
        }, 0)

    }

    fun hideTutorial(rootView: View?) {
        // Callbacks are cleared before the null check, so the animation stops even when there is
        // no view to hide.
        handler.removeCallbacksAndMessages(null)
        if (rootView == null) {
            return
        }

        rootView.findViewById<RelativeLayout>(R.id.placeholderText).visibility = View.GONE
        rootView.findViewById<ListView>(R.id.favoriteListView).visibility = View.VISIBLE
    }

    private fun resetItemClickListener(){
        if (this::listView.isInitialized) {
            listView.setOnItemClickListener(null)
        }
    }

    override fun onResume() {
        // The new-data flag triggers one toolbar restyle and is then cleared, so later resumes
        // skip it until the flag is set again.
        if (PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean(PreferenceHelper.NEW_DATA_KEY, false)) {
            (activity as MainActivity).setToolbarStyle(toolbar)
            PreferenceHelper.removeNewDataFlag(requireContext())
        }
        super.onResume()
    }

    override fun onPause() {
        // Stops the tutorial loop so it does not keep updating views while the fragment is paused.
        handler.removeCallbacksAndMessages(null)
        selectedItemCount = 0
        super.onPause()
    }

    override fun onDestroy() {
        SyncManager.deregisterStylingCallback(this)
        super.onDestroy()
    }

    override fun onStylingSyncSucess(
        call: Call<List<Styling>>,
        response: Response<List<Styling>>
    ) {
        // Guards against the sync result arriving while the fragment is detached or its view is
        // destroyed; success and failure both apply whatever styling SyncManager currently holds.
        if (activity != null && view != null) {
            (activity as MainActivity).setToolbarStyle(
                view?.findViewById<Toolbar>(R.id.toolbar)!!
            )
        }
    }

    override fun onStylingSyncFailure(call: Call<List<Styling>>?, t: Throwable) {
        if (activity != null && view != null) {
            (activity as MainActivity).setToolbarStyle(
                view?.findViewById<Toolbar>(R.id.toolbar)!!
            )
        }
    }

    /**
     * Rebuilds the list from storage and needs onCreateView to have run, since listView must be
     * initialized. An empty stored list gives an adapter with no rows and restarts the tutorial.
     */
    fun updateListView() {
        val favorites = PreferenceHelper.loadFavorites(requireContext())
        if (favorites != null) {
            val favoriteList = favorites.toMutableList()
            favoriteList.sort()
            val favoritesWithHeaders: List<FavouriteListItem> = getFavouriteListWithHeaders(favoriteList)

            adapter = FavouriteSectionListAdapter(requireContext(), favoritesWithHeaders, this)
            listView.setAdapter(adapter)
        }
        if (favorites.isNullOrEmpty()) {
            showFavoriteTutorial(this.view)
        }
    }
}
