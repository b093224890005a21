/*
 * Turns incoming URLs into in-app navigation targets or Android Intents. App links on the
 * deep-link scheme or the current host can open a quiz, set a reminder favorite for an agenda
 * item, or show an agenda item's content. Other links are mapped to Intents for mail, phone,
 * social apps, an external browser or a PDF viewer. handleAppLink stores the fragment it builds in
 * the shared linkFragment, and the caller takes it once through getAndClearLastLinkFragment. Menu
 * lookups walk SyncManager.menuList and keep pending content or blog targets in default shared
 * preferences, where -1 means none.
 */
package at.fenvaria.eventbert.util

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.ContentObject
import at.fenvaria.eventbert.data.FavoriteReference
import at.fenvaria.eventbert.data.Quiz
import at.fenvaria.eventbert.data.agendaitem.AgendaItem
import at.fenvaria.eventbert.data.blog.Blog
import at.fenvaria.eventbert.data.menuitem.MenuItem
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.notification.ReminderNotificationUtils
import at.fenvaria.eventbert.ui.ContentFragment
import at.fenvaria.eventbert.ui.ContentListFragment
import at.fenvaria.eventbert.ui.quiz.QuizFragment

import com.google.gson.Gson

import java.io.IOException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference

import org.joda.time.DateTime
import org.joda.time.Interval

/**
 * Being an object, its mutable fields are process-wide state that every caller of these methods
 * shares.
 */
object DeepLinkParser {

    /**
     * Preference key for a content id waiting to be opened inside a content list menu item;
     * getContentNavigationId returns -1 when nothing is pending.
     */
    const val NAVIGATE_TO_CONTENT_ID: String = "navigate_to_content_id"
    /**
     * Preference key for a content id waiting to be opened inside a blog menu item, with -1
     * meaning nothing is pending, as for the content key.
     */
    const val NAVIGATE_TO_BLOG_ID: String = "navigate_to_blog_id"
    // the caller waits on the content type check, so the server gets this long to connect and to answer
    private const val CONTENT_TYPE_TIMEOUT_MILLIS: Int = 2000
    /**
     * Log tag taken from the object's simple class name.
     */
    val TAG: String = this::class.java.simpleName

    /**
     * Written only by handleAppLink for quiz and agenda item links, and read and reset by
     * getAndClearLastLinkFragment; until that call it keeps the last fragment built.
     */
    var linkFragment: Fragment? = null
    /**
     * Reloaded from PreferenceHelper on every setFavorite call; checkIfAlreadyFavorite and
     * getConflictingFavorite read whatever the last setFavorite loaded, and see null before the
     * first call.
     */
    var favoriteList: ArrayList<FavoriteReference>? = null

