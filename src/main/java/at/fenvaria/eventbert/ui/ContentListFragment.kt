/*
 * Shows a two-column grid of published, undeleted content entries below a header, either as a
 * plain content list or as the content of one agenda item. newInstance packs the list, agenda
 * item, title, header image, list type and back-button flag into the argument bundle as JSON
 * strings and primitives, and onCreateView reads them back to build one of the two layouts.
 * Tapping a grid cell opens a ContentFragment for that entry through MainActivity. The fragment
 * registers for styling sync in onCreate, deregisters in onDestroy and restyles the toolbar when a
 * sync ends. On each resume it restyles again after new data and follows a pending deep link into
 * the list.
 */
package at.fenvaria.eventbert.ui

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
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.StylingSyncCallback
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.ContentObject
import at.fenvaria.eventbert.data.Styling
import at.fenvaria.eventbert.data.agendaitem.AgendaItem
import at.fenvaria.eventbert.util.DeepLinkParser
import at.fenvaria.eventbert.util.PreferenceHelper
import at.fenvaria.eventbert.util.blog.BlogListViewAdapter
import at.fenvaria.eventbert.util.content.ContentAgendaListAdapter
import at.fenvaria.eventbert.util.content.ContentListAdapter
import at.fenvaria.eventbert.util.content.ContentObjectUtil
import at.fenvaria.eventbert.util.ContentListViewAdapter

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type
import java.text.SimpleDateFormat

import retrofit2.Call
import retrofit2.Response

