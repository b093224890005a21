/*
 * Handles two broadcasts. After boot it rebuilds alarms for every subscribed calendar, because
 * AlarmManager alarms do not survive a reboot. For an alarm from CalendarNotificationUtils, marked
 * by the "type" extra, it shows a reminder notification that opens MainActivity. onReceive stores
 * its Context in a field that onHandleIntent and createChannel dereference with !!, so those two
 * only work after onReceive has run on the same instance. The notification text depends on the
 * all-day flag.
 */
package at.fenvaria.eventbert.util.calendar

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.preference.PreferenceManager
import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.data.calendar.EventbertCalendar
import at.fenvaria.eventbert.util.PreferenceHelper
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class CalendarReceiver : BroadcastReceiver() {

    val TAG = javaClass.simpleName

    /**
     * Set on each onReceive. It is null before that, and then the !! uses below throw.
     */
    var context: Context? = null

    companion object {
        val EVENTBERT_CALENDAR_REMINDER_ACTION = "calendar_reminder_action"
        const val CALENDAR_NOTIFICATION = "calendar_notification"

        /**
         * These extra keys must equal the literal keys written by
         * CalendarNotificationUtils.buildNotification. TITLE and NOTIFICATION_TITLE share the
         * value "title" but go into different intents: the alarm broadcast and the MainActivity
         * intent.
         */
        const val STARTTIME = "time"
        const val TITLE = "title"
        const val TYPE = "type"
        const val TYPE_CALENDAR = "type_calendar"
        const val CALENDAR_ID = "calendar_id"
        const val CALENDAR_EVENT_ID = "calendar_event_id"
        const val CALENDAR_EVENT_ALL_DAY = "calendar_event_all_day"
        const val NOTIFICATION_TITLE = "title"
        const val NOTIFICATION_MESSAGE = "message"
        const val NOTIFICATION_SUBTEXT = "subtext"
        const val CHANNEL_ID = "at.fenvaria.eventbert.CALENDAR_REMINDER"
        const val CHANNEL_NAME = "Calendar notification"
    }


    override fun onReceive(context: Context?, intent: Intent?) {
        Log.d(TAG, "onReceive")
        this.context = context

        if (intent != null) {
            val action = if (intent.action != null) intent.action else null
            val extrasType = if (intent.extras != null) intent.extras?.getString("type") else null

            if (action == Intent.ACTION_BOOT_COMPLETED) {
                Log.d(TAG, "BootCompleted: rescheduling Calendar reminder")

                // A boot broadcast delivered with a null context throws here.
                rescheduleCalendarReminder(context!!)
            } else if (extrasType.equals(TYPE_CALENDAR)) {
                onHandleIntent(intent)
            }
        }
    }


    /**
     * Uses the device's default time zone and a 24-hour clock, for example 14:05.
     */
    val sdf = SimpleDateFormat("HH:mm")


    fun onHandleIntent(intent: Intent) {
        Log.d(TAG, "onHandleIntent")

        // Create Notification channel
        createChannel()

        // Show notification
        if (intent.extras != null) {
            // getLong and getBoolean return 0 or false when a key is absent, so these !! only
            // guard against null extras. A missing title string throws.
            val calendarId = intent.extras?.getLong(CALENDAR_ID)!!
            val eventId = intent.extras?.getLong(CALENDAR_EVENT_ID)!!
            val startTime = intent.extras?.getLong(STARTTIME)!!
            val isAllDay = intent.extras?.getBoolean(CALENDAR_EVENT_ALL_DAY)!!
            val title = intent.extras?.getString(TITLE)!!

            val message: String

            val notificationTitle = context!!.getString(R.string.reminder_notification_title)

            // All-day events were scheduled for the evening before, hence the "tomorrow" text:
            // prefix, ": ", the title and a trailing space.
            message = if (isAllDay) {
                context!!.getString(R.string.calendar_notification_tomorrow) + ": " + title + " "
            } else {
                val v1 = context!!.getString(R.string.calendar_notification_dont_forget)
                val v2 = context!!.getString(R.string.calendar_notification_time_from)

                // v1 is joined straight onto the title, so any space after it must come from the
                // string resource. The result looks like v1 + "Meeting " + v2 + " 14:00".
                v1 + title + " " + v2 + " " + sdf.format(Date(startTime))
            }

            //Open main app on click
            val contentIntent = Intent(context, MainActivity::class.java).apply {
                putExtra(NOTIFICATION_TITLE, notificationTitle)
                putExtra(NOTIFICATION_MESSAGE, message)
                putExtra(CALENDAR_NOTIFICATION, true)
            }

            val calendar =
                Calendar.getInstance()

            calendar.timeInMillis = startTime

            // Uses the same formula as the alarm's request code, so each event has a stable id. A
            // second reminder for the same event replaces the shown notification and updates the
            // click intent's extras.
            val pendingIntentId = "${calendarId}${eventId}".let { it.toIntOrNull() ?: it.hashCode() }

            val contentPendingIntent = PendingIntent.getActivity(
                context,
                pendingIntentId,
                contentIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )

            val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            val res: Resources? = context?.getResources()

            // Looks up a drawable named by the launcher_icon_name string. ic_launcher_fixed is
            // used only when context or resources are null.
            var launcherIconResId: Int? =
                if (context != null && res != null) res.getIdentifier(
                    context?.getString(R.string.launcher_icon_name),
                    "drawable",
                    context?.getPackageName()
                ) else null

            if (launcherIconResId == null) launcherIconResId = R.drawable.ic_launcher_fixed

            val notification: Notification
            //Creating Notification with channel for Android O or higher
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                notification = Notification.Builder(context!!, CHANNEL_ID)
                    .setContentIntent(contentPendingIntent)
                    .setSmallIcon(launcherIconResId)
                    .setLargeIcon(BitmapFactory.decodeResource(res, launcherIconResId))
                    .setAutoCancel(true)
                    .setContentTitle(notificationTitle)
                    .setStyle(Notification.BigTextStyle()
                        .bigText(message))
                    .setContentText(message)
                    .build()
            }
            else {
                notification = Notification.Builder(context!!)
                    .setContentIntent(contentPendingIntent)
                    .setSmallIcon(launcherIconResId)
                    .setLargeIcon(BitmapFactory.decodeResource(res, launcherIconResId))
                    .setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setContentTitle(notificationTitle)
                    .setStyle(Notification.BigTextStyle()
                        .bigText(message))
                    .setSound(soundUri) //This sets the sound to play
                    .setContentText(message)
                    .build()
            }

            val notificationManager =
                context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(pendingIntentId, notification)
        }
    }


    /**
     * Runs before every notification. Creating a channel whose id already exists is allowed, and
     * settings the user has changed on it are kept.
     */
    fun createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val mChannel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            )
            mChannel.enableVibration(true)
            mChannel.setShowBadge(true)
            mChannel.enableLights(true)
            mChannel.lightColor = Color.parseColor("#e8334a")
            mChannel.description = context!!.getString(R.string.calendar_notification_channel_description)
            mChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            notificationManager.createNotificationChannel(mChannel)
        }
    }


    /**
     * (re)schedules notification-alerts for reminders
     */
    private fun rescheduleCalendarReminder(context: Context) {
        Log.d(TAG, "rescheduleCalendarReminder")

        val gson = Gson()

        val savedSubscribedCalendarsJson = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(PreferenceHelper.SUBSCRIBED_CALENDARS, "")

        // An empty setting means nothing to reschedule. Otherwise PreferenceHelper supplies the
        // calendars together with their stored events.
        val subscribedCalendars = if (savedSubscribedCalendarsJson.isNullOrEmpty()) {
            ArrayList<EventbertCalendar>()
        } else {
            // the setting holds calendar ids since the id based format; PreferenceHelper reads them with their events
            PreferenceHelper.getAllSubscribedCalendars(context) ?: ArrayList<EventbertCalendar>()
        }

        // schedule calendar notifications for all calendars and events

        subscribedCalendars.forEach {

            // Calendars whose stored copy has no events are skipped entirely, even if the database
            // has events for them.
            if (!it.calendarEvents.isNullOrEmpty()) {

                // Cancels first, from the preference copy, then schedules from the database.
                // Alarms for events no longer in the database are dropped, and future ones are set
                // again.
                CalendarNotificationUtils.cancelAllNotificationsForCalendarId(
                    it.calendarHeader.id,
                    context
                )

                CalendarNotificationUtils.scheduleCalendarNotificationsForCalendarId(
                    it.calendarHeader.id,
                    context
                )

            }
        }
    }

}