    /**
     * Tries the quiz, reminder and agenda item markers in that order, each by plain substring
     * match, so the first marker whose query parameters are valid decides. Returns true for a
     * numeric quiz id (even if no quiz is found), for a reminder link with both ids numeric, and
     * for an agenda item with at least one content entry; every other case returns false.
     */
    fun handleAppLink(context: Context, url: String?, buildConfigHostUrl: String): Boolean {

        val gson = Gson()
        // The host chosen at run time in preferences, falling back to the build-time host when no
        // value is stored.
        val baseUrl = PreferenceManager.getDefaultSharedPreferences(context).getString("current_host_url", buildConfigHostUrl)
        Log.d(TAG, "handle app link: $url")

        // Only URLs on the deep-link scheme or the current host are considered; anything else
        // returns false at once.
        if (url != null && (url.startsWith(context.getString(R.string.DEEP_LINK_SCHEME)) ||
                            url.startsWith(baseUrl!!))) {

            if (url.contains(context.getString(R.string.deep_link_start_quiz))) {
                val uri = Uri.parse(url)
                val quizId = uri.getQueryParameter(context.getString(R.string.deep_link_start_quiz_id))

                // The toLongOrNull check guarantees the toLong call below cannot throw; an unknown
                // quiz id still returns true and leaves linkFragment as it was.
                if (!quizId.isNullOrEmpty() && quizId.toLongOrNull() != null) {
                    val quiz: Quiz? = DatabaseHandler.getDB().quizDao().getQuizByIdAsync(quizId.toLong())

                    if (quiz != null) {
                        // The quiz is handed to QuizFragment as a Gson JSON string, not as an
                        // object.
                        val quizJson = gson.toJson(quiz)

                        linkFragment = QuizFragment.newInstance(quiz.title, quizJson, true, context)
                    }
                    return true
                }
            }

            if (url.contains(context.getString(R.string.deep_link_reminder))) {
                Log.d(TAG, "reminder/add link")

                val uri = Uri.parse(url)

                val agendaItemId = uri.getQueryParameter(context.getString(R.string.deep_link_agendaitem_id))
                val contentId = uri.getQueryParameter(context.getString(R.string.deep_link_content_id))

                // Both ids must be present and numeric; otherwise the method only logs and goes on
                // to the agenda item check, which the same URL may also match.
                if (!agendaItemId.isNullOrEmpty() && !contentId.isNullOrEmpty() &&
                    agendaItemId.toLongOrNull() != null && contentId.toLongOrNull() != null) {
                    val favorite = FavoriteReference(contentId.toLong(), agendaItemId.toLong())

                    // When setFavorite meets a time conflict it shows a dialog that does not block
                    // and returns false, so scheduling, the cookie and the toast below are skipped
                    // here.
                    val isFavSet = setFavorite(agendaItemId.toLong(), contentId.toLong(), context)

                    if (favorite.agendaItem != null) {
                        if (isFavSet) {
                            ReminderNotificationUtils.scheduleNotification(favorite, context)
                            MyCookieHandler.setCookie(contentId, agendaItemId, true, context)

                            // Uses the content title when the agenda item has exactly one content
                            // entry, else the header name; with three entries the header name is
                            // shown.
                            val title: String? = if (favorite.agendaItem!!.content != null && favorite.agendaItem?.content?.size!! == 1) {
                                favorite.agendaItem?.content!![0].title
                            } else {
                                favorite.agendaItem!!.agendaItemHeader.name
                            }

                            val toastString = String.format(context.getString(R.string.toast_reminder_has_been_set), title)
                            Toast.makeText(context, toastString, Toast.LENGTH_SHORT).show()
                        }
                    }

                    // Returns true whenever the ids were valid, whether or not a favorite was
                    // stored.
                    return true
                } else {
                    Log.d(TAG, "handleApp link: agendaItem / contentItem id not found")
                }
            }

            if (url.contains(context.getString(R.string.deep_link_agendaItem))) {

                val uri = Uri.parse(url)

                val agendaItemId = uri.getQueryParameter(context.getString(R.string.deep_link_agendaitem_id))

                if (!agendaItemId.isNullOrEmpty() && agendaItemId.toLongOrNull() != null) {
                    // getAgendaItem looks in the synced in-memory list first and only then in the
                    // database.
                    val agendaItem = getAgendaItem(agendaItemId.toLong(), context)

                    if (agendaItem != null && agendaItem.content != null) {
                        val contentList: ArrayList<ContentObject> = arrayListOf()

                        if (agendaItem.content != null) {
                            contentList.addAll(agendaItem.content!!)
                        }

                        // More than one content entry opens a list, exactly one opens that content
                        // with the original URL, and zero shows a toast and falls through to
                        // return false.
                        if (contentList.size > 1) {
                            linkFragment = ContentListFragment.newInstance(
                                contentList,
                                null,
                                agendaItem.agendaItemHeader.headerImg,
                                agendaItem.agendaItemHeader.name,
                                ContentListFragment.Companion.ListType.DEFAULT,
                                true
                            )
                            return true
                        } else if (contentList.size == 1) {
                            linkFragment = ContentFragment.newInstance(agendaItem.agendaItemHeader.name, url, null, null)
                            return true
                        } else {
                            Toast.makeText(context, context.getString(R.string.no_information), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }

            // Reached when no marker matched or a matched marker had missing or invalid
            // parameters.
            return false
        } else {
            return false
        }
    }

    /**
     * Maps a URL to an Intent by prefix first (mailto, tel, fb) and then by host; the first match
     * wins and any other URL, or null, yields null. Only the twitter host check ignores case; the
     * facebook, fb and linkedin checks are case-sensitive.
     */
    fun handleSocialMediaLinks(context: Context, url: String?): Intent? {

        if (url != null) {
            val uri = Uri.parse(url)

            // Mailto
            if (url.startsWith("mailto:")) {
                return Intent(Intent.ACTION_SENDTO, uri)
            } else if (url.startsWith("tel:")) {
                return Intent(Intent.ACTION_DIAL, uri)
            } else if (url.startsWith("fb://")) {
                return try {
                    //Get the Facebook app if installed
                    val facebookApp: ApplicationInfo? = context.packageManager?.getApplicationInfo("com.facebook.katana", 0)
                    if (facebookApp != null && facebookApp.enabled) {
                        //Normal facebook app url scheme
                        val uri = Uri.parse("fb://facewebmodal/f?href=" + url)
                        Intent(Intent.ACTION_VIEW, uri)
                    } else {
                        // This return leaves the method directly, with the same null result as the
                        // catch branch.
                        return null
                    }
                } catch (e: PackageManager.NameNotFoundException) {
                    null
                }
            } else if (uri.host?.contains("twitter.com", true) == true) {
                // Only twitter links and the LinkedIn browser fallback get FLAG_ACTIVITY_NEW_TASK;
                // the facebook intents are returned without flags.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                intent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                )
                return intent
            } else if (uri.host?.contains("facebook.com") == true) {
                return Intent(Intent.ACTION_VIEW, Uri.parse(url))
            } else if (uri.host?.contains("fb.com") == true) {
                return Intent(Intent.ACTION_VIEW, Uri.parse(url))
            } else if (uri.host?.contains("linkedin.com") == true) {


                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                var liPackage = false

                // Scans the activities that can view this URL and pins the intent to the first
                // package whose lowercased name starts with com.linkedin, so that app handles it
                // directly.
                for (info in context.packageManager?.queryIntentActivities(intent, 0)!!) {
                    if (info.activityInfo.packageName.lowercase(Locale.getDefault()).startsWith("com.linkedin")) {
                        intent.setPackage(info.activityInfo.packageName)
                        liPackage = true

                        break
                    }
                }

                // Both branches return the same intent; only the unpinned one gets the new-task
                // flag.
                if (liPackage) {
                    return intent
                } else {
                    intent.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                    )
                    return intent
                }
            }
        }

        return null
    }


    /**
     * Returns a view intent only when both URLs have a host, the link's host does not contain the
     * base host and the scheme is not the deep-link scheme. With base host B, a link on sub.B
     * contains B and gives null, while a link on any host without B gives an intent.
     */
    fun handleExternalLink(context: Context, url: String?, baseUrl: String?): Intent? {
        if (baseUrl != null && url != null) {
            val baseUri = Uri.parse(baseUrl)
            val linkUri = Uri.parse(url)
            val scheme = linkUri.scheme

            if (linkUri.host != null && baseUri?.host != null && !linkUri.host!!.contains(baseUri.host!!) && scheme != context.getString(
                            R.string.DEEP_LINK_SCHEME
                    )) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                intent.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                )

                return intent
            }
        }
        return null
    }

    /**
     * A case-insensitive .pdf suffix is accepted at once; otherwise the content type is fetched on
     * a worker thread and the caller blocks in join until it ends. Android forbids network calls
     * on the main thread, hence the thread, but the caller still waits, bounded by the connect and
     * read timeouts.
     */
    fun handlePdfLink(url: String?): Intent? {
        Log.d(TAG, "check if link is pdf link: $url")

        if (url == null) {
            return null
        }

        // The suffix must end the string, so a URL with a query after the .pdf name goes to the
        // network check.
        if (url.endsWith(".pdf", true)) {
            Log.d(this::class.java.simpleName, "is pdf")

            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(Uri.parse(url), "application/pdf")

            return intent
        } else {
            Log.d(TAG, "check mime content type")

            val fetchContentType = FetchContentType(url)
            val aThread = Thread(fetchContentType)
            aThread.start()
            aThread.join()

            val type: String? = fetchContentType.contentType

            // Only an exact header value of application/pdf counts; a value with appended
            // parameters such as a charset does not match.
            return if (type != null && type == "application/pdf") {
                Log.d(TAG, "pdf link found")
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setDataAndType(Uri.parse(url), "application/pdf")
                intent
            } else {
                Log.d(TAG, "not a pdf")
                null
            }
        }
    }

    /**
     * Returns false when the reference has no agenda item or header name. With no time overlap
     * against the saved favorites it appends, saves and returns true. With an overlap it shows one
     * of three conflict dialogs and returns right after show(), which does not block, so the
     * result is false unless a listener has already set the flag by then.
     */
    fun setFavorite(agendaItemId: Long, contentId: Long, context: Context): Boolean {
        favoriteList = PreferenceHelper.loadFavorites(context)

        if (favoriteList == null) {
            favoriteList = arrayListOf()
        }

        val favorite = FavoriteReference(contentId, agendaItemId)

        if (favorite.agendaItem != null && favorite.agendaItem?.agendaItemHeader?.name != null) {
            // The AtomicReference is handed to the dialog listeners so they can record the choice
            // after this method has returned.
            val setToFavorite = AtomicReference<Boolean?>(false)

            // This is a pure time-overlap test against the saved list, not an identity check.
            if (!checkIfAlreadyFavorite(favorite)) {
                Log.d(TAG, "not yet favorite")

                // set now
                favoriteList!!.add(favorite)
                PreferenceHelper.saveFavorites(context, favoriteList!!)

                setToFavorite.set(true)
            } else {
                Log.d(TAG, "already favorite")
                // conflict ---> show dialog

                val title = context.getString(R.string.dialog_conflict_title)
                // Formats in the default locale as abbreviated weekday, day.month.two-digit year
                // and 24-hour time.
                val sdf = SimpleDateFormat("EEE dd.MM.yy HH:mm")
                val netDate = Date(favorite.agendaItem?.agendaItemHeader?.startTime!!.timeInMillis)
                val datetime = sdf.format(netDate)

                // It uses the same list and overlap test that just returned true, so at least one
                // entry is returned here.
                val conflictingFavorites = getConflictingFavorite(favorite)
                var text: String
                var isSameItem = false
                var conflictingFavoriteSameItem: FavoriteReference? = null

                // check if this is the same agenda item
                if (conflictingFavorites != null) {
                    // A conflict counts as the same item when the agenda item id and the first
                    // content id both match; if several match, the last one is kept.
                    for (conflict in conflictingFavorites) {
                        if (conflict.agendaItem?.content != null && conflict.agendaItemId == favorite.agendaItemId &&
                                conflict.agendaItem?.content!![0].id == favorite.agendaItem?.content!![0].id) {

                            isSameItem = true
                            conflictingFavoriteSameItem = conflict
                        }
                    }
                }

                // Three cases: the same item offers cancel or delete, exactly one other conflict
                // offers set anyway, neutral or cancel, and anything else gets the
                // multiple-conflict dialog with set anyway or cancel.
                if (isSameItem) {
                    Log.d(TAG, "same item - remove or cancel")

                    // Picks the title the same way as the reminder toast: the content title for
                    // exactly one entry, otherwise the new favorite's header name.
                    text = if (!conflictingFavoriteSameItem?.agendaItem?.content.isNullOrEmpty() &&
                            conflictingFavoriteSameItem?.agendaItem?.content!!.size == 1) {
                        String.format(
                                context.getString(R.string.dialog_conflict_text),
                                conflictingFavoriteSameItem?.agendaItem?.content!![0].title, datetime
                        )
                    } else {
                        String.format(
                                context.getString(R.string.dialog_conflict_text),
                                favorite.agendaItem?.agendaItemHeader?.name, datetime
                        )
                    }

                    AlertDialog.Builder(context).setTitle(title).setMessage(text)
                            .setNegativeButton(context.getString(R.string.favorite_dialog_negative_button),
                                    DeepLinkParserSetFavoriteClosure(setToFavorite))
                            .setPositiveButton(context.getString(R.string.favorite_dialog_delete_button),
                                    DeepLinkParserSetFavoriteClosure2(favorite, setToFavorite, context))
                            .show()
                } else if (conflictingFavorites != null && conflictingFavorites.size == 1) {
                    Log.d(TAG, "not the same item - show set anyway")

                    // Unlike the same-item case, the time shown is the conflicting favorite's own
                    // start, not the new one's.
                    text = if (conflictingFavorites[0].agendaItem?.content != null) {
                        String.format(context.getString(R.string.dialog_conflict_text),
                                conflictingFavorites[0].agendaItem?.content!![0].title,
                                sdf.format(conflictingFavorites[0].agendaItem?.agendaItemHeader?.startTime?.timeInMillis))

                    } else {
                        String.format(context.getString(R.string.dialog_conflict_text),
                                conflictingFavorites[0].agendaItem?.agendaItemHeader?.name,
                                sdf.format(
                                        conflictingFavorites[0].agendaItem?.agendaItemHeader?.startTime?.timeInMillis))
                    }

                    AlertDialog.Builder(context).setTitle(title).setMessage(text)
                            .setPositiveButton(context.getString(R.string.favorite_dialog_positive_button),
                                    DeepLinkParserSetFavoriteClosure3(setToFavorite, favorite, contentId, agendaItemId, context))
                            .setNeutralButton(context.getString(R.string.favorite_dialog_neutral_button),
                                    DeepLinkParserSetFavoriteClosure4(conflictingFavorites, favorite, setToFavorite, context,
                                            contentId, agendaItemId))
                            .setNegativeButton(context.getString(R.string.favorite_dialog_negative_button),
                                    DeepLinkParserSetFavoriteClosure5(setToFavorite)).show()
                } else {
                    // multiple conflicts
                    Log.d(TAG, "not the same item - multiple conflicts -> show set anyway and cancel")
                    // The multiple-conflict message is a fixed string with no item names or times
                    // filled in.
                    text = context.getString(R.string.dialog_conflict_multiple_text)

                    AlertDialog.Builder(context).setTitle(title).setMessage(text)
                            .setPositiveButton(context.getString(R.string.favorite_dialog_positive_button),
                                    DeepLinkParserSetFavoriteClosure6(setToFavorite, favorite, contentId, agendaItemId, context))
                            .setNegativeButton(context.getString(R.string.favorite_dialog_negative_button),
                                    DeepLinkParserSetFavoriteClosure7(setToFavorite)).show()
                }
            }
            // Read right after the dialog is shown, so only the no-conflict path reliably yields
            // true.
            return setToFavorite.get() == true
        }
        return false
    }

    /**
     * Returns the pending fragment once; a second call returns null until handleAppLink sets a new
     * one.
     */
    fun getAndClearLastLinkFragment(): Fragment? {
        val fragment = linkFragment
        linkFragment = null
        return fragment
    }

    /**
     * Builds Joda intervals from start and end and reports true if any saved favorite overlaps.
     * Joda intervals are half-open, so 10:00-11:00 and 11:00-12:00 do not conflict. A null start
     * or end becomes the current time, and an end before the start makes Interval throw.
     */
    fun checkIfAlreadyFavorite(favorite: FavoriteReference): Boolean {
        val agendaItemInterval = Interval(
                DateTime(favorite.agendaItem?.agendaItemHeader?.startTime),
                DateTime(favorite.agendaItem?.agendaItemHeader?.endTime)
        )

        if (favoriteList != null) {
            for (fav in favoriteList!!) {
                if (agendaItemInterval.overlaps(
                                Interval(
                                        DateTime(fav.agendaItem?.agendaItemHeader?.startTime),
                                        DateTime(fav.agendaItem?.agendaItemHeader?.endTime)
                                )
                        )
                ) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Collects every saved favorite whose interval overlaps the given one, in list order, and
     * returns null rather than an empty list when none overlap.
     */
    fun getConflictingFavorite(favorite: FavoriteReference): ArrayList<FavoriteReference>? {
        var conflictingFavorites: ArrayList<FavoriteReference>? = null
        val agendaItemInterval = Interval(
                DateTime(favorite.agendaItem?.agendaItemHeader?.startTime),
                DateTime(favorite.agendaItem?.agendaItemHeader?.endTime)
        )

        if (this.favoriteList != null) {
            for (fav in this.favoriteList!!) {
                if (agendaItemInterval.overlaps(Interval(DateTime(fav.agendaItem?.agendaItemHeader?.startTime), DateTime
                (fav.agendaItem?.agendaItemHeader?.endTime)))) {
                    if (conflictingFavorites == null) {
                        conflictingFavorites = arrayListOf()
                    }

                    if (favorite.agendaItem == fav.agendaItem && favorite.contentId == fav.contentId) {
                        // same item in the list
                        conflictingFavorites?.add(fav)
                    } else {
                        conflictingFavorites?.add(fav)
                    }
                }
            }
        }

        return conflictingFavorites
    }

    /**
     * Scans the whole synced list, keeping the last match, and reads from the database only when
     * nothing in memory matched.
     */
    private fun getAgendaItem(agendaItemId: Long, context: Context): AgendaItem? {
        var tmpAgendaItem: AgendaItem? = null
        if (SyncManager.agendaItemList != null) {
            for (agendaItem in SyncManager.agendaItemList!!) {
                if (agendaItem.agendaItemHeader.id == agendaItemId) {
                    tmpAgendaItem = agendaItem
                }
            }
        }
        if (tmpAgendaItem == null) {
            tmpAgendaItem = DatabaseHandler.getAgendaItemWithRoomsById(agendaItemId, context)
        }

        return tmpAgendaItem
    }


    /**
     * Splits the path on slashes and takes the segment after each content segment; the last
     * parsable one wins. "/content/42" splits into "", content and 42 and gives 42, while
     * "/content/abc" logs the error and gives -1.
     */
    fun parseContentAppLink(urlPath: String) : Long{
        val s: List<String> = urlPath.split("/")
        var contentId: Long = -1

        for (i in s.indices) {
            if (s[i] == "content") {
                if (i + 1 < s.size) {
                    try {
                        contentId = s[i + 1].toLong()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        return contentId
    }

    /**
     * Reads the pending content id; the -1 default means nothing is pending.
     */
    fun getContentNavigationId(context: Context): Long{
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(NAVIGATE_TO_CONTENT_ID, -1)
    }

    /**
     * apply() writes to disk in the background, but the new value can be read at once.
     */
    fun setContentNavigationId(contentId: Long, context: Context) {
        return PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(NAVIGATE_TO_CONTENT_ID, contentId).apply()
    }

    /**
     * Resets the pending content id to the -1 sentinel.
     */
    fun clearContentNavigationId(context: Context){
        Log.d(TAG, "clearContentNavigationId")
        setContentNavigationId(-1, context)
    }


    /**
     * Works like parseContentAppLink: it takes the id after the last parsable content segment, or
     * -1.
     */
    fun parseBlogAppLink(urlPath: String) : Long {
        val s: List<String> = urlPath.split("/")
        var blogId: Long = -1

        for (i in s.indices) {
            if (s[i] == "content") {
                if (i + 1 < s.size) {
                    try {
                        blogId = s[i + 1].toLong()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        return blogId
    }

    /**
     * Reads the pending blog id, or -1 when none is stored.
     */
    fun getBlogNavigationId(context: Context): Long{
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(NAVIGATE_TO_BLOG_ID, -1)
    }

    /**
     * Stores the pending blog id with a background apply().
     */
    fun setBlogNavigationId(blogId: Long, context: Context) {
        return PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(NAVIGATE_TO_BLOG_ID, blogId).apply()
    }

    /**
     * Resets the pending blog id to the -1 sentinel.
     */
    fun clearBlogNavigationId(context: Context){
        Log.d(TAG, "clearBlogNavigation")
        setBlogNavigationId(-1, context)
    }


    /**
     * Unlike the content parser, it returns the first parsable id after a quiz segment, so
     * "/quiz/7/quiz/8" gives 7.
     */
    fun parseQuizAppLink(urlPath: String): Long {
        val s: List<String> = urlPath.split("/")
        var quizId: Long = -1

        for (i in s.indices) {
            if (s[i] == "quiz") {
                if (i + 1 < s.size) {
                    try {
                        quizId = s[i + 1].toLong()
                        return quizId
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        return quizId
    }

    /**
     * Clears both stored navigation ids, then scans every menu item. A menu item with one content
     * entry ranks first, then a content list, then a blog containing the content; for a list or
     * blog hit the content id is stored under the matching key for a later screen to read. Within
     * each kind the last matching menu item wins, and -1 means no match or no synced menu.
     */
    fun getMenuItemIdByContentId(contentId: Long, context: Context): Long {
        Log.d(TAG, "getMenuItemByContentId: $contentId")

        var contentListMenuItemId: Long = -1
        var blogListMenuItemId: Long = -1
        var singleContentMenuItemId: Long = -1

        val menuList: List<MenuItem>? = SyncManager.menuList

        // reset stored navigation ids
        clearBlogNavigationId(context)
        clearContentNavigationId(context)

        if (menuList != null) {

            for (menuItem in menuList) {
                Log.d(TAG, "MenuItem: ${menuItem.menuItemHeader.title}")

                if (!menuItem.content.isNullOrEmpty()) {
                    for (content in menuItem.content!!) {
                        Log.d(TAG, "ContentItem:   ${content.title}")
                        Log.d(TAG, "ContentItemID: ${content.id}")

                        if (content.id == contentId) {

                            // A menu item with exactly one content entry is a single-content page;
                            // more than one is a list.
                            if (menuItem.content!!.size == 1) {
                                // contentItem comes from a single content menu item (which has only one content entry)
                                Log.d(TAG, "singleFOUND")

                                singleContentMenuItemId = menuItem.menuItemHeader.id
                            }
                            if (menuItem.content!!.size > 1) {
                                // contentItem comes from a content list
                                Log.d(TAG, "listFOUND")

                                contentListMenuItemId = menuItem.menuItemHeader.id
                            }
                        }
                    }
                }

                if (!menuItem.blog.isNullOrEmpty()) {
                    for (blogId in menuItem.blog!!) {
                        // menuItem.blog holds blog ids, each loaded from the database inside the
                        // loop.
                        val blog: Blog? = DatabaseHandler.getDB().blogDao().getBlogByIdAsync(blogId)

                        if (blog != null) {
                            if (!blog.content.isNullOrEmpty()) {

                                for (content in blog.content!!) {
                                    if (content.id == contentId) {
                                        Log.d(TAG, "blog FOUND")
                                        blogListMenuItemId = menuItem.menuItemHeader.id
                                    }
                                }
                            }
                        }
                    }
                }

                Log.d(TAG, "---")
            }

            // Priority is single content, then content list, then blog; only the last two store a
            // navigation id.
            return if (singleContentMenuItemId != (-1).toLong()) {
                Log.d(TAG, "single content MenuItem")

                singleContentMenuItemId
            } else if (contentListMenuItemId != (-1).toLong()) {
                Log.d(TAG, "content list MenuItem")

                setContentNavigationId(contentId, context)
                contentListMenuItemId
            } else if (blogListMenuItemId != (-1).toLong()) {
                Log.d(TAG, "blog MenuItem")

                setBlogNavigationId(contentId, context)
                blogListMenuItemId
            } else {
                (-1).toLong()
            }
        }

        return (-1).toLong()
    }


    /**
     * Returns the first menu item whose quiz list contains the id, or -1 when there is none or no
     * synced menu.
     */
    fun getMenuItemIdByQuizId(quizId: Long): Long {
        val menuList: List<MenuItem>? = SyncManager.menuList

        if (menuList != null) {

            for (menuItem in menuList) {

                if (menuItem.quiz != null && menuItem.quiz!!.isNotEmpty()) {
                    for (quiz in menuItem.quiz!!) {
                        if (quiz.id == quizId) {
                            return menuItem.menuItemHeader.id
                        }
                    }
                }
            }
        }

        return (-1).toLong()
    }

    /**
     * Run on the worker thread started by handlePdfLink; contentType stays null when an
     * IOException occurs or the header is missing.
     */
    private class FetchContentType(val requestedUrl: String) : Runnable {

        /**
         * Written on the worker thread and read by the caller after join.
         */
        @Volatile var contentType: String? = null
            private set

        override fun run() {
            try {
                // openConnection does not connect; reading contentType performs the request and
                // returns the content-type header without reading the body, so the timeouts must
                // be set first.
                contentType = URL(requestedUrl).openConnection().apply {
                    connectTimeout = CONTENT_TYPE_TIMEOUT_MILLIS
                    readTimeout = CONTENT_TYPE_TIMEOUT_MILLIS
                }.contentType
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }
}
