/*
 * Shows one blog as a header and a scrolling list of its currently published entries, with
 * pull-to-refresh and deep-link jumps to a single entry. newInstance stores the blog id as JSON in
 * the arguments. onCreateView builds the toolbar and the list, and onResume decodes the id and
 * calls refreshBlogFromDatabase. That method loads the blog, keeps only entries inside their
 * publish window, sorts them, fills the header and rebuilds the adapter. Sync callbacks registered
 * in onCreate and removed in onDestroy rerun that refresh or restyle the toolbar, and isRefreshing
 * keeps a swipe from starting a second blog sync before the first one ends.
 */
package at.fenvaria.eventbert.ui

import android.content.Context
import android.content.res.TypedArray
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.graphics.drawable.InsetDrawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.NavControllerInterface
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.BlogSyncCallback
import at.fenvaria.eventbert.apiclient.MenuItemSyncCallback
import at.fenvaria.eventbert.apiclient.StylingSyncCallback
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.ContentObject
import at.fenvaria.eventbert.data.Styling
import at.fenvaria.eventbert.data.blog.Blog
import at.fenvaria.eventbert.data.blog.BlogDto
import at.fenvaria.eventbert.data.menuitem.MenuItemDto
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.util.DeepLinkParser
import at.fenvaria.eventbert.util.PreferenceHelper
import at.fenvaria.eventbert.util.blog.BlogListViewAdapter

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlin.comparisons.nullsLast
import kotlin.comparisons.reverseOrder

import org.joda.time.format.ISODateTimeFormat

import retrofit2.Call
import retrofit2.Response

