/*
 * Hosts a single child screen inside its own container view and picks which fragment to build from
 * a class-name string kept in its arguments. The companion's newInstance overloads fill the
 * argument Bundle and turn lists, quizzes and ids into JSON with Gson. onViewCreated reads those
 * arguments back, rebuilds the child's inputs and passes the child to showFragment, unless
 * RESUME_WITH_STATE is set. showFragment either swaps the child outright when key is empty, or
 * pushes it onto the child back stack under a tag built from key and count. The companion-level
 * currentFragment records the last child shown; onBackPressed forwards to it and onDestroy resets
 * it.
 */
package at.fenvaria.eventbert.ui

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.ContentObject
import at.fenvaria.eventbert.data.Quiz
import at.fenvaria.eventbert.data.agendaitem.AgendaItemRoom
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.ui.calendar.CalendarListFragment
import at.fenvaria.eventbert.ui.quiz.QuizFragment
import at.fenvaria.eventbert.ui.quiz.QuizListFragment
import at.fenvaria.eventbert.util.OnBackPressed

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type
import java.util.Locale

class ContainerFragment : Fragment() {

    val TAG = this.javaClass.simpleName

    companion object {
        /**
         * Holds the back-stack tag prefix. The base overloads store menuItemId here as its decimal
         * string, and showFragment appends a counter to it.
         */
        const val KEY = "fragment_key"
        const val FRAGMENT_CLASS = "fragment_class"
        const val TITLE = "title"
        const val MENU_ITEM_ID = "menu_item_id"

        /**
         * No factory here sets this flag. When a caller sets it to true, onViewCreated builds no
         * new child and leaves whatever the child fragment manager already holds in the container.
         */
        const val RESUME_WITH_STATE = "fragment_resume_with_state"

        const val CONTENT_URL = "content_url"
        const val FRAGMENT_BACK = "fragment_back"
        const val IS_EXTERNAL_LINK = "is_external_link"
        const val COLLECTION_ID = "collection_id"
        const val IS_BLOG = "is_blog"

        const val BLOG_ITEM = "blog_item"
        const val CONTENT_LIST = "content_list"
        const val HEADER_IMAGE = "header_image"

        const val COLLECTION_LIST = "collection_list"
        const val QUIZ = "quiz"
        const val QUIZ_LIST = "quiz_list"

        const val ID_LIST = "id_list"

        /**
         * Lives in the companion, so it is one slot shared by every ContainerFragment instance.
         * showFragment writes it, onBackPressed reads it and may fill it, and onDestroy of any
         * instance sets it back to null.
         */
        var currentFragment: Fragment? = null

        fun clearCurrentContainerFragment() {
            ContainerFragment.currentFragment = null
        }

        /**
         * The anonymous TypeToken subclass keeps the generic element type that erasure would drop,
         * so Gson can rebuild a typed list from JSON text.
         */
        val CONTEN_LIST_TYPE: Type = object : TypeToken<List<ContentObject?>?>() {}.type

        /**
         * Base overload that most others build on. It stores menuItemId twice: as a string under
         * KEY for back-stack tags and as a long under MENU_ITEM_ID. It also stores the title and
         * the class name that onViewCreated switches on.
         */
        fun newInstance(title: String, menuItemId: Long, fragmentClass: String): Fragment {

            val fragment = ContainerFragment()
            val args = Bundle()
            args.putString(KEY, menuItemId.toString())
            args.putString(TITLE, title)
            args.putLong(MENU_ITEM_ID, menuItemId)
            args.putString(FRAGMENT_CLASS, fragmentClass)

            fragment.arguments = args

            return fragment
        }

        /**
         * Adds FRAGMENT_BACK on top of the base arguments. requireArguments cannot throw here
         * because the base overload always attaches a Bundle.
         */
        fun newInstance(
            title: String, menuItemId: Long, fragmentClass: String,
            fragmentBack: Boolean
        ): Fragment {

            val fragment = newInstance(title, menuItemId, fragmentClass)
            fragment.requireArguments().putBoolean(FRAGMENT_BACK, fragmentBack)

            return fragment
        }

        /**
         * The content list becomes a JSON string because the Bundle is given no object form of it.
         * The list type is stored by enum name and matched back in onViewCreated after both sides
         * are uppercased.
         */
        fun newInstance(
            title: String, menuItemId: Long, contentList: ArrayList<ContentObject>,
            headerImg: String?, fragmentClass: String, fragmentBack: Boolean,
            listType: ContentListFragment.Companion.ListType
        ): Fragment {

            val fragment = newInstance(title, menuItemId, fragmentClass)
            val json = Gson().toJson(contentList)
            fragment.requireArguments().putString(HEADER_IMAGE, headerImg)
            fragment.requireArguments().putString(CONTENT_LIST, json)
            fragment.requireArguments().putBoolean(FRAGMENT_BACK, fragmentBack)
            fragment.requireArguments().putString(ContentListFragment.LIST_TYPE, listType.name)

            return fragment
        }

        /**
         * A null collectionId is stored as -1, since a Bundle long cannot be null, and
         * onViewCreated passes that -1 on. Both trailing flags default to false.
         */
        fun newInstance(
            title: String, contentUrl: String, menuItemId: Long, fragmentClass: String,
            collectionId: Long?, fragmentBack: Boolean, isExternalLink: Boolean = false,
            isBlog: Boolean = false
        ): Fragment {

            val fragment = newInstance(title, menuItemId, fragmentClass)

            fragment.requireArguments().putString(CONTENT_URL, contentUrl)
            fragment.requireArguments().putBoolean(FRAGMENT_BACK, fragmentBack)
            fragment.requireArguments().putBoolean(IS_EXTERNAL_LINK, isExternalLink)
            fragment.requireArguments().putLong(COLLECTION_ID, collectionId ?: -1)
            fragment.requireArguments().putBoolean(IS_BLOG, isBlog)

            return fragment
        }

        /**
         * The blog id is a plain Long, yet it goes through Gson. For example, 42 is stored as the
         * text "42", and the BlogFragment branch parses it back with Gson.
         */
        fun newInstance(
            title: String, menuItemId: Long, blog: Long, headerImage: String?,
            fragmentClass: String, fragmentBack: Boolean
        ): Fragment {

            val fragment = newInstance(title, menuItemId, fragmentClass, fragmentBack)
            val json = Gson().toJson(blog)
            fragment.requireArguments().putString(BLOG_ITEM, json)
            fragment.requireArguments().putString(HEADER_IMAGE, headerImage)

            return fragment
        }

        /**
         * Stores the id list as JSON under ID_LIST. Both the BlogListFragment branch and the
         * CalendarListFragment branch read this key.
         */
        fun newInstance(
            title: String, menuItemId: Long, idList: ArrayList<Long>,
            fragmentClass: String, fragmentBack: Boolean
        ): Fragment {

            val fragment = newInstance(title, menuItemId, fragmentClass, fragmentBack)
            val json = Gson().toJson(idList)
            fragment.requireArguments().putString(ID_LIST, json)

            return fragment
        }

        /**
         * Variant without a title. TITLE and MENU_ITEM_ID stay unset, so a later getString(TITLE)
         * yields null.
         */
        fun newInstance(menuItemId: Long, fragmentClass: String): Fragment {

            val fragment = ContainerFragment()
            val args = Bundle()
            args.putString(KEY, menuItemId.toString())
            args.putString(FRAGMENT_CLASS, fragmentClass)

            fragment.arguments = args

            return fragment
        }

        fun newInstance(menuItemId: Long, fragmentClass: String, fragmentBack: Boolean): Fragment {

            val fragment = newInstance(menuItemId, fragmentClass)

            fragment.requireArguments().putBoolean(FRAGMENT_BACK, fragmentBack)

            return fragment
        }

        /**
         * A null quiz still produces a value: Gson writes null as the text "null", and the
         * QuizFragment branch forwards that text.
         */
        fun newInstance(
            title: String, quiz: Quiz?, menuItemId: Long, fragmentClass: String,
            fragmentBack: Boolean
        ): Fragment {

            val fragment = newInstance(title, menuItemId, fragmentClass, fragmentBack)

            val json = Gson().toJson(quiz)

            fragment.requireArguments().putString(QUIZ, json)

            return fragment
        }

        /**
         * Builds its Bundle directly and sets no KEY. As a result, key stays empty in
         * onViewCreated and showFragment replaces the child without touching the back stack.
         */
        fun newInstance(
            title: String, quiz: Quiz, fragmentClass: String,
            fragmentBack: Boolean
        ): Fragment {

            val fragment = ContainerFragment()
            fragment.arguments = Bundle()

            fragment.requireArguments().putString(TITLE, title)
            fragment.requireArguments().putString(FRAGMENT_CLASS, fragmentClass)
            fragment.requireArguments().putBoolean(FRAGMENT_BACK, fragmentBack)

            val json = Gson().toJson(quiz)

            fragment.requireArguments().putString(QUIZ, json)

            return fragment
        }

        /**
         * Stores the quiz list as JSON. onViewCreated hands this JSON string to QuizListFragment
         * as is, without parsing it.
         */
        fun newInstance(
            title: String, quiz: ArrayList<Quiz>?, menuItemId: Long, fragmentClass: String,
            fragmentBack: Boolean
        ): Fragment {

            val fragment = newInstance(title, menuItemId, fragmentClass, fragmentBack)

            val json = Gson().toJson(quiz)

            fragment.requireArguments().putString(QUIZ_LIST, json)

            return fragment
        }

        /**
         * Putting the collections first in the parameter list keeps this signature apart from the
         * quiz-list overload. Its JSON is passed on unparsed, the same way.
         */
        fun newInstance(
            collections: ArrayList<at.fenvaria.eventbert.data.Collection>?, title: String, menuItemId: Long,
            fragmentClass: String, fragmentBack: Boolean
        ): Fragment {

            val fragment = newInstance(title, menuItemId, fragmentClass, fragmentBack)

            val json = Gson().toJson(collections)

            fragment.requireArguments().putString(COLLECTION_LIST, json)

            return fragment
        }
    }

