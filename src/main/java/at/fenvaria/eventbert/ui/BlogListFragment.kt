/*
 * Shows a list of blogs whose ids arrive as a JSON array in the fragment arguments, loading each
 * blog from the local database and showing only content that is not deleted and is within its
 * publish window. The view is built once in onCreateView, and each later refresh rebuilds the
 * adapter from the database. SyncManager callbacks are registered in onCreate and removed in
 * onDestroy; they restyle the toolbar after a styling sync and reload the list after a blog sync
 * or a matching blog update. On resume, a pending deep-link blog id is turned into a simulated row
 * click, which opens a BlogFragment as a child fragment.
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
import android.widget.ListView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment

import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.BlogSyncCallback
import at.fenvaria.eventbert.apiclient.StylingSyncCallback
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.ContentObject
import at.fenvaria.eventbert.data.Styling
import at.fenvaria.eventbert.data.blog.Blog
import at.fenvaria.eventbert.data.blog.BlogDto
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.util.DeepLinkParser
import at.fenvaria.eventbert.util.blog.BlogListListAdapter

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlin.comparisons.nullsLast
import kotlin.comparisons.reverseOrder

import retrofit2.Call
import retrofit2.Response

class BlogListFragment(): Fragment(), StylingSyncCallback, BlogSyncCallback {

    val TAG: String = this::class.java.simpleName

    /**
     * Null until the first refresh; the sync callbacks treat a non-null value as proof that the
     * view and list exist.
     */
    var blogList: ArrayList<Blog>? = null
    var listView: ListView? = null
    var listAdapter: BlogListListAdapter? = null
    /**
     * Kept so onDestroy can detach this fragment's view from it.
     */
    var container: ViewGroup? = null
    var inflater: LayoutInflater? = null

    companion object {
        /**
         * Gson needs these reflected generic types because ArrayList<Long> loses its element type
         * at runtime.
         */
        val BLOG_LIST_TYPE: Type = object : TypeToken<ArrayList<Blog>>() {}.type
        val BLOG_ID_LIST_TYPE: Type = object : TypeToken<ArrayList<Long>>() {}.type

        val BLOG_LIST = "id_list"
        val FRAGMENT_BACK = "showBackButton"
        val TITLE = "title"

        /**
         * The ids are stored as a JSON string and decoded again on every refresh. A null
         * fragmentBack is stored as false.
         */
        fun newInstance(blogList: ArrayList<Long>, title: String?, fragmentBack: Boolean?): BlogListFragment {
            val fragment = BlogListFragment()
            val arguments = Bundle()
            arguments.putString(BLOG_LIST, Gson().toJson(blogList))
            arguments.putString(TITLE, title)
            arguments.putBoolean(FRAGMENT_BACK, fragmentBack ?: false)
            fragment.arguments = arguments

            return fragment
        }
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        SyncManager.registerStylingCallBack(this)
        SyncManager.registerBlogSyncCallback(this)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without arguments there is no id list, so no view is created at all.
        if (arguments == null) {
            return null
        }
        this.inflater = inflater
        this.container = container

        return getBlogListView(arguments, inflater, container)
    }

    override fun onResume() {
        // Runs before super.onResume and relies on listAdapter, which is set during onCreateView,
        // to map a deep-link id to a row.
        this.navigateToBlogFromArguments()

        // Event logging needs MainActivity; if the host is another activity, the cast fails and
        // only a debug line is logged.
        try{
            val activity: MainActivity = requireActivity() as MainActivity
            activity.logFirebaseEvent(getString(R.string.fa_blog_list_opened))
        }catch (e: Exception){
            android.util.Log.d(TAG, "Failed to log firebase event.")
            e.printStackTrace()
        }
        super.onResume()
    }

    private fun getBlogListView(
        arguments: Bundle?,
        inflater: LayoutInflater,
        container: ViewGroup?
    ): View {
        val layout: View = inflater.inflate(R.layout.blog_list_fragment, container, false)


        // The title and back flag are read with ContentListFragment's key constants, not this
        // class's.
        val title = arguments?.getString(ContentListFragment.TITLE)

        val mToolBar = layout.findViewById<Toolbar>(R.id.toolbar)

        // Toolbar styling is skipped silently if the cast or the styling call throws.
        try {
            (activity as MainActivity).setToolbarStyle(mToolBar, title)
        } catch (e: Exception) {

        }

        val fragmentBack: Boolean = arguments?.getBoolean(ContentListFragment.FRAGMENT_BACK) == true

        // The back arrow is tinted with the synced navBarTintColor only when styling is available;
        // otherwise it keeps its drawable colour. API 29 and above use BlendModeColorFilter, and
        // older versions use the PorterDuff overload.
        if(fragmentBack){
            var toollBarBackIcon = ResourcesCompat.getDrawable(resources, R.drawable.baseline_arrow_back, null)
            val styling = SyncManager.getStyling()

            if (styling != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    toollBarBackIcon?.setColorFilter(
                        BlendModeColorFilter(
                            Color.parseColor(styling.navBarTintColor),
                            BlendMode.SRC_ATOP
                        )
                    )
                } else {
                    toollBarBackIcon?.setColorFilter(
                        Color.parseColor(styling.navBarTintColor),
                        PorterDuff.Mode.SRC_ATOP
                    )
                }
            }
            mToolBar.setNavigationIcon(toollBarBackIcon)
            mToolBar.setNavigationContentDescription(R.string.content_label_toolbar_back_button)
            mToolBar.setNavigationOnClickListener(View.OnClickListener {
                requireActivity().onBackPressed()
            })
        }
        // The view must be set before refreshBlogFromDatabase, which dereferences listView with
        // !!.
        val blogListID: ArrayList<Long> = Gson().fromJson(arguments?.getString(BLOG_LIST), BLOG_ID_LIST_TYPE)

        this.listView = layout.findViewById(R.id.blogListView)

        this.refreshBlogFromDatabase(blogListID)

        return layout
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy")
        // Deregistering stops SyncManager from calling back into a destroyed fragment whose
        // activity and view are gone.
        SyncManager.deregisterStylingCallback(this)
        SyncManager.deregisterBlogSyncCallback(this)

        this.listView = null
        this.view?.let { this.container?.removeView(it) }
        this.container = null
        this.listAdapter = null
        super.onDestroy()
    }

    /**
     * Re-applies toolbar styling with the newly synced values. The activity and view checks skip
     * this when the fragment is detached or has no view yet. The overload without a title is used
     * here.
     */
    override fun onStylingSyncSucess(call: Call<List<Styling>>, response: Response<List<Styling>>) {
        val activity = this.getActivity();
        val parentView:View? = this.getView()
        if (activity != null && parentView != null) {
            val mainActivity = activity as MainActivity
            val mToolBar = parentView.findViewById<Toolbar>(R.id.toolbar)
            mainActivity.setToolbarStyle(mToolBar)
        }

    }

    /**
     * Styling failure takes the same path as success, so the toolbar still gets whatever style is
     * currently available.
     */
    override fun onStylingSyncFailure(call: Call<List<Styling>>?, t: Throwable) {
        val activity = this.getActivity();
        val parentView:View? = this.getView()
        if (activity != null && parentView != null) {
            val mainActivity = activity as MainActivity
            val mToolBar = parentView.findViewById<Toolbar>(R.id.toolbar)
            mainActivity.setToolbarStyle(mToolBar)
        }
    }

    override fun onBlogSyncSuccess(call: Call<BlogDto>, response: Response<BlogDto>) {
        Log.d(TAG, "onBlogSyncSuccess")
        try{
            // Skips the reload until the list has been built once. Any exception during the reload
            // is logged rather than propagated into the sync code.
            if(this.blogList != null){
                val blogListID: ArrayList<Long> = Gson().fromJson(arguments?.getString(BLOG_LIST), BLOG_ID_LIST_TYPE)
                this.refreshBlogFromDatabase(blogListID)

            }
        }catch (e:Exception){
            Log.d(TAG, "Error refreshing blog from Database after blog sync")
            e.printStackTrace()
        }
    }

    override fun onBlogSyncFailure(call: Call<BlogDto>?, t: Throwable) {
    }

    /**
     * Reloads only when the updated id is one of this list's ids. The reload is posted to the UI
     * thread because it replaces the ListView adapter.
     */
    override fun onBlogUpdate(updatedBlogId: Long) {
        Log.d(TAG, "onBlogUpdate")
        if (this.blogList != null) {
            val blogListID: ArrayList<Long> = Gson().fromJson(arguments?.getString(BLOG_LIST), BLOG_ID_LIST_TYPE)

            if(blogListID.contains(updatedBlogId)){
                requireActivity().runOnUiThread {
                    this.refreshBlogFromDatabase(blogListID)
                }
            }
        }
    }

    /**
     * Builds the visible list in id order and drops missing blogs and blogs whose header is
     * deleted. Content items are filtered by publish window: with now at 10:00, an item published
     * at 09:00 with no unpublish date, or with one at 11:00, is kept; an unpublish date of 09:30
     * drops it. A missing or unparseable publishDate throws inside the try, so that item is
     * dropped. The sorted result replaces both the list and the adapter.
     */
    private fun refreshBlogFromDatabase(idList: ArrayList<Long>){
        Log.d(TAG, "Refreshing blog from database")

        val blogList = ArrayList<Blog>()

        for(id in idList) {
            val db = DatabaseHandler.getDB();
            val blog = db.blogDao().getBlogByIdAsync(id)
            if (blog != null) {
                if (blog.blogHeader.deleted) {
                    continue
                }
                // Blogs with null or empty content skip filtering and are added unchanged.
                if (!blog.content.isNullOrEmpty()) {
                    var filteredContentList = ArrayList<ContentObject>()
                    for (content in blog.content!!) {
                        if (content.deleted) {
                            continue
                        }
                        // filter content for date
                        val nowDate = Calendar.getInstance()

                        val publishDate = Calendar.getInstance()
                        val simpleDateFormatPublish = SimpleDateFormat(SyncManager.ISO_8601_DATE_FORMAT_NO_MILLIS, Locale.getDefault())

                        try {
                            publishDate.time = simpleDateFormatPublish.parse(content.publishDate!!)

                            val unpublishDate = Calendar.getInstance()
                            val simpleDateFormatUnpublish =  SimpleDateFormat(SyncManager.ISO_8601_DATE_FORMAT_NO_MILLIS, Locale.getDefault())
                            val unpublishString = content.unpublishDate
                            if (unpublishString != null) {
                                unpublishDate.time = simpleDateFormatUnpublish.parse(unpublishString)
                            }

                            // Both comparisons are strict, so an item whose publish time equals
                            // the current instant is not shown yet.
                            if (publishDate.before(nowDate) && (unpublishString == null || unpublishDate.after(nowDate))) {
                                filteredContentList.add(content)
                            }
                        } catch (e: Exception) {
                            Log.d(TAG, "Failed to read content dates")
                            e.printStackTrace()
                        }
                    }

                    blog.content = filteredContentList
                }

                blogList.add(blog)
            }
        }
        this.blogList = blogList
        // Sorting works on a copy and stores a fresh ArrayList, so the adapter gets its own list
        // instance.
        this.blogList = ArrayList(this.sortBlogListByPublishDate(this.blogList?.let { ArrayList(it) }!!))
        this.listAdapter = BlogListListAdapter(requireContext(), R.layout.blog_list_fragment, this.blogList!!)
        this.listView?.adapter = this.listAdapter
        this.listAdapter?.notifyDataSetChanged()
        // The click listener is re-bound on every refresh because it captures the adapter that was
        // just created.
        this.setListViewClickListener(listView!!, listAdapter!!)
    }

    private fun setListViewClickListener(listView: ListView, listAdapter: BlogListListAdapter){

        // The tapped row's Blog becomes a BlogFragment added through MainActivity.
        listView.setOnItemClickListener { parent, view, position, id ->
            val blog: Blog = listAdapter.getItem(position) as Blog
            val activity: MainActivity = (getActivity() as MainActivity)
            activity.addChildFragment(createNavigationTargetFragment(blog))
        }
    }

    private fun navigateToBlogFromArguments(){
        // An id of -1 means no blog is pending from a deep link.
        val id = DeepLinkParser.getBlogNavigationId(requireContext())

        android.util.Log.d(TAG,"navgitateToBlogFromArguments id: " + id)
        if(id != -1L){
            val position = this.listAdapter?.getItemPositionByContentId(id) ?: -1

            val listView = requireView().findViewById<ListView>(R.id.blogListView)
            android.util.Log.d(TAG,"position: " + position)
            if(position != -1 && listView != null && listView.adapter != null){
                var cellView: View? = null

                try{
                    // A cell view is created only to satisfy performItemClick; if getView throws,
                    // no click happens.
                    cellView = listView.adapter.getView(position, null, listView)
                }catch (e:Exception){
                    e.printStackTrace()
                }

                if(cellView != null){
                    android.util.Log.d(TAG, "clickOnPosition: " + position)
                    // Posting defers the simulated click to the view's message queue, so it runs
                    // after the current resume work. It triggers the listener set in
                    // setListViewClickListener.
                    listView.post{
                        listView.performItemClick(cellView, position, listView.getItemIdAtPosition(position))
                    }
                }
            }
        }
    }

    /**
     * Builds the detail fragment from the blog header's id, title and header image.
     */
    fun createNavigationTargetFragment(blog: Blog): BlogFragment{
        return BlogFragment.newInstance(blog.blogHeader.id, blog.blogHeader.title, blog.blogHeader.headerImg, true)
    }

    /**
     * Sorts with Blog's natural ordering reversed, with null elements placed last. An empty list
     * is returned as is.
     */
    fun sortBlogListByPublishDate(blogList: List<Blog>): List<Blog>{
        if(blogList.isEmpty()){
            return blogList
        }
        return blogList.sortedWith(nullsLast(reverseOrder()))
    }
}