class BlogFragment : Fragment(),
    StylingSyncCallback,
    MenuItemSyncCallback,
    BlogSyncCallback {

    val TAG: String = BlogFragment::class.java.simpleName
    /**
     * Set when a swipe starts a blog sync; cleared in hideRefreshIndicator and onBlogSyncFailure,
     * and a swipe while it is set does nothing.
     */
    var isRefreshing = false;

    companion object {
        val BLOG_ITEM = "blog_item"
        val HEADER_IMAGE = "header_image"
        val TITLE = "title"
        val FRAGMENT_BACK = "showBackButton"
        /**
         * Gson reflection types; BLOG_ID_TYPE decodes the id that newInstance wrote under
         * BLOG_ITEM.
         */
        val BLOG_TYPE: Type = object : TypeToken<Blog>() {}.type
        val BLOG_ID_TYPE: Type = object : TypeToken<Long>() {}.type
        val BLOG_HEADER_DATE_FORMAT = "dd.MMMM yyyy"

        /**
         * Only the id travels in the arguments, as its Gson JSON text; the blog itself is read
         * from the database in onResume. A null fragmentBack is stored as false.
         */
        fun newInstance(
            blog: Long,
            title: String?,
            headerImage: String?,
            fragmentBack: Boolean?,
        ): BlogFragment {
            val frag = BlogFragment()
            val args = Bundle()
            val blogJson = Gson().toJson(blog)
            args.putString(HEADER_IMAGE, headerImage)
            args.putString(BLOG_ITEM, blogJson)
            args.putString(TITLE, title)
            args.putBoolean(FRAGMENT_BACK, fragmentBack ?: false)
            frag.arguments = args
            return frag
        }
    }

    /**
     * After refreshBlogFromDatabase runs, content holds only the entries that passed its
     * publish-window filter, not everything stored in the database.
     */
    var blog: Blog? = null
    /**
     * Kept from onCreateView so that refreshBlogFromDatabase can read HEADER_IMAGE later.
     */
    var savedArguments: Bundle? = null
    lateinit var blogAdapter: BlogListViewAdapter
    var inflater: LayoutInflater? = null
    var container: ViewGroup? = null
    lateinit var recyclerView: RecyclerView

    /**
     * Registers before super.onCreate so that sync results arriving later reach this fragment;
     * onDestroy removes the same three registrations.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        SyncManager.registerStylingCallBack(this)
        SyncManager.registerMenuCallback(this)
        SyncManager.registerBlogSyncCallback(this)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without arguments there is no view, and refreshBlogFromDatabase then skips all UI work
        // because view stays null.
        if (arguments == null) return null
        this.inflater = inflater
        this.container = container
        savedArguments = arguments
        return getBlogListView(arguments, inflater, container)
    }

    private fun getBlogListView(
        arguments: Bundle?,
        inflater: LayoutInflater,
        container: ViewGroup?
    ): View? {
        // Title and back-button flag are read with ContentListFragment's key constants, not this
        // class's own.
        val layout = inflater.inflate(R.layout.content_blog_list, container, false)
        val title = arguments?.getString(ContentListFragment.TITLE)
        val toolbar = layout.findViewById<Toolbar>(R.id.toolbar)
        val refreshLayout = layout.findViewById<SwipeRefreshLayout>(R.id.blog_swipe_refresh_layout)
        refreshLayout.setOnRefreshListener(swipeRefreshListener)
        // Throws if the host is not a MainActivity; the exception is swallowed and the toolbar
        // keeps its default style.
        try {
            val mainActivity = activity as MainActivity
            mainActivity.setToolbarStyle(toolbar, title)
        } catch (e: Exception) {
            //NOP
        }
        if (arguments != null) {
            toolbar.title = title
            val backButton = arguments.getBoolean(ContentListFragment.FRAGMENT_BACK)
            if (backButton) {
                val icon = ResourcesCompat.getDrawable(resources,
                    R.drawable.baseline_arrow_back,
                    null)
                // The back arrow is tinted only when a styling has already been synced; API 29 and
                // up use BlendModeColorFilter, older versions the PorterDuff overload, both with
                // SRC_ATOP.
                if (SyncManager.getStyling() != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        icon?.colorFilter = BlendModeColorFilter(Color.parseColor(SyncManager.getStyling()?.navBarTintColor),
                            BlendMode.SRC_ATOP)
                    } else {
                        icon?.setColorFilter(Color.parseColor(SyncManager.getStyling()?.navBarTintColor),
                            PorterDuff.Mode.SRC_ATOP)
                    }
                }
                toolbar.navigationIcon = icon
                toolbar.navigationContentDescription =
                    this.resources.getString(R.string.content_label_toolbar_back_button)
                toolbar.setNavigationOnClickListener {
                    requireActivity().onBackPressed()
                }
            }
            recyclerView = layout.findViewById(R.id.blogRecyclerView)
            // A span count of 1 makes the grid a single-column list.
            val layoutManager = GridLayoutManager(requireContext(), 1)
            recyclerView.layoutManager = layoutManager
            recyclerView.addItemDecoration(BlogListViewAdapter.BlogListItemDecoration())
        }
        return layout
    }

    /**
     * Starts a forced-check sync of the current blog id; its outcome arrives through
     * onBlogSyncSuccess or onBlogSyncFailure, which hide the spinner and clear isRefreshing.
     */
    val swipeRefreshListener = SwipeRefreshLayout.OnRefreshListener {
        Log.d(TAG, "onSwipeRefresh")
        if (!isRefreshing) {
            isRefreshing = true;
            SyncManager.syncBlogByIdWithTokenCheck(blog?.blogHeader?.id!!, false, requireContext())
        }
    }

    /**
     * Stable ids let RecyclerView match rows across notifyDataSetChanged; a new adapter is built
     * on every refresh.
     */
    fun initBlogAdapter(itemList: ArrayList<ContentObject>, context: Context): BlogListViewAdapter {
        val tmpAdapter = BlogListViewAdapter(itemList, context)
        tmpAdapter.setHasStableIds(true)
        return tmpAdapter
    }

    /**
     * Sorts by the reverse of ContentObject's own ordering, so the first element is the greatest
     * one; refreshBlogFromDatabase passes that first element to the header as the latest entry.
     */
    fun getSortedContentList(blogList: List<ContentObject>): List<ContentObject> {
        return if (blogList.isNotEmpty()) {
            blogList.sortedWith(
                nullsLast(
                    reverseOrder()
                )
            )
        } else {
            blogList
        }
    }

    /**
     * Resolves the clicked row through the current blogAdapter and asks the host, which must
     * implement NavControllerInterface, to push the entry's content page.
     */
    val blogListItemCLickListener: BlogListViewAdapter.BlogListItemClickListener =
        object : BlogListViewAdapter.BlogListItemClickListener {
            override fun onItemClick(view: View, pos: Int) {
                val clickedContentObject = blogAdapter.getItem(pos)
                val navControllerInterface: NavControllerInterface = activity as NavControllerInterface
                navControllerInterface.addChildFragment(createNavigationTargetFragment(
                    clickedContentObject,
                    context!!))
            }
        }


    /**
     * The URL is the current base URL with "content/" and the entry id added; a base ending in a
     * slash and id 42 give ".../content/42". The entry opens as an internal blog page.
     */
    fun createNavigationTargetFragment(contentObject: ContentObject, context: Context): ContentFragment {
        val url = SyncManager.getCurrentUrl(context) + "content/" + contentObject.id
        return ContentFragment.newInstance(contentObject.title,
            url,
            null,
            true,
            isExternalLink = false,
            isBlog = true)
    }

    /**
     * Wraps the theme's list divider in an InsetDrawable with 25 pixels of top and bottom inset
     * and recycles the TypedArray before returning the decoration.
     */
    fun getItemDecoration(): DividerItemDecoration? {
        // Divider with vertical insets
        val attrs = intArrayOf(android.R.attr.listDivider)
        val a: TypedArray = requireContext().obtainStyledAttributes(attrs)
        val divider: Drawable? = a.getDrawable(0)
        val inset: Drawable = InsetDrawable(divider, 0, 25, 0, 25)
        a.recycle()
        val itemDecoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        itemDecoration.setDrawable(inset)
        return itemDecoration
    }

    /**
     * Priority is blog header image, then menu item header image, then the placeholder resource;
     * null and empty strings are skipped. With blog "" and menu "m.jpg" the result is "m.jpg";
     * with both empty it is the Int drawable id.
     */
    fun getBlogListHeaderDrawableId(blogHeaderImage: String?, menuItemHeaderImage: String?): Any {
        var headerImage: Any = R.drawable.blog_placeholder
        if (!menuItemHeaderImage.isNullOrEmpty()) {
            headerImage = menuItemHeaderImage
        }
        if (!blogHeaderImage.isNullOrEmpty()) {
            headerImage = blogHeaderImage
        }
        return headerImage
    }

    fun setBlogListHeader(root: View,
                          title: String,
                          latestEntry: ContentObject?,
                          menuItemHeaderImage: String?)
    {
        val blogHeaderTitle = root.findViewById<TextView>(R.id.blogHeaderTitle)
        val blogHeaderTimeText = root.findViewById<TextView>(R.id.blogHeaderTimeText)
        val blogListHeaderSubtitle = root.findViewById<ConstraintLayout>(R.id.blogHeaderSubtitle)
        val blogHeaderImage = root.findViewById<ImageView>(R.id.blogHeaderImage)
        blogHeaderTitle.text = title
        val headerImgUrl = blog?.blogHeader?.headerImg
        val headerImage = getBlogListHeaderDrawableId(headerImgUrl, menuItemHeaderImage)
        // The value is either a URL String or a resource Int, and Glide loads either into the
        // header image with center crop.
        val drawableIdOrImageUrl = if (headerImage is String) headerImage.toString() else headerImage as Int
        Glide.with(requireContext())
            .load(drawableIdOrImageUrl)
            .centerCrop()
            .into(blogHeaderImage)
        val timeTextContent = getFormattedHeaderSubtitle(latestEntry, requireContext())
        // INVISIBLE rather than GONE keeps the subtitle's space, so the header layout does not
        // shift when no latest entry exists.
        if (timeTextContent == null) {
            blogListHeaderSubtitle.visibility = View.INVISIBLE
        }
        else {
            blogListHeaderSubtitle.visibility = View.VISIBLE
            blogHeaderTimeText.text = timeTextContent
        }
    }

    /**
     * Returns null when there is no entry or no publish date. Otherwise it parses the date as ISO
     * 8601 without milliseconds with Joda and formats it as day, full month name and year in the
     * default locale, after the "last entry" string.
     */
    fun getFormattedHeaderSubtitle(latestEntry: ContentObject?, context: Context): String? {
        val dateTimeStr = latestEntry?.publishDate ?: return null
        val dateTimeFormatter = ISODateTimeFormat.dateTimeNoMillis()
        val date = dateTimeFormatter.parseDateTime(dateTimeStr)
        val calendar = Calendar.getInstance()
        calendar.time = date.toDate()
        val dateFormat = SimpleDateFormat(
            BLOG_HEADER_DATE_FORMAT)
        return String.format("%s %s",
            context.getString(R.string.blog_last_entry),
            dateFormat.format(calendar.time))
    }

    /**
     * A pending new-data flag restyles the toolbar once and is then cleared, so later resumes skip
     * that step.
     */
    override fun onResume() {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val updateNewData = sharedPref.getBoolean(PreferenceHelper.NEW_DATA_KEY, false)
        if (updateNewData) {
            val mainActivity = activity as MainActivity
            mainActivity.setToolbarStyle(view?.findViewById(R.id.toolbar)!!)
            PreferenceHelper.removeNewDataFlag(requireContext())
        }

        val gson = Gson()
        val serializedBlog = arguments?.getString(BLOG_ITEM)
        val blogId: Long = gson.fromJson(serializedBlog, BLOG_ID_TYPE)
        // The blog is reloaded on every resume, so entries whose publish window opened or closed
        // while the fragment was paused are added or dropped.
        refreshBlogFromDatabase(blogId)

        // The analytics event is sent only when the loaded blog has both an id and a non-empty
        // title; any failure, such as a non-MainActivity host, is only logged.
        try {
            if (blog?.blogHeader?.id != null && !blog?.blogHeader?.title.isNullOrEmpty()) {
                val mainActivity = requireActivity() as MainActivity
                mainActivity.logFirebaseEvent(this.getString(R.string.fa_blog_opened), blog?.blogHeader?.id!!, blog?.blogHeader?.title!!)
            }
        } catch (e: Exception) {
            Log.d(TAG, "Failed to log firebase event.")
            e.printStackTrace()
        }
        // Runs after the refresh because it needs blogAdapter, which refreshBlogFromDatabase
        // creates.
        navigateToContentIdFromDeepLinkParser()
        super.onResume()
    }

    /**
     * -1 means no pending deep link. The id is cleared only once its position is found, so an
     * entry not in the list stays pending for a later resume.
     */
    private fun navigateToContentIdFromDeepLinkParser() {
        val blogContentId = DeepLinkParser.getBlogNavigationId(requireContext())
        Log.d(TAG, "navigateToBlogFromDeepLinkParser id: $blogContentId")
        if (blogContentId != -1L && ::blogAdapter.isInitialized) {
            val contentPosition = blogAdapter.getItemPositionByContentId(blogContentId)
            val recyclerView = requireView().findViewById<RecyclerView>(R.id.blogRecyclerView)
            Log.d(TAG, "position: $contentPosition")
            if (contentPosition != -1 && recyclerView != null && recyclerView.adapter != null) {
                DeepLinkParser.clearBlogNavigationId(requireContext())
                Log.d(TAG, "clickOnPosition: $contentPosition")
                // Posting defers the click until after the RecyclerView has laid out the newly
                // attached adapter.
                recyclerView.post(BlogFragmentNavigateToContentIdFromDeepLinkParserClosure(recyclerView, contentPosition))
            }
        }
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy")
        if (::recyclerView.isInitialized) {
            // Detaching the adapter lets the RecyclerView release its adapter and bound rows.
            recyclerView.adapter = null
        }
        SyncManager.deregisterStylingCallback(this)
        SyncManager.deregisterMenuCallback(this)
        SyncManager.deregisterBlogSyncCallback(this)
        super.onDestroy()
    }


    /*Interface Methods*/

    override fun onStylingSyncSucess(call: Call<List<Styling>>, response: Response<List<Styling>>) {
        // Both styling outcomes restyle the toolbar, but only while the fragment is attached and
        // has a view, since results can arrive after the view is gone.
        if (activity != null && view != null) {
            val mainActivity = activity as MainActivity
            mainActivity.setToolbarStyle(view?.findViewById(R.id.toolbar)!!)
        }
    }

    override fun onStylingSyncFailure(call: Call<List<Styling>>?, t: Throwable) {
        if (activity != null && view != null) {
            val mainActivity = activity as MainActivity
            mainActivity.setToolbarStyle(view?.findViewById(R.id.toolbar)!!)
        }
    }

    /**
     * Reloads from the database with the current blog's id; does nothing until the first load has
     * set blog.
     */
    override fun onMenuSyncSucess(call: Call<List<MenuItemDto>>, response: Response<List<MenuItemDto>>) {
        if (blog != null) {
            refreshBlogFromDatabase(blog?.blogHeader?.id!!)
        }
    }
    override fun onMenuSyncFailure(call: Call<List<MenuItemDto>>?, t: Throwable) { }

    /**
     * Reloads only the blog already shown, then stops the spinner and clears isRefreshing when the
     * fragment is attached.
     */
    override fun onBlogSyncSuccess(call: Call<BlogDto>, response: Response<BlogDto>) {
        Log.d(TAG, "onBlogSyncSuccess: ${response.code()} / ${response.isSuccessful}")
        if (blog != null) {
            refreshBlogFromDatabase(blog?.blogHeader?.id!!)
        }
        hideRefreshIndicator()
    }
    /**
     * isRefreshing is reset here even when the fragment is not attached, unlike in
     * hideRefreshIndicator.
     */
    override fun onBlogSyncFailure(call: Call<BlogDto>?, t: Throwable) {
        Log.d(TAG, "onBlogSyncFailure: ${t.message}")
        Log.d(TAG, "call: ${call?.request()?.url()}")
        hideRefreshIndicator()
        isRefreshing = false
    }

    /**
     * Reacts only to updates of the blog on screen and switches to the UI thread, because the
     * refresh replaces the adapter and changes view visibility.
     */
    override fun onBlogUpdate(updatedBlogId: Long) {
        if (blog != null && blog?.blogHeader != null && blog?.blogHeader?.id == updatedBlogId) {
            requireActivity().runOnUiThread {
                refreshBlogFromDatabase(blog?.blogHeader?.id)
            }
        }
    }

    /**
     * Does nothing when detached, because requireView would throw.
     */
    private fun hideRefreshIndicator() {
        if (isAdded) {
            val refreshLayout =
                requireView().findViewById<SwipeRefreshLayout>(R.id.blog_swipe_refresh_layout)
            refreshLayout.isRefreshing = false
            isRefreshing = false
        }
    }



    /**
     * Refresh will also be executed automatically if the content has changed in the database
     */
    private fun refreshBlogFromDatabase(id: Long?) {
        Log.d(TAG, "Refreshing blog item from database")
        if (id != null) {
            // The DAO result is assigned directly; when id is null the previously loaded blog is
            // filtered again.
            blog = DatabaseHandler.getDB().blogDao().getBlogByIdAsync(id)
        }
        // Here the date check of the articles is done and only articles within their
        // publish period are kept as the blog content
        val publishedContents = ArrayList<ContentObject>()

        // An entry is kept when it is not deleted, its publish date is already past, and it either
        // has no unpublish date or that date is still ahead. A missing or unparsable date throws
        // inside the try, and that entry is dropped.
        if (!blog?.content.isNullOrEmpty()) {
            for (co in blog?.content!!) {
                if (!co.deleted) {
                    val now = Calendar.getInstance()
                    val pubDate = Calendar.getInstance()
                    try {
                        val pubDateStr = SimpleDateFormat(
                            SyncManager.ISO_8601_DATE_FORMAT_NO_MILLIS,
                            Locale.getDefault()).parse(co.publishDate!!)
                        pubDate.time = pubDateStr!!

                        val unPubDate = Calendar.getInstance()
                        val unPubDateStr = co.unpublishDate?.let { SimpleDateFormat(
                            SyncManager.ISO_8601_DATE_FORMAT_NO_MILLIS,
                            Locale.getDefault()).parse(it) }
                        unPubDateStr?.let { unPubDate.time = it }

                        // An entry published an hour ago with an unpublish date tomorrow is kept;
                        // one whose unpublish date was an hour ago is dropped.
                        if (pubDate.before(now) && (unPubDateStr == null || unPubDate.after(now))) {
                            publishedContents.add(co)
                        }
                    } catch (e: Exception) {
                        Log.d(TAG, "Failed to read content dates")
                        e.printStackTrace()
                    }
                }
            }
            // Replaces the blog's content in memory, so later reads of blog.content see only the
            // filtered list.
            blog?.content = publishedContents
        }
        if (blog != null && view != null) {
            if (blog?.content.isNullOrEmpty()) {
                // With nothing to show, the header still gets the title and image but no subtitle,
                // and the empty-state layout replaces the list.
                setBlogListHeader(requireView(), blog!!.blogHeader?.title!!, null, savedArguments?.getString(HEADER_IMAGE))
                showEmptyStateScreen()
            } else {
                // Deleted entries are dropped again before sorting; the publish filter has already
                // skipped them, so the list passed on holds only published, non-deleted entries.
                val nonDeletedContents = ArrayList<ContentObject>()
                for (item:ContentObject in blog?.content as ArrayList<ContentObject>) {
                    if (!item.deleted) {
                        nonDeletedContents.add(item)
                    }
                }
                val sortedContentList = getSortedContentList(nonDeletedContents)
                setBlogListHeader(requireView(), blog!!.blogHeader?.title!!, if (sortedContentList.isNotEmpty()) sortedContentList.first() else null, savedArguments?.getString(HEADER_IMAGE))
                // A fresh adapter with the click listener is built and attached on every refresh,
                // replacing the previous one.
                blogAdapter = initBlogAdapter(ArrayList(sortedContentList), requireContext())
                blogAdapter.setItemClickListener(blogListItemCLickListener)
                recyclerView.adapter = blogAdapter
                blogAdapter.notifyDataSetChanged()
                if (sortedContentList.isEmpty()) {
                    showEmptyStateScreen()
                } else {
                    hideEmptyStateScreen()
                }
            }
        }
    }

    /**
     * The two helpers below are exact opposites and switch between the list and the empty-state
     * layout; both need recyclerView, which getBlogListView sets only when arguments exist.
     */
    private fun showEmptyStateScreen() {
        Log.d(TAG, "No Blog Articles found, show empty state screen.")
        recyclerView.visibility = View.GONE
        view?.findViewById<ConstraintLayout>(R.id.blog_empty_state_screen_layout)?.visibility = View.VISIBLE
    }
    private fun hideEmptyStateScreen() {
        Log.d(TAG, "Blog Articles found, show blog list view.")
        view?.findViewById<ConstraintLayout>(R.id.blog_empty_state_screen_layout)?.visibility = View.GONE
        recyclerView.visibility = View.VISIBLE
    }
}
