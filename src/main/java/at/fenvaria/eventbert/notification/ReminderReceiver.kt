/*
 * Handles two kinds of broadcast: on device boot it re-arms reminders for saved favorites whose
 * reminder time is still ahead, and on an intent whose "type" extra is "reminder" it posts a
 * notification, but only while the notifications preference is on. For a reminder, onHandleIntent
 * makes sure the channel exists, finds the matching favorite among those loaded by
 * PreferenceHelper, builds the message and posts a notification that opens MainActivity. The
 * Context given to onReceive is kept in a field that onHandleIntent and createChannel read, so
 * they work only after onReceive has set it.
 */
package at.fenvaria.eventbert.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.preference.PreferenceManager
import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.data.FavoriteReference
import at.fenvaria.eventbert.util.PreferenceHelper
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class ReminderReceiver : BroadcastReceiver() {
    var context: Context? = null
    /**
     * Formats only hour and minute on a 24-hour clock, for example a start at 2:05 pm becomes
     * "14:05".
     */
    var sdf: SimpleDateFormat = SimpleDateFormat("HH:mm")

    override fun onReceive(context: Context?, intent: Intent?) {
        // Must be stored first, because the helper methods below read the field instead of taking
        // a parameter.
        this.context = context
        val action = intent?.action
        val type = intent?.extras?.getString(TYPE_KEY)
        //wenn phone ein restart durchgeführt hat wird diese action übergeben
        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            Log.d("FREIRÄUME", "BOOT_COMPLETED: SCHEDULING NOTIFICATIONS")
            // The boot branch is checked before the type and the preference, so rescheduling
            // happens even when notifications are switched off.
            rescheduleReminder(context!!)
        } else if (type.equals(TYPE_VALUE)) {
            val sharedPref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context!!)
            // When the preference has never been saved, notifications count as active.
            val notificationsActive = sharedPref.getBoolean(context.getString(R.string.pref_notifications_active), true)
            if (notificationsActive) {
                onHandleIntent(intent)
            }
        }
    }

    fun onHandleIntent(intent: Intent?) {
        createChannel()
        // Bundle.getLong yields 0 for a missing key, so timestamp is null only when the intent or
        // its extras are absent, and a missing value fails the > 0 check below.
        val timestamp = if (intent != null && intent.extras != null) intent.extras!!.getLong(TIMESTAMP) else null
        val agendaItemId = if (intent != null && intent.extras != null ) intent.extras!!.getLong(AGENDA_ITEM_ID) else null
        var message: String
        if (timestamp != null && timestamp > 0L) {
            val resultIntent = Intent(context, MainActivity::class.java)
            var title: String? = context!!.getString(R.string.reminder_notification_title)
            var favorite: FavoriteReference? = null
            val favorites = PreferenceHelper.loadFavorites(context!!)
            // An id of 0 means the extra was missing, so no favorite is searched for and nothing
            // is posted.
            if (agendaItemId != 0L) {
                for (fav in favorites!!) {
                    // With duplicate ids the loop keeps the last matching favorite.
                    if (fav.agendaItemId == agendaItemId) {
                        favorite = fav
                    }
                }
            }
            // Without a matching favorite that carries an agenda item, the method ends without any
            // notification.
            if (favorite?.agendaItem != null) {
                // -1 is the default when the start time extra is absent, which selects the fixed
                // fallback text.
                val realTime = intent?.getLongExtra(STARTTIME, -1)
                if (realTime != -1L) {
                    val date = Date(realTime!!)
                    message = String.format(context!!.getString(R.string.reminder_notification_message),
                            favorite.agendaItem?.agendaItemHeader?.name,
                            sdf.format(date))
                } else {
                    message = "You have received a sample notification. This notification will take you to the app."
                }

                resultIntent.putExtra(TITLE, title)
                resultIntent.putExtra(NOTIFICATION_MESSAGE, message)
                // These extras let MainActivity tell that it was opened from a reminder and show
                // its title and message.
                resultIntent.putExtra("notification", true)

                resultIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP

                val future = Calendar.getInstance()
                future.timeInMillis = timestamp
                // The start time in milliseconds is cut to its low 32 bits and the contentId is
                // added, e.g. 1000000000000 ms becomes -727379968, plus contentId 5 gives
                // -727379963. Distinct request codes keep FLAG_UPDATE_CURRENT from overwriting the
                // extras of another reminder's PendingIntent.
                val uniqueId = favorite.agendaItem?.agendaItemHeader?.startTime?.timeInMillis?.toInt()!! + favorite.contentId.toInt()
                val resultPendingIntent = PendingIntent.getActivity(context, uniqueId, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT)

                val resources: Resources? = context?.resources

                val notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                // The icon is looked up by the name held in a string resource among the package's
                // drawables; the fixed launcher drawable is used only when this chain yields null.
                val iconID =
                    context?.resources?.getIdentifier(context?.getString(R.string.launcher_icon_name), "drawable", context?.packageName)  ?: R.drawable.ic_launcher_fixed

                val notification: Notification
                // From Android O on, sound and priority come from the channel's high importance,
                // so they are set on the builder only for older versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notification = Notification.Builder(context!!, CHANNEL_ID)
                        .setContentIntent(resultPendingIntent)
                        .setSmallIcon(iconID)
                        .setLargeIcon(BitmapFactory.decodeResource(resources, iconID))
                        .setAutoCancel(true)
                        .setContentTitle(title)
                        .setStyle(Notification.BigTextStyle().bigText(message))
                        .setContentText(message)
                        .build()
                } else {
                    notification = Notification.Builder(context!!)
                        .setContentIntent(resultPendingIntent)
                        .setSmallIcon(iconID)
                        .setLargeIcon(BitmapFactory.decodeResource(resources, iconID))
                        .setAutoCancel(true)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setContentTitle(title)
                        .setStyle(Notification.BigTextStyle().bigText(message))
                        .setSound(notificationSound)
                        .setContentText(message)
                        .build()
                }

                val mNotificationManager: NotificationManager = context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // Same value as the request code above, so posting again for the same favorite
                // replaces its earlier notification instead of adding a second one.
                val notifyID = favorite.agendaItem?.agendaItemHeader?.startTime?.timeInMillis?.toInt()!! + favorite.contentId.toInt()
                mNotificationManager.notify(notifyID, notification)
            }
        }
    }

    /**
     * Runs before every reminder notification is built. Creating a channel whose id already exists
     * does not reset the settings the user has changed for it.
     */
    fun createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Create a NotificationChannel
            val notificationManager: NotificationManager = context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            val notificationChannel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)
            notificationChannel.enableVibration(true)
            notificationChannel.setShowBadge(true)
            notificationChannel.enableLights(true)
            notificationChannel.lightColor = Color.parseColor("#e8334a")
            notificationChannel.description = context!!.getString(R.string.reminder_notification_channel_description)
            notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC

            notificationManager.createNotificationChannel(notificationChannel)
        }
    }

    /**
     * Computes each favorite's reminder time as its start minus REMIND_TIME_BEFORE minutes, e.g.
     * with 15 a 14:05 start gives 13:50, and re-arms only reminders that are still ahead of now.
     */
    private fun rescheduleReminder(context: Context) {
        val favorites = PreferenceHelper.loadFavorites(context)
        if (favorites != null) {
            for (favorite in favorites) {
                val cal = Calendar.getInstance()
                cal.timeInMillis = favorite.agendaItem?.agendaItemHeader?.startTime?.timeInMillis!!
                cal.add(Calendar.MINUTE, -ReminderNotificationUtils.REMIND_TIME_BEFORE)
                val triggerTime = cal.timeInMillis
                val triggerDate = Date(triggerTime)
                val now = Date()

                //if reminder time still in the future
                if (triggerDate.after(now)) {
                    // Cancelling first keeps a reminder that survived the reboot from being
                    // scheduled twice.
                    ReminderNotificationUtils.cancelNotification(favorite, context)
                    ReminderNotificationUtils.scheduleNotification(favorite, context)
                }
            }
        }
    }

    /**
     * Intent extra keys and channel settings used by this receiver; TITLE and NOTIFICATION_TITLE
     * hold the same key.
     */
    companion object {
        const val NOTIFICATION_ID = 1000
        const val PENDING_INTENT_ID = 2000
        const val CHANNEL_ID = "at.fenvaria.eventbert.REMINDER_CHANNEL"
        const val CHANNEL_NAME = "Reminder notification"
        const val NOTIFICATION_TITLE = "title"
        const val TITLE = "title"
        const val NOTIFICATION_MESSAGE = "message"
        const val TYPE_VALUE = "reminder"
        const val TYPE_KEY = "type"
        const val TIMESTAMP = "timestamp"
        const val AGENDA_ITEM_ID = "agendaItemId"
        const val STARTTIME = "starttime"
    }
}
