/*
 * Shows the stored notifications in a dialog-styled list: onCreateView loads them from the
 * database, sorts them, puts day headers between them through getNotificationListWithHeaders and
 * hands the result to NotificationItemRecyclerAdapter. The view fields are set in onCreateView and
 * read by setEmpty and hideDeleteAllButton, which are public and switch between list and empty
 * state. After the adapter is built, markNotificationsAsRead writes the read flags on a background
 * thread, so the rows still show the state they had when the inbox opened.
 */
package at.fenvaria.eventbert.ui

import android.content.Intent
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.Notification
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.notification.MyFirebaseMessagingService
import at.fenvaria.eventbert.util.notification.NotificationItemRecyclerAdapter
import at.fenvaria.eventbert.util.notification.NotificationListViewItem
import at.fenvaria.eventbert.util.notification.NotificationSectionHeader
import java.util.Calendar
import kotlin.concurrent.thread

/**
 * Inbox of the stored push notifications, newest first, grouped by day.
 * Opening it marks the notifications as read.
 */
class NotificationInboxFragment : DialogFragment() {

    /**
     * Null until onCreateView builds it from the list with headers, passing this fragment as the
     * third argument.
     */
    var notificationRecyclerAdapter: NotificationItemRecyclerAdapter? = null

    /**
     * The view references stay null before onCreateView, so every use below goes through a safe
     * call.
     */
    private var recyclerView: RecyclerView? = null
    private var emptyStateLayout: ConstraintLayout? = null
    private var notificationTitle: TextView? = null
    private var deleteAllButton: View? = null

    companion object {
        fun newInstance(): NotificationInboxFragment {
            return NotificationInboxFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle only takes effect before the dialog is created, so it is called in onCreate
        // rather than in onCreateView.
        setStyle(STYLE_NORMAL, R.style.NotificationDialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.notification_inbox_fragment, container, false)
        recyclerView = view.findViewById(R.id.notification_inbox_recycler_view)
        emptyStateLayout = view.findViewById(R.id.notification_inbox_empty_state)
        notificationTitle = view.findViewById(R.id.notification_inbox_title)
        deleteAllButton = view.findViewById(R.id.notification_inbox_delete_all)
        view.findViewById<View>(R.id.notification_inbox_close).setOnClickListener { dismiss() }

        // Loaded on the calling thread; toMutableList gives a list that can be sorted in place.
        val notificationList = DatabaseHandler.getDB().notificationDao().getAllNotificationsAsync().toMutableList()
        // The order comes from Notification's own comparison; the header pass relies on it keeping
        // each day's notifications next to each other.
        notificationList.sortDescending()
        // The adapter holds the same Notification objects as notificationList, which is why
        // markNotificationsAsRead must not change them.
        notificationRecyclerAdapter = NotificationItemRecyclerAdapter(
            ArrayList(getNotificationListWithHeaders(notificationList)),
            requireContext(),
            this
        )
        recyclerView?.layoutManager = LinearLayoutManager(requireContext())
        recyclerView?.addItemDecoration(NotificationItemRecyclerAdapter.NotificationItemDecoration())
        recyclerView?.adapter = notificationRecyclerAdapter
        // The listener is given the fragment and its views directly instead of reading the fields
        // later.
        deleteAllButton?.setOnClickListener(
            NotificationInboxFragmentInitViewClosure(this, recyclerView, emptyStateLayout, notificationTitle)
        )
        // Decided from the list without headers: zero notifications also means zero headers, so
        // the empty state shows.
        setEmpty(notificationList.isEmpty())

        // Runs after the adapter is built, so the read copies written there never reach the shown
        // list.
        markNotificationsAsRead(notificationList)
        return view
    }

    /**
     * Stores the notifications as read (the list keeps showing which were unread), clears the unread flag
     * and lets MainActivity update its badge
     */
    private fun markNotificationsAsRead(notificationList: List<Notification>) {
        // Taken before the thread starts, because requireContext throws once the fragment is
        // detached, which can happen while the thread still runs.
        val context = requireContext().applicationContext
        // Filtered up front, so only the notifications that were unread when the inbox opened are
        // rewritten.
        val unread = notificationList.filter { !it.isRead }
        thread {
            for (n in unread) {
                // A new object with the same fields rather than setting isRead on n, because n is
                // also shown by the adapter and would lose its unread marking.
                val read = Notification(n.id, n.date!!, n.title, n.description, n.icon, n.buttonLink, n.image, n.type)
                read.isRead = true
                DatabaseHandler.getDB().notificationDao().update(read)
            }
            // Also runs when nothing was unread, so the flag and the broadcast are refreshed on
            // every opening.
            SyncManager.setUnreadNotification(false, context)
            LocalBroadcastManager.getInstance(context)
                .sendBroadcast(Intent(MyFirebaseMessagingService.MESSAGE_RECEIVED_UPDATE))
        }
    }

    /**
     * @param notifications sorted newest first
     * @return the notifications with a header before the first notification of each day
     */
    fun getNotificationListWithHeaders(notifications: MutableList<Notification>): List<NotificationListViewItem> {
        val items = ArrayList<NotificationListViewItem>()
        // Null before the first notification, so that notification always gets a header.
        var lastDay: Long? = null
        for (notification in notifications) {
            // Only neighbouring notifications are compared, so a list out of order repeats a day's
            // header. Example: today 18:00, today 09:00, yesterday 20:00 gives header, two
            // notifications, header, one notification.
            val day = startOfDay(notification.date!!.time)
            if (day != lastDay) {
                // Both times are cut to midnight, so the span is whole days: a notification from
                // 23:59 yesterday, opened at 00:01, is labelled as the day before and not as
                // minutes ago.
                val title = DateUtils.getRelativeTimeSpanString(
                    day, startOfDay(System.currentTimeMillis()), DateUtils.DAY_IN_MILLIS
                ).toString()
                items.add(NotificationSectionHeader(title))
                lastDay = day
            }
            items.add(notification)
        }
        return items
    }

    /**
     * Midnight of the given moment in the default time zone; used as the key for grouping by day.
     */
    private fun startOfDay(millis: Long): Long {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = millis
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.timeInMillis
    }

    /**
     * Shows either the empty state or the list with its title and the delete-all button
     */
    fun setEmpty(empty: Boolean) {
        emptyStateLayout?.visibility = if (empty) View.VISIBLE else View.GONE
        recyclerView?.visibility = if (empty) View.GONE else View.VISIBLE
        notificationTitle?.visibility = if (empty) View.GONE else View.VISIBLE
        if (empty) {
            hideDeleteAllButton()
        } else {
            deleteAllButton?.visibility = View.VISIBLE
        }
    }

    fun hideDeleteAllButton() {
        deleteAllButton?.visibility = View.GONE
    }
}