    /**
     * Mirrors the child back-stack entry count. Together with key it names the next entry.
     * Back-stack listeners refresh it, and onCreateView resyncs it on recreation.
     */
    private var count: Int = 0
    /**
     * Tag prefix read from the arguments. When it is empty, showFragment never uses the back
     * stack.
     */
    private var key: String = ""
    private var fragmentClass: String = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // After recreation the child manager already holds restored entries, so count is resynced
        // to avoid reusing a tag. For example, two restored entries give count 2, and the next tag
        // ends in 3.
        if (savedInstanceState != null) {
            count = childFragmentManager.backStackEntryCount
        }

        return inflater.inflate(R.layout.container_fragment_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (arguments != null) {
            key = arguments?.getString(KEY) ?: ""

            // Every factory sets FRAGMENT_CLASS, so the assertion only throws for a Bundle built
            // some other way.
            fragmentClass = arguments?.getString(FRAGMENT_CLASS)!!

            //  create fragment and add to backstack based on fragment class
            run {
                // Dispatch chain: the first branch whose simple class name matches builds the
                // child. A name that matches no branch leaves the container empty.
                Log.d(TAG, "fragmentClass: $fragmentClass")
                // AgendaFragment
                if (fragmentClass == AgendaFragment::class.java.simpleName) {
                    // Each branch skips building when RESUME_WITH_STATE is true, so a restored
                    // child is not shown a second time.
                    if (!requireArguments().getBoolean(RESUME_WITH_STATE)) {
                        val title = arguments?.getString(TITLE)
                        val fragment = AgendaFragment.newInstance(title)
                        showFragment(fragment)
                    }
                }
                // MapFragment
                else if (fragmentClass == MapFragment::class.java.simpleName) {
                    if (!requireArguments().getBoolean(RESUME_WITH_STATE)) {
                        val fragment = MapFragment.newInstance(false)
                        showFragment(fragment)
                    }
                }
                // ContentListFragment
                else if (fragmentClass == ContentListFragment::class.java.simpleName) {
                    if (!requireArguments().getBoolean(RESUME_WITH_STATE)) {
                        val title = arguments?.getString(TITLE)
                        val headerImage = arguments?.getString(HEADER_IMAGE)
                        // A missing key gives false. The value is only nullable because arguments
                        // is read through the safe call.
                        val fragmentBack = arguments?.getBoolean(FRAGMENT_BACK)
                        val listTypeString = arguments?.getString(ContentListFragment.LIST_TYPE)

                        val json = arguments?.getString(CONTENT_LIST)

                        // Uses ContentListFragment's own type token, not the one declared in this
                        // companion. A null json yields a null list.
                        val contentList = Gson().fromJson<ArrayList<ContentObject>>(
                            json, ContentListFragment.CONTEN_LIST_TYPE
                        )

                        // Any name other than AGENDA_LIST or BLOG_LIST, including a missing one,
                        // falls back to DEFAULT. For example, "blog_list" uppercases to BLOG_LIST
                        // and selects that type.
                        var listType = ContentListFragment.Companion.ListType.DEFAULT
                        if (listTypeString?.uppercase(Locale.getDefault())
                            == ContentListFragment.Companion.ListType.AGENDA_LIST.name.uppercase(Locale.getDefault())
                        ) {
                            listType = ContentListFragment.Companion.ListType.AGENDA_LIST
                        } else if (listTypeString?.uppercase(Locale.getDefault())
                            == ContentListFragment.Companion.ListType.BLOG_LIST.name.uppercase(Locale.getDefault())
                        ) {
                            listType = ContentListFragment.Companion.ListType.BLOG_LIST
                        }

                        val fragment = ContentListFragment.newInstance(
                            contentList, null,
                            headerImage, title, listType, fragmentBack
                        )
                        showFragment(fragment)
                    }
                }
                // BlogFragment
                else if (fragmentClass == BlogFragment::class.java.simpleName) {
                    if (!requireArguments().getBoolean(RESUME_WITH_STATE)) {
                        val title = arguments?.getString(TITLE)
                        val fragmentBack = arguments?.getBoolean(FRAGMENT_BACK)
                        val jsonId = arguments?.getString(BLOG_ITEM)
                        val headerImage = arguments?.getString(HEADER_IMAGE)

                        // Turns the JSON number written by the blog-id overload back into a Long,
                        // using the type from ContainerFragmentOnViewCreatedBlogIdClosure1x1.
                        val blogId: Long = Gson().fromJson(jsonId, ContainerFragmentOnViewCreatedBlogIdClosure1x1().type)
                        val fragment = BlogFragment.newInstance(
                            blogId, title, headerImage,
                            fragmentBack
                        )
                        showFragment(fragment)
                    }
                }
                // BlogListFragment
                else if (fragmentClass == BlogListFragment::class.java.simpleName) {
                    if (!requireArguments().getBoolean(RESUME_WITH_STATE)) {
                        val title = arguments?.getString(TITLE)
                        val fragmentBack = arguments?.getBoolean(FRAGMENT_BACK)
                        val json = arguments?.getString(ID_LIST)
                        // Gson returns a raw list here, and it is cast to ArrayList<Long>. What
                        // the elements hold depends on BlogListFragment.BLOG_ID_LIST_TYPE.
                        val idList = Gson().fromJson<ArrayList<*>>(
                            json, BlogListFragment.BLOG_ID_LIST_TYPE
                        ) as ArrayList<Long>
                        val fragment = BlogListFragment.newInstance(idList, title, fragmentBack)
                        showFragment(fragment)
                    }
                }
                // CalendarListFragment
                else if (fragmentClass == CalendarListFragment::class.java.simpleName) {
                    Log.d(
                        TAG,
                        "calendarListFragment state: " + requireArguments().getBoolean(RESUME_WITH_STATE)
                    )
                    if (!requireArguments().getBoolean(RESUME_WITH_STATE)) {
                        val title = arguments?.getString(TITLE)
                        val fragmentBack = arguments?.getBoolean(FRAGMENT_BACK)
                        val json = arguments?.getString(ID_LIST)
                        // Reads the same ID_LIST key as the blog branch, but parses it with
                        // CalendarListFragment's type token.
                        val calendarList = Gson().fromJson<ArrayList<*>>(
                            json, CalendarListFragment.EVENTBERT_CALENDAR_LIST_TYPE
                        ) as ArrayList<Long>
                        val fragment = CalendarListFragment.newInstance(title, calendarList, fragmentBack)
                        showFragment(fragment)
                    }
                }
                // QuizFragment
                else if (fragmentClass == QuizFragment::class.java.simpleName) {
                    if (!requireArguments().getBoolean(RESUME_WITH_STATE)) {
                        val title = arguments?.getString(TITLE)
                        val fragmentBack = arguments?.getBoolean(FRAGMENT_BACK)
                        val json = arguments?.getString(QUIZ)
                        // The assertion throws if QUIZ was never written. requireContext succeeds
                        // because the view already exists at this point.
                        val fragment = QuizFragment.newInstance(
                            title, json!!, fragmentBack,
                            requireContext()
                        )
                        showFragment(fragment)
                    }
                }
                // QuizListFragment
                else if (fragmentClass == QuizListFragment::class.java.simpleName) {
                    if (!requireArguments().getBoolean(RESUME_WITH_STATE)) {
                        val title = arguments?.getString(TITLE)
                        val fragmentBack = arguments?.getBoolean(FRAGMENT_BACK)
                        val json = arguments?.getString(QUIZ_LIST)
                        val fragment = QuizListFragment.newInstance(
                            json!!, title,
                            fragmentBack
                        )
                        showFragment(fragment)
                    }
                }
                // CollectionListFragment
                else if (fragmentClass == CollectionListFragment::class.java.simpleName) {
                    if (!requireArguments().getBoolean(RESUME_WITH_STATE)) {
                        val title = arguments?.getString(TITLE)
                        val fragmentBack = arguments?.getBoolean(FRAGMENT_BACK)
                        val json = arguments?.getString(COLLECTION_LIST)
                        val fragment = CollectionListFragment.newInstance(
                            json!!, title,
                            fragmentBack
                        )
                        showFragment(fragment)
                    }
                }
                // ContentFragment
                else if (fragmentClass == ContentFragment::class.java.simpleName) {
                    if (!requireArguments().getBoolean(RESUME_WITH_STATE)) {
                        val title = arguments?.getString(TITLE)
                        val contentUrl = arguments?.getString(CONTENT_URL)
                        val fragmentBack = arguments?.getBoolean(FRAGMENT_BACK)
                        // Yields -1 when collectionId was null at creation, and 0 if the key was
                        // never written.
                        val collectionId = arguments?.getLong(COLLECTION_ID)
                        val isExternalLink = arguments?.getBoolean(IS_EXTERNAL_LINK)
                        val isBlog = arguments?.getBoolean(IS_BLOG, false)
                        val fragment = ContentFragment.newInstance(
                            title, contentUrl!!, collectionId, fragmentBack!!,
                            isExternalLink!!, isBlog!!
                        )
                        showFragment(fragment)
                    } else {
                        // When resuming, the child already in the container is looked up and
                        // recorded so that back presses reach it. If it is absent or is not a
                        // ContentFragment, the cast throws and the exception is only logged.
                        Log.d(TAG, "getFragment from savedInstanceState")
                        try {
                            currentFragment =
                                childFragmentManager.findFragmentById(R.id.container_fragment) as ContentFragment

                        } catch (e: Exception) {
                            Log.d(TAG, "failed to find and cast currentFragment to containerFragment")
                            e.printStackTrace()
                        }
                    }
                }
                // FavoritesFragment
                else if (fragmentClass == FavoritesFragment::class.java.simpleName) {
                    if (!requireArguments().getBoolean(RESUME_WITH_STATE)) {
                        val title = arguments?.getString(TITLE)
                        val fragmentBack = arguments?.getBoolean(FRAGMENT_BACK)

                        val fragment = FavoritesFragment.newInstance(title, fragmentBack)
                        showFragment(fragment)
                    }
                }
                // SettingsFragment
                else if (fragmentClass == SettingsFragment::class.java.simpleName) {
                    if (!requireArguments().getBoolean(RESUME_WITH_STATE)) {
                        val fragment = SettingsFragment.newInstance(true)
                        showFragment(fragment)
                    }
                }
                // MoreFragment
                else if (fragmentClass == MoreFragment::class.java.simpleName) {
                    if (!requireArguments().getBoolean(RESUME_WITH_STATE)) {
                        val fragment = MoreFragment.newInstance()
                        showFragment(fragment)
                    }
                }
                else if (fragmentClass == RoomsFragment::class.java.simpleName) {
                    if (!requireArguments().getBoolean(RESUME_WITH_STATE)) {
                        val title = arguments?.getString(TITLE)
                        val fragmentBack = arguments?.getBoolean(FRAGMENT_BACK)

                        // Copies the shared room list so the child gets its own ArrayList. A null
                        // or empty list yields a new empty one.
                        val rooms = if(SyncManager.roomList.isNullOrEmpty()) ArrayList<AgendaItemRoom>() else ArrayList(SyncManager.roomList!!)

                        // FRAGMENT_BACK defaults to false here, whereas the other branches pass
                        // the nullable value on.
                        val fragment = RoomsFragment.newInstance(rooms, title, fragmentBack?:false)
                        showFragment(fragment)
                    }
                }
            }
        }
    }

