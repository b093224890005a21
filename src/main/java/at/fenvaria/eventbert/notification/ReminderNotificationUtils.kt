package at.fenvaria.eventbert.notification

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import at.fenvaria.eventbert.data.FavoriteReference
import java.util.Calendar
import org.joda.time.DateTime

class ReminderNotificationUtils {

    companion object {
        const val REMIND_TIME_BEFORE = 5 //Time in Minutes.

        /**
         * Builds the Pending Intent.
         *
         * @param favoriteReference
         * @param context
         * @return pending intent
         */
        fun buildNotification(favoriteReference: FavoriteReference, context: Context): PendingIntent {
            val intent = Intent(context.applicationContext, ReminderReceiver::class.java)
            val remindTime = Calendar.getInstance()
            remindTime.setTimeInMillis(
                    favoriteReference.agendaItem?.agendaItemHeader?.startTime?.timeInMillis!!
            )
            intent.putExtra("starttime", remindTime.timeInMillis)
            remindTime.add(Calendar.MINUTE, -REMIND_TIME_BEFORE)
            intent.putExtra("title", favoriteReference.agendaItem?.content!![0].title)
            intent.putExtra("timestamp", remindTime.timeInMillis)
            intent.putExtra("agendaItemId", favoriteReference.agendaItemId)
            intent.putExtra("type", "reminder")

            // unique id for each PendingIntent to avoid conflicts
            // conflicts would result in overriding the first alarm
            return PendingIntent.getBroadcast(context, favoriteReference.agendaItem!!.agendaItemHeader.startTime.timeInMillis.toInt() + favoriteReference.contentId.toInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        /**
         * Cancels the reminder notification by creating the same pending intent and alarm manager again, and then canceling the alarm.
         *
         * @param favoriteReference
         * @param context
         */
        fun cancelNotification(favoriteReference: FavoriteReference, context: Context) {
            // Cancelling works only because buildNotification yields a PendingIntent that matches
            // the scheduled one by request code and target.
            val notifyPendingIntent = buildNotification(favoriteReference, context)
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(notifyPendingIntent)
        }

        /**
         * Schedules a reminder notification by setting the pending intent and alarm manager.
         *
         * @param favoriteReference
         * @param context
         */
        fun scheduleNotification(favoriteReference: FavoriteReference, context: Context) {
            // Items that have already started get no alarm. If the start is less than five minutes
            // away, the reminder time is already past and the alarm fires at once.
            if (DateTime(favoriteReference.agendaItem?.agendaItemHeader?.startTime).isAfterNow) {
                val notifyPendingIntent = buildNotification(favoriteReference, context)
                val remindTime = Calendar.getInstance()
                remindTime.timeInMillis = favoriteReference.agendaItem?.agendaItemHeader?.startTime?.timeInMillis!!
                remindTime.add(Calendar.MINUTE, -REMIND_TIME_BEFORE)
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Exact and allowed while idle, so Doze does not defer the reminder.
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, remindTime.timeInMillis, notifyPendingIntent)
                } else {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, remindTime.timeInMillis, notifyPendingIntent)
                }
            }
        }
    }
}
