/*
 * Turns quiz proximity broadcasts into a notification whose title and text come from string
 * resources. onReceive stores the context and forwards only entering alerts that carry a get-ready
 * message. handleIntent then creates the channel, builds a MainActivity intent carrying that title
 * and text, and posts the notification under the challenge id. The context field is set first in
 * onReceive and read by both helper methods. Notifications are posted on, and the channel is
 * created with, the ID and name defined in ProximityReceiver.
 */
package at.fenvaria.eventbert.notification

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.LocationManager
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.R

class QuizProximityReceiver : BroadcastReceiver() {
    companion object {
        const val QUIZ_PROXIMITY_ALERT = "at.fenvaria.eventbert.QUIZ_PROXIMITY_ALERT"
        const val CHANNEL_ID = "at.fenvaria.eventbert.QUIZ_PROXIMITY_CHANNEL"
        const val CHANNEL_NAME = "Quiz proximity notifications"

        /**
         * GET_READY_MESSAGE must be present for an alert to be shown but is never displayed;
         * CHALLENGE_ID supplies the request code and notification id.
         */
        const val GET_READY_MESSAGE = "get_ready_message"
        const val CHALLENGE_ID = "challenge_id"
        const val QUESTION = "question"

        const val NOTIFICATION_TITLE = "title"
        const val NOTIFICATION_MESSAGE = "message"
    }

    /**
     * Set on each broadcast by onReceive; the !! accesses in handleIntent need it to be non-null.
     */
    var context: Context? = null

    override fun onReceive(context: Context?, intent: Intent?) {
        this.context = context
        // Leaving alerts, and alerts without the key (read as false), are ignored.
        val entering: Boolean? = intent?.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false)
        val msg = intent?.getStringExtra(GET_READY_MESSAGE)


        Log.d(javaClass.simpleName, "receiving quiz proximity alert")

        if (entering == true && msg != null) {
            handleIntent(intent)
        }
    }


    private fun handleIntent(intent: Intent?) {
        createQuizProximityChannel()

        if (intent != null && intent.extras != null) {
            // data from received intent
            val challenge_id = intent.getLongExtra(CHALLENGE_ID, 0)


            // own fixed notification text
            val title = context!!.getString(R.string.quiz_proximity_notification_title)
            val description = context!!.getString(R.string.quiz_proximity_notification_message)


            // notification settings
            val intentNext = Intent(context, MainActivity::class.java)
            intentNext.putExtra(NOTIFICATION_TITLE, title)
            intentNext.putExtra(NOTIFICATION_MESSAGE, description)
            // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task: activities
            // above it are removed and the intent is delivered to it instead of starting a new
            // instance.
            intentNext.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            // CANCEL_CURRENT replaces any earlier PendingIntent with this request code; toInt()
            // keeps only the low 32 bits of the challenge id.
            val contentIntent = PendingIntent.getActivity(context, challenge_id.toInt(), intentNext, PendingIntent.FLAG_CANCEL_CURRENT)
            val ringToneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            var iconInt: Int? = null

            // getIdentifier returns 0 when no drawable carries the name stored in
            // launcher_icon_name.
            if (context != null && context!!.resources != null) {
                val iconVal: String = context!!.getString(R.string.launcher_icon_name)
                iconInt = context!!.resources.getIdentifier(iconVal, "drawable", context!!.packageName)
            }

            // The fallback applies only when the lookup above was skipped.
            if (iconInt == null) iconInt = R.drawable.ic_launcher_fixed

            val notification: Notification
            // On API 26+ importance, sound, vibration and lights come from the channel registered
            // just before; older versions set priority and sound on the builder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notification = Notification.Builder(context!!, ProximityReceiver.CHANNEL_ID)
                        .setContentIntent(contentIntent) // click
                        .setSmallIcon(iconInt!!)  // icon in status bar
                        .setLargeIcon(BitmapFactory.decodeResource(context!!.resources, iconInt))
                        .setAutoCancel(true)
                        .setContentTitle(title) // header
                        .setStyle(Notification.BigTextStyle().bigText(description))
                        .setContentText(description)
                        .build()
            } else {
                notification = Notification.Builder(context!!)
                        .setContentIntent(contentIntent) // click
                        .setSmallIcon(iconInt!!)  // icon in status bar
                        .setLargeIcon(BitmapFactory.decodeResource(context!!.resources, iconInt))
                        .setAutoCancel(true)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setContentTitle(title) // header
                        .setStyle(Notification.BigTextStyle().bigText(description))
                        .setSound(ringToneUri)
                        .setContentText(description) // text
                        .build()
            }

            val notificationManager = context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // A later alert with the same challenge id replaces this notification.
            notificationManager.notify(challenge_id.toInt(), notification)
        }
    }


    // creates the notification channel used for quiz proximity alerts
    @SuppressLint("NewApi")
    private fun createQuizProximityChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            val importance = NotificationManager.IMPORTANCE_HIGH
            // Uses ProximityReceiver's channel ID and name, so both receivers post to one channel.
            val channel = NotificationChannel(ProximityReceiver.CHANNEL_ID, ProximityReceiver.CHANNEL_NAME, importance)

            channel.enableVibration(true)
            channel.setShowBadge(true)
            channel.enableLights(true)
            channel.lightColor = Color.parseColor("#e8334a")
            // The description is the quiz-specific resource even though the channel ID is shared,
            // and it is set only when a context is available.
            channel.description = if (context != null) context!!.getString(R.string.quiz_proximity_notification_channel_description) else null
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC


            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            val notificationManager = context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }
}