    /**
     * Returns true only when the current child implements OnBackPressed and reports that it
     * handled the press; otherwise it returns false and the caller handles the press. If the
     * shared slot is null, for example after some instance's onDestroy, the child now in the
     * container is looked up first.
     */
    fun onBackPressed(): Boolean {
        Log.d(TAG, "onBackPressed currentFragment: $currentFragment")
        if (currentFragment == null) {
            currentFragment = childFragmentManager.findFragmentById(R.id.container_fragment)
        }
        if (currentFragment is OnBackPressed) {
            Log.d(TAG, "currentFragment is OnBackPressed")
            return (currentFragment as OnBackPressed).onBackPressed()
        } else {
            return false
        }
    }

    /**
     * Two modes, chosen by key. An empty key swaps the child with no history. Any other key adds
     * the child to the back stack under key plus count+1. Both modes record the new child as
     * currentFragment.
     */
    fun showFragment(fragment: Fragment) {
        Log.d(TAG, "showFragment")

        if (key.isEmpty()) {
            //  always just replace existing fragment without adding to backstack
            if (currentFragment != null) {
                childFragmentManager
                    .beginTransaction().remove(currentFragment!!)
            }
            currentFragment = fragment
            Log.d(this.javaClass.simpleName, "SHOW FRAGMENT key is EMPTY")
            childFragmentManager
                .beginTransaction().replace(
                    R.id.container_fragment,
                    fragment
                )
                .commit()
        } else {
            Log.d(this.javaClass.simpleName, "SHOW FRAGMENT key is NOT EMPTY")
            currentFragment = fragment
            // String concatenation, not addition: key "12" with count 0 gives "121".
            val newKey = key + (count + 1)

            // Writes the new tag into the child's own arguments when it has a Bundle. A child with
            // null arguments keeps no tag.
            fragment.arguments?.putString(KEY, newKey)

            childFragmentManager
                .beginTransaction().replace(
                    R.id.container_fragment,
                    fragment, newKey
                )
                .addToBackStack(newKey).commit()
            // The listener sets count from the entry count whenever the child back stack changes,
            // including after this transaction is applied.
            childFragmentManager.addOnBackStackChangedListener {
                count =
                    childFragmentManager.backStackEntryCount
            }
        }
        // commit runs asynchronously, so the count logged here is normally still the value from
        // before this transaction.
        Log.d(TAG, "childFragmentManager backstackEntryCount: $count")
    }

