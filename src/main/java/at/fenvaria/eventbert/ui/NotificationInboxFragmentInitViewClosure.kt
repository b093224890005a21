/*
 * Handles the delete-all button of the notification inbox by showing a confirmation dialog. On
 * confirm it deletes every stored notification and rebuilds the list adapter from what the
 * database then returns. It then switches the screen to its empty state, while Cancel only hides
 * the delete-all button. Each view argument is nullable and reached through a safe call, so a
 * missing view is skipped rather than causing a failure.
 */
package at.fenvaria.eventbert.ui

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.util.notification.NotificationItemRecyclerAdapter

internal class NotificationInboxFragmentInitViewClosure(
    val fragment: NotificationInboxFragment,
    val recyclerView: RecyclerView?,
    val emptyStateLayout: ConstraintLayout?,
    val notificationTitle: TextView?
) : View.OnClickListener {
    override fun onClick(v: View?) {
        AlertDialog.Builder(fragment.requireContext())
            .setMessage(
                R.string.notification_delete_dialog_question
            )
            .setPositiveButton(
                R.string.notification_delete_dialog_delete_all
            ) { _, _ ->
                DatabaseHandler.getDB().notificationDao()
                    .deleteAllNotificationsAsync()
                // The list is read back after the delete rather than assumed empty, then sorted
                // descending by the notifications' own ordering and grouped with headers by the
                // fragment.
                val notificationList =
                    DatabaseHandler.getDB().notificationDao()
                        .getAllNotificationsAsync().toMutableList()
                notificationList.sortDescending()
                val notificationListWithHeaders =
                    fragment.getNotificationListWithHeaders(
                        notificationList
                    )
                recyclerView?.setAdapter(null)
                fragment.notificationRecyclerAdapter = null

                fragment.notificationRecyclerAdapter =
                    NotificationItemRecyclerAdapter(
                        ArrayList(notificationListWithHeaders),
                        fragment.requireContext(),
                        fragment
                    )
                // Stable ids are set before the adapter is attached, because RecyclerView refuses
                // this change once the adapter has observers.
                fragment.notificationRecyclerAdapter?.setHasStableIds(
                    true
                )
                recyclerView?.setAdapter(fragment.notificationRecyclerAdapter)
                fragment.notificationRecyclerAdapter?.notifyDataSetChanged()

                emptyStateLayout?.visibility = View.VISIBLE
                recyclerView?.visibility = View.GONE
                notificationTitle?.visibility = View.GONE
                fragment.setEmpty(true)
                fragment.hideDeleteAllButton()
            }
            .setNegativeButton(
                R.string.notification_delete_dialog_cancel
            ) { _, _ ->
                fragment.hideDeleteAllButton()
            }
            .show()
    }
}
