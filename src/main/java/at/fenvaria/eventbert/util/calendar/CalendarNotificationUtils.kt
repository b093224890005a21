/*
 * Turns calendar events into exact wake-up alarms that fire a broadcast at CalendarReceiver, and
 * removes those alarms again. buildNotification is the single source of the alarm PendingIntent.
 * Scheduling and cancelling both rebuild it from the same calendar and event ids, and AlarmManager
 * matches by request code and intent target, not by extras, so a rebuilt intent finds the alarm
 * set earlier. Scheduling reads subscribed ids from default shared preferences and events from
 * DatabaseHandler. Cancelling walks the events in the calendar copy that PreferenceHelper stores.
 * Callers such as the boot handler cancel first and then schedule.
 */
package at.fenvaria.eventbert.util.calendar

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.preference.PreferenceManager
import at.fenvaria.eventbert.data.calendar.CalendarEvent
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.util.PreferenceHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.util.ArrayList
import java.util.Calendar
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormatter
import org.joda.time.format.ISODateTimeFormat

class CalendarNotificationUtils {

    companion object {

        val TAG = CalendarNotificationUtils::class.java.simpleName
        const val CALENDAR_NOTIFICATION_IDS = "calendar_notification_ids"
        val CALENDAR_NOTIFICATION_IDS_TYPE: Type = object : TypeToken<ArrayList<Int>>() {}.type


        /**
         * Packs the event's title, start, ids and all-day flag into a broadcast for
         * CalendarReceiver. The request code joins the two ids as text: calendar 3 and event 42
         * give "342", so 342. If the joined digits do not fit an Int, for example "123456789012",
         * its String hashCode is used instead. FLAG_UPDATE_CURRENT makes a second call for the
         * same pair replace the extras of the pending broadcast rather than create a new one.
         */
        fun buildNotification(
            calendarEvent: CalendarEvent,
            calendarId: Long,
            context: Context
        ): PendingIntent {

            val intent = Intent(context.applicationContext, CalendarReceiver::class.java).apply {

                val dtfIn: DateTimeFormatter = ISODateTimeFormat.dateTimeNoMillis()

                val calendar = Calendar.getInstance()
                // startDate must be ISO without milliseconds and with an offset. Joda throws
                // IllegalArgumentException otherwise, and that aborts the whole caller loop.
                calendar.time = dtfIn.parseDateTime(calendarEvent.calendarEventHeader.startDate)
                    .toDate()

                putExtra("title", calendarEvent.calendarEventHeader.title)
                // Carries the event start in epoch millis, not the reminder time. The receiver
                // shows it as HH:mm.
                putExtra("time", calendar.timeInMillis)
                putExtra("calendar_id", calendarId)
                putExtra("calendar_event_id", calendarEvent.calendarEventHeader.id)
                putExtra("calendar_event_all_day", calendarEvent.calendarEventHeader.allDay)
                // Without this marker, CalendarReceiver.onReceive ignores the broadcast.
                putExtra("type", CalendarReceiver.TYPE_CALENDAR)
            }

            return PendingIntent.getBroadcast(
                context, "${calendarId}${calendarEvent.calendarEventHeader.id}".let { it.toIntOrNull() ?: it.hashCode() },
                intent, PendingIntent.FLAG_UPDATE_CURRENT
            )
        }


        /**
         * Cancel all CalendarNotifications for CalendarId
         */
        fun cancelAllNotificationsForCalendarId(
            calendarId: Long,
            context: Context
        ) {
            Log.d(TAG, "cancel all notifications for calendarId: $calendarId")

            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            // Cancels from the event list saved in preferences, so only events present in that
            // stored copy have their alarms cancelled. A calendar id that is not found does
            // nothing.
            val savedCalendar = PreferenceHelper.getSubscribedCalendarById(calendarId, context)

            savedCalendar?.let { it ->
                if (!it.calendarEvents.isNullOrEmpty() == true) {

                    it.calendarEvents!!.forEach { calendarEvent ->
                        it.calendarHeader.let { Log.d(TAG, "canceling notification for " + it.title + "/" + it.id + " - " + calendarEvent.calendarEventHeader.id) }

                        // AlarmManager.cancel removes any alarm whose PendingIntent matches this
                        // rebuilt one. An event with no alarm set is a no-op.
                        alarmManager.cancel(
                            buildNotification(
                                calendarEvent,
                                it.calendarHeader.id,
                                context
                            )
                        )
                    }
                }
            }
        }


        /**
         * Schedule Calendar notifications for calendarId
         */
        fun scheduleCalendarNotificationsForCalendarId(calendarId: Long, context: Context) {
            Log.d(TAG, "scheduleCalendarNotification for calendarId: $calendarId")

            val gson = Gson()

            val savedSubscribedCalendarsJson =
                PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(PreferenceHelper.SUBSCRIBED_CALENDARS, "")

            val dtfIn = ISODateTimeFormat.dateTimeNoMillis()

            // A missing or empty setting means no subscriptions, so nothing is scheduled.
            val subscribedCalendars = if (savedSubscribedCalendarsJson.isNullOrEmpty()) {
                ArrayList<Long>()
            } else {
                PreferenceHelper.checkForSubscribedCalendarMigration(savedSubscribedCalendarsJson)
            }

            val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            Log.d(TAG, "subscribedCalendars: " + subscribedCalendars.toString() + " size: " + subscribedCalendars.size)
            subscribedCalendars.forEach {
                // Only the requested calendar is scheduled, and only if it is among the subscribed
                // ids. Any other id leaves all alarms untouched.
                if (it == calendarId) {

                    val calendarWithEvents = DatabaseHandler.getCalendarWithEventsById(it, context)

                    if (!calendarWithEvents?.calendarEvents.isNullOrEmpty()) {
                        for (event in calendarWithEvents!!.calendarEvents!!) {
                            val cal = Calendar.getInstance()
                            cal.time = dtfIn.parseDateTime(event.calendarEventHeader.startDate).toDate()

                            // All-day events are reminded at 18:00 on the previous day: a start at
                            // midnight on day D gives D−1 18:00. Timed events are reminded one
                            // hour before: a 10:30 start gives 09:30.
                            if (event.calendarEventHeader.allDay) {
                                cal.add(Calendar.DATE, -1)
                                cal.set(Calendar.HOUR_OF_DAY, 18)
                                cal.set(Calendar.MINUTE, 0)
                                cal.set(Calendar.SECOND, 0)
                            } else {
                                cal.time = dtfIn.parseDateTime(event.calendarEventHeader.startDate).toDate()
                                cal.add(Calendar.HOUR_OF_DAY, -1)
                            }

                            val notificationTime = DateTime(cal.time)

                            // Reminder times already past are skipped. An event starting within
                            // the next hour therefore gets no alarm.
                            if (notificationTime.isAfterNow) {
                                val notificationIntent =
                                    buildNotification(
                                        event,
                                        calendarWithEvents.calendarHeader.id,
                                        context
                                    )

                                Log.d(TAG, "scheduling alarm for:")
                                Log.d(TAG, event.calendarEventHeader.title + " / " + notificationTime.toString())

                                // From API 23 the allow-while-idle variant is used so the alarm
                                // still fires in Doze. Older versions only need setExact.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, notificationTime.millis, notificationIntent)
                                } else {
                                    alarmMgr.setExact(AlarmManager.RTC_WAKEUP, notificationTime.millis, notificationIntent)
                                }
                            }
                        }
                    }
                }
            }
        }


        /**
         * Cancels alarms for every calendar stored in preferences. This is a no-op when none are
         * stored.
         */
        fun cancelAllCalendarAlarms(context: Context) {
            val savedCalendars = PreferenceHelper.getAllSubscribedCalendars(context)

            if (savedCalendars.isNullOrEmpty()) return

            savedCalendars.forEach {
                cancelAllNotificationsForCalendarId(it.calendarHeader.id, context)
            }
        }

    }
}