    /**
     * Finds the menu item's position in the sorted list of all menu items and reports it, with the
     * title and id, through MainActivity. Nothing is reported when the id is not found.
     */
    private fun logEvent() {
        Log.d(TAG, "logging Event")
        val eventName = getString(R.string.fa_menuItem_selected)
        val name = arguments?.getString(TITLE, "")!!
        // Falls back to an empty title and id -1 when these are absent. The assertions only throw
        // when arguments itself is null.
        val id = arguments?.getLong(MENU_ITEM_ID, -1)!!
        val menuItems = DatabaseHandler.getDB().menuItemDao()
            .getAllMenuItemsAsync()
        var order = -1L
        if (menuItems != null && !menuItems.isEmpty()) {
            // The loop keeps scanning after a match, so the last matching item decides order. For
            // example, an id that sits third after sorting gives order 2.
            val sortedMenuItems = menuItems.sortedWith(ContainerFragmentLogEventInlinedSortedByClosure())
            for (i in sortedMenuItems) {
                if (i.menuItemHeader.id == id) {
                    order = sortedMenuItems.indexOf(i).toLong()
                }
            }
        }
        if (order != -1L) {
            // The cast throws when the host activity is not a MainActivity or the fragment is
            // detached. The exception is caught and logged.
            try {
                (activity as MainActivity).logFirebaseEvent(eventName, id, name, order)
            } catch (e: Exception) {
                Log.d(TAG, "Failed to log firebase event: $eventName")
                e.printStackTrace()
            }
        }
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy called")
        // Clears the shared currentFragment before the base call, no matter which instance set it.
        clearCurrentContainerFragment()
        System.gc()
        super.onDestroy()
    }
}