class ContentListFragment : Fragment(), StylingSyncCallback {
    val TAG = ContentListFragment::class.java.simpleName
    /**
     * Filled in onCreateView from the AGENDA_ITEM argument before getAgendaListView reads it; it
     * stays null for the plain content list.
     */
    var agendaItem: AgendaItem? = null
    lateinit var listAdapter: ContentListViewAdapter
    /**
     * Set only by getContentListView, so navigateToContentItemIdFromArguments checks isInitialized
     * before using it.
     */
    lateinit var contentListAdapter: ContentListAdapter
    lateinit var agendaListAdapter: ContentAgendaListAdapter
    lateinit var blogListAdapter: BlogListViewAdapter
    /**
     * Assigned by whichever view builder runs, and read again in onResume, so a view must have
     * been built before the fragment resumes.
     */
    lateinit var toolbar: Toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG,"onCreate")
        // Registered before any view exists, so the styling callbacks check for a view before
        // touching the toolbar.
        SyncManager.registerStylingCallBack(this)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The list type is stored as an enum ordinal: 0 selects DEFAULT and 1 selects AGENDA_LIST,
        // and any other value, including BLOG_LIST's 2, ends at the final return null.
        var listType = arguments?.getInt(LIST_TYPE) ?: ListType.DEFAULT.ordinal
        Log.d(TAG,"onCreateView")
        // Without arguments there is nothing to deserialize, so no view is created.
        if(arguments == null){
            return null
        }
        if(listType == ListType.DEFAULT.ordinal){
            return getContentListView(requireArguments(), inflater, container)
        }else if(listType == ListType.AGENDA_LIST.ordinal){
            var gson = Gson()
            val agendaItemArgument = arguments?.getString(AGENDA_ITEM)
            if(agendaItemArgument != null){
                // newInstance stores a null agenda item as the JSON literal null, which Gson reads
                // back as null.
                agendaItem = gson.fromJson(agendaItemArgument, AGENDA_ITEM_TYPE)
            }

            return getAgendaListView(requireArguments(), inflater, container)
        }
        return null
    }

    private fun getContentListView(
        arguments: Bundle,
        inflater: LayoutInflater, container: ViewGroup?
    ): View {
        val rootView = inflater.inflate(R.layout.content_agenda_list, container, false)
        val title = arguments.getString(TITLE)
        val toolbar = rootView.findViewById<Toolbar>(R.id.toolbar)
        this.toolbar = toolbar
        // Exceptions from styling are swallowed here, so the title below is still set even if the
        // host is not a MainActivity.
        try {
            (activity as MainActivity).setToolbarStyle(this.toolbar, title)
        } catch (e: Exception) {
        }
        this.toolbar.title=title

        var fragmentBack = arguments.getBoolean(FRAGMENT_BACK)
        if(fragmentBack){

            var navigationIcon = ResourcesCompat.getDrawable(
                resources, R.drawable.baseline_arrow_back,null
            )
            // The arrow keeps its drawable colour until styling has synced. After that,
            // navBarTintColor is parsed as a colour string and applied with SRC_ATOP, through
            // BlendModeColorFilter on Q and later and the PorterDuff overload before Q.
            if(SyncManager.styling != null){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    navigationIcon?.setColorFilter(BlendModeColorFilter(Color.parseColor(SyncManager.styling?.navBarTintColor), BlendMode.SRC_ATOP))
                } else {
                    navigationIcon?.setColorFilter(Color.parseColor(SyncManager.styling?.navBarTintColor), PorterDuff.Mode.SRC_ATOP)
                }

            }
            this.toolbar.setNavigationIcon(navigationIcon)
            this.toolbar.setNavigationContentDescription(R.string.content_label_toolbar_back_button)
            // Back behaves like the system back button, so the activity decides what gets popped.
            this.toolbar.setNavigationOnClickListener {
                requireActivity().onBackPressed()
            }
        }

        val gson = Gson()
        // The full list is deserialized and then narrowed to published, undeleted entries, so
        // adapter positions refer to the filtered list.
        var contentList: ArrayList<ContentObject> = gson.fromJson(arguments.getString(CONTENT_LIST), CONTEN_LIST_TYPE)
        contentList = ContentObjectUtil.getPublishedUndeletedContent(contentList)
        var headerImage = rootView?.findViewById<ImageView>(R.id.headerImage)
        Log.d(TAG, "Loading Header")
        var imageUrl = arguments.getString(HEADER_IMAGE)
        // A null or empty URL falls back to the bundled header drawable. The view's tag records
        // which source was used: the resource id as a string, or the URL.
        if (null == imageUrl || imageUrl.isEmpty()) {
            headerImage!!.setImageResource(R.drawable.agenda_list_header_image)
            headerImage.tag = R.drawable.agenda_list_header_image.toString()
        } else {
            Glide.with(requireContext()).load(imageUrl).centerCrop()
                .placeholder(R.drawable.agenda_list_header_image).into(headerImage!!)
            headerImage.tag = imageUrl
        }

        var headerTitle = rootView?.findViewById<TextView>(R.id.headerTitle)
        headerTitle?.text = title

        var timeTextLayout = rootView?.findViewById<RelativeLayout>(R.id.headerTimeLayout)
        // A plain content list has no start time or room, so both header rows are hidden.
        timeTextLayout?.setVisibility(View.GONE)
        var timeTextLocationLayout =
            rootView?.findViewById<RelativeLayout>(R.id.headerLocationLayout)
        timeTextLocationLayout?.setVisibility(View.GONE)

        var recyclerView = rootView.findViewById<RecyclerView>(R.id.agendaListRecyclerView)
        var gridLayoutManager = GridLayoutManager(requireContext(), 2)
        recyclerView.layoutManager = gridLayoutManager

        // Add item decoration to increase margin between grid items
        val itemDecoration = ContentAgendaListAdapter.ContentAgendaListItemDecoration(14)
        recyclerView.addItemDecoration(itemDecoration)

        contentListAdapter = ContentListAdapter(contentList, requireContext())
        contentListAdapter.setHasStableIds(true)
        // Clicks go to contentListItemClickListener, which looks the entry up by position in this
        // adapter.
        contentListAdapter.setItemClickListener(contentListItemClickListener)
        recyclerView.adapter = contentListAdapter

        return rootView
    }

    private fun getAgendaListView(
        arguments: Bundle,
        inflater: LayoutInflater, container: ViewGroup?
    ): View {
        val rootView = inflater.inflate(R.layout.content_agenda_list, container, false)
        val title = arguments.getString(TITLE)
        val toolbar = rootView.findViewById<Toolbar>(R.id.toolbar)
        this.toolbar = toolbar
        (activity as MainActivity).setToolbarStyle(toolbar, title)
        var imageUrl = arguments.getString(HEADER_IMAGE)

        this.toolbar.setTitle(title)

        var fragmentBack = arguments.getBoolean(FRAGMENT_BACK)
        if(fragmentBack){

            var navigationIcon = ResourcesCompat.getDrawable(
                resources, R.drawable.baseline_arrow_back,null
            )
            if(SyncManager.styling != null){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    navigationIcon?.setColorFilter(BlendModeColorFilter(Color.parseColor(SyncManager.styling?.navBarTintColor), BlendMode.SRC_ATOP))
                } else {
                    navigationIcon?.setColorFilter(Color.parseColor(SyncManager.styling?.navBarTintColor), PorterDuff.Mode.SRC_ATOP)
                }

            }
            this.toolbar.setNavigationIcon(navigationIcon)
            this.toolbar.setNavigationOnClickListener {
                requireActivity().onBackPressed()
            }
        }

        val gson = Gson()
        var contentList: ArrayList<ContentObject> = gson.fromJson(arguments.getString(CONTENT_LIST), CONTEN_LIST_TYPE)
        contentList = ContentObjectUtil.getPublishedUndeletedContent(contentList)

        val timeFormat = SimpleDateFormat(TIME_FORMAT)
        // An agenda item with an empty room list shows an empty location, and otherwise the first
        // room's header title is used. A missing agenda item or room list gives null.
        val agendaItemLocation: String? =
            if(agendaItem?.rooms?.isEmpty() == true) ""
            else agendaItem?.rooms?.first()?.agendaItemRoomHeader?.title


        rootView?.findViewById<TextView>(R.id.headerTitle)?.text = agendaItem?.agendaItemHeader?.name
        // Needs agendaItem with header start and end times, since the non-null assertions throw
        // otherwise. With HH:mm, a slot from 9:05 to 10:30 reads "09:05 Uhr - 10:30 Uhr".
        rootView?.findViewById<TextView>(R.id.headerTimeText)?.text ="${timeFormat.format(agendaItem?.agendaItemHeader?.startTime?.time!!)} Uhr - ${timeFormat.format(agendaItem?.agendaItemHeader?.endTime?.time!!)} Uhr"
        rootView?.findViewById<TextView>(R.id.headerLocationText)?.text = agendaItemLocation
        var headerImage = rootView?.findViewById<ImageView>(R.id.headerImage)
        // Unlike the plain list, no tag is set on the header image here, and Glide is bound to the
        // fragment instead of its context.
        if (imageUrl == null || imageUrl.isEmpty()) {
            Log.d(TAG, "Setting default Header")
            headerImage?.setImageResource(R.drawable.agenda_list_header_image)
        } else {
            headerImage?.setVisibility(View.VISIBLE)
            Log.d(TAG, "Loading Header")
            Glide.with(this).load(imageUrl).centerCrop()
                .placeholder(R.drawable.agenda_list_header_image).into(headerImage!!)
        }

        var recyclerView = rootView.findViewById<RecyclerView>(R.id.agendaListRecyclerView)
        var gridLayoutManager = GridLayoutManager(requireContext(), 2)
        recyclerView.layoutManager = gridLayoutManager

        // Add item decoration to increase margin between grid items
        val itemDecoration = ContentAgendaListAdapter.ContentAgendaListItemDecoration(14)
        recyclerView.addItemDecoration(itemDecoration)

        agendaListAdapter = ContentAgendaListAdapter(contentList, requireContext())
        agendaListAdapter.setHasStableIds(true)
        agendaListAdapter.setItemClickListener(agendaListItemClickListener)
        recyclerView.adapter = agendaListAdapter

        return rootView
    }

    override fun onResume() {

        val preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // The new-data flag is consumed here: the toolbar is restyled once and the flag removed,
        // so later resumes skip this until the flag is set again.
        if(preferences?.getBoolean(PreferenceHelper.NEW_DATA_KEY, false) ?: false) {
            (activity as MainActivity).setToolbarStyle(toolbar)
            PreferenceHelper.removeNewDataFlag(requireContext())
        }
        var listType = arguments?.getInt(LIST_TYPE) ?: ListType.DEFAULT.ordinal
        // Only plain content lists log the opened event. A logging failure is printed and does not
        // stop the resume.
        if(listType == ListType.DEFAULT.ordinal){
            val eventText = getString(R.string.fa_content_List_opened)
            try {
                Log.d(TAG, "logging event")
                (activity as MainActivity).logFirebaseEvent(eventText)
            } catch (e: Exception) {
                Log.d(TAG, "Failed to log firebase event: $eventText")
                e.printStackTrace()
            }
        }

        // Runs on every resume. The stored id is cleared once matched, so each deep link opens its
        // item only once.
        navigateToContentItemIdFromArguments()

        super.onResume()
    }

    // Opens the list item a deep link points to, once the list is shown
    private fun navigateToContentItemIdFromArguments() {
        // The id is read through DeepLinkParser for the context, not from this fragment's
        // arguments, and -1 means no target is pending.
        val contentNavigationId = DeepLinkParser.getContentNavigationId(requireContext())
        Log.d(TAG, "navigateToContentItemIdFromArguments: ${contentNavigationId}")

        // Agenda lists never set contentListAdapter, so deep links are only followed in plain
        // content lists.
        if(contentNavigationId != -1L && this::contentListAdapter.isInitialized){
            // A position of -1 means the id is not in the filtered list. In that case the stored
            // id is left in place and nothing is clicked.
            val clickPosition = contentListAdapter.getItemPositionByContentId(contentNavigationId)
            val recyclerView = requireView().findViewById<RecyclerView>(R.id.agendaListRecyclerView)
            if(clickPosition != -1 && recyclerView != null && recyclerView.adapter != null){
                // Cleared before posting, so a second resume before the posted work runs finds no
                // id and cannot queue the click twice.
                DeepLinkParser.clearContentNavigationId(requireContext())
                Log.d(TAG, "clickOnPosition: ${clickPosition}")
                try {
                    // Posting defers the closure to the view's message queue, so it runs after the
                    // current layout pass has placed the list items.
                    recyclerView.post(ContentListFragmentNavigateToContentItemIdFromArgumentsClosure(recyclerView, clickPosition))
                } catch (e: Exception){
                    e.printStackTrace()
                }

            }
        }
    }

    override fun onDestroy() {
        // Pairs with the registration in onCreate, so SyncManager stops calling back into a
        // destroyed fragment.
        SyncManager.deregisterStylingCallback(this)
        super.onDestroy()
    }

    val contentListItemClickListener =
        object: ContentListAdapter.ContentListItemClickListener {
            override fun onItemClick(view: View, pos: Int) {
                // The entry's contentUrl is appended to the activity's current URL by plain string
                // concatenation, so any separator must already be part of one of the two.
                val contentListItem = contentListAdapter.getItem(pos)
                var activity = (activity as MainActivity)
                val contentUrl = contentListItem.contentUrl
                val url = activity.getCurrentUrl(context!!) + contentUrl
                activity.addChildFragment(ContentFragment.newInstance(contentListItem.title, url, null, true))
            }
        }

    val agendaListItemClickListener =
        object: ContentAgendaListAdapter.AgendaListItemClickListener {
            // Works like the plain-list listener, but reads the entry from agendaListAdapter.
            override fun onItemClick(view: View, pos: Int) {
                val agendaListItem = agendaListAdapter.getItem(pos)
                var activity = (activity as MainActivity)
                val contentUrl = agendaListItem.contentUrl
                val url = activity.getCurrentUrl(context!!) + contentUrl
                activity.addChildFragment(
                    ContentFragment.newInstance(agendaListItem.title, url, null, true))
            }
        }

    val blogListItemCLickListener =
        object : BlogListViewAdapter.BlogListItemClickListener {
            override fun onItemClick(view: View, pos: Int) {
                // Opens the activity's current URL as it is, without appending anything from the
                // blog entry.
                val blogListItem = blogListAdapter.getItem(pos)
                val activity = (activity as MainActivity)
                val currentUrl = activity.getCurrentUrl(context!!)
                activity.addChildFragment(ContentFragment.newInstance(blogListItem.title, currentUrl, null, true))
            }
        }

    companion object {
        const val NAVIGATE_TO_ID = "navigate_to_id"

        /**
         * Everything is flattened into the bundle so the fragment can be rebuilt from its
         * arguments. The list and agenda item go in as JSON and the type as its ordinal, and a
         * null fragmentBack becomes false.
         */
        fun newInstance(
            contentList: ArrayList<ContentObject>,
            agendaItem: AgendaItem?,
            headerImage: String?,
            title: String?,
            type: ListType,
            fragmentBack: Boolean?): ContentListFragment {
            val contentListFragment = ContentListFragment()
            val contentfragmentArgs = Bundle()
            var gson = Gson()
            var contentListJson = gson.toJson(contentList)
            var agendaItemJson = gson.toJson(agendaItem)
            contentfragmentArgs.putString(CONTENT_LIST, contentListJson)
            contentfragmentArgs.putString(AGENDA_ITEM, agendaItemJson)
            contentfragmentArgs.putInt(LIST_TYPE,type.ordinal)
            contentfragmentArgs.putString(TITLE,title)
            contentfragmentArgs.putString(HEADER_IMAGE,headerImage)
            contentfragmentArgs.putBoolean(FRAGMENT_BACK,fragmentBack ?: false)
            contentListFragment.arguments = contentfragmentArgs
            return contentListFragment
        }
        val AGENDA_ITEM: String =  "agenda_item"
        val CONTENT_LIST: String = "content_list"
        val LIST_TYPE: String = "list_type"
        val TITLE: String = "title"
        val FRAGMENT_BACK: String = "showBackButton"
        val HEADER_IMAGE: String = "header_image"
        /**
         * A 24-hour pattern, so a start at quarter past two in the afternoon prints as 14:15.
         */
        val TIME_FORMAT = "HH:mm"
        val BLOG_HEADER_DATE_FORMAT = "dd.MMMM.yyyy"
        /**
         * The TypeTokens keep the generic type for Gson, which builds an ArrayList for this List
         * type and so matches the ArrayList declarations in the view builders.
         */
        val CONTEN_LIST_TYPE: Type = object : TypeToken<List<ContentObject>>() {}.type
        val AGENDA_ITEM_TYPE: Type = object : TypeToken<AgendaItem>() {}.type
        /**
         * Only ordinals are stored in arguments, so reordering these entries changes how existing
         * arguments are read.
         */
        enum class ListType {
            DEFAULT,
            AGENDA_LIST,
            BLOG_LIST
        }
    }

    /**
     * Success and failure are handled alike. While the fragment is attached and has a view, the
     * toolbar is restyled from whatever styling is current.
     */
    override fun onStylingSyncSucess(call: Call<List<Styling>>, response: Response<List<Styling>>) {
        if(activity != null && view != null){
            (activity as MainActivity).setToolbarStyle(view?.findViewById(R.id.toolbar)!!)
        }
    }

    override fun onStylingSyncFailure(call: Call<List<Styling>>?, t: Throwable) {
        if(activity != null && view != null){
            (activity as MainActivity).setToolbarStyle(view?.findViewById(R.id.toolbar)!!)
        }
    }
}
