/*
 * Turns proximity broadcasts into status-bar notifications. onReceive stores the context and
 * checks that the alert carries a message for its direction, entering or leaving. It then passes
 * the intent to handleIntent, which registers the channel, picks the matching message and posts a
 * notification. Tapping that notification opens MainActivity with the location title and the
 * message as extras. The context field is shared state: onReceive sets it first, and both helper
 * methods read it afterwards.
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

class ProximityReceiver : BroadcastReceiver() {
    companion object {
        const val PROXIMITY_ALERT = "at.fenvaria.eventbert.PROXIMITY_ALERT"
        const val CHANNEL_ID = "at.fenvaria.eventbert.PROXIMITY_CHANNEL"
        const val CHANNEL_NAME = "Proximity notifications"

        /**
         * Extra keys the sender fills in: the two message keys decide whether an alert is shown
         * and what it says, LOCATION_TITLE becomes the notification title, and MAP_ITEM_ID becomes
         * the request code and notification id.
         */
        const val ENTERING_MESSAGE = "entering_message"
        const val LEAVING_MESSAGE = "leaving_message"
        const val LOCATION_TITLE = "location_title"
        const val MAP_ITEM_ID = "map_item_id"

        /**
         * Extra keys on the Intent handed to MainActivity when the notification is tapped.
         */
        const val NOTIFICATION_TITLE = "title"
        const val NOTIFICATION_MESSAGE = "message"
    }

    /**
     * Set on each broadcast by onReceive and null before that; the !! accesses in the helpers need
     * it to be non-null.
     */
    var context: Context? = null

    override fun onReceive(context: Context?, intent: Intent?) {
        this.context = context
        // A missing KEY_PROXIMITY_ENTERING extra reads as false, so such an intent counts as
        // leaving. entering is null only when intent is null, and then neither test below passes.
        val entering: Boolean? = intent?.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false)
        val enter_msg = intent?.getStringExtra(ENTERING_MESSAGE)
        val leave_msg = intent?.getStringExtra(LEAVING_MESSAGE)

        Log.d(javaClass.simpleName, "receiving Proximity Alert")

        // only handle alerts that carry a message for their direction
        if ((entering == true && enter_msg != null) || (entering == false && leave_msg != null)) {
            handleIntent(intent)
        }
    }


    private fun handleIntent(intent: Intent?) {
        Log.d(javaClass.simpleName, "Handle Proximity Intent")
        createProximityChannel()

        if (intent != null && intent.extras != null) {
            // data from received intent
            val entering = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false)
            val locationTitle = intent.getStringExtra(LOCATION_TITLE)
            val enter_msg = intent.getStringExtra(ENTERING_MESSAGE)
            val leave_msg = intent.getStringExtra(LEAVING_MESSAGE)
            // Defaults to 0 when absent. It serves as both the PendingIntent request code and the
            // notification id, so each map item has one notification that a later alert for it
            // replaces.
            val map_item_id = intent.getLongExtra(MAP_ITEM_ID, 0)


            // notification settings
            val intentNext = Intent(context, MainActivity::class.java)
            intentNext.putExtra(NOTIFICATION_TITLE, locationTitle)
            // Example: entering true with enter_msg "Welcome" gives the description "Welcome"; a
            // null message for the chosen direction gives an empty string.
            var description = ""
            if (entering)
                description = enter_msg ?: ""
            else if (!entering)
                description = leave_msg ?: ""

            intentNext.putExtra(NOTIFICATION_MESSAGE, description)

            // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same request code, so a
            // tap delivers this alert's title and description. toInt() keeps the low 32 bits of
            // the id, so 4294967297 becomes 1.
            val contentIntent = PendingIntent.getActivity(context, map_item_id.toInt(), intentNext, PendingIntent.FLAG_CANCEL_CURRENT)
            val ringToneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            var iconInt: Int? = null

            if (context != null && context!!.resources != null) {
                val iconVal: String = context!!.getString(R.string.launcher_icon_name)
                // Resolves the drawable named by the launcher_icon_name string resource;
                // getIdentifier returns 0 when no such drawable exists.
                iconInt = context!!.resources.getIdentifier(iconVal, "drawable", context!!.packageName)
            }

            // The fallback applies only when the lookup above was skipped because context or
            // resources were null.
            if (iconInt == null) iconInt = R.drawable.ic_launcher_fixed

            val notification: Notification
            // On API 26+ the channel supplies importance, sound, vibration and lights; on older
            // versions priority and sound are set on the builder instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notification = Notification.Builder(context!!, CHANNEL_ID)
                        .setContentIntent(contentIntent) // click
                        .setSmallIcon(iconInt!!)  // icon in status bar
                        .setLargeIcon(BitmapFactory.decodeResource(context!!.resources, iconInt))
                        .setAutoCancel(true)
                        .setContentTitle(locationTitle) // header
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
                        .setContentTitle(locationTitle) // header
                        .setStyle(Notification.BigTextStyle().bigText(description))
                        .setSound(ringToneUri)
                        .setContentText(description) // text
                        .build()
            }

            val notificationManager = context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Posting with an id that is already on screen replaces that notification.
            notificationManager.notify(map_item_id.toInt(), notification)
        }
    }


    // creates the notification channel for proximity alerts
    @SuppressLint("NewApi")
    private fun createProximityChannel() {
        // Runs for every handled alert; registering a channel ID that already exists does not add
        // a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance)

            channel.enableVibration(true)
            channel.setShowBadge(true)
            channel.enableLights(true)
            channel.lightColor = Color.parseColor("#e8334a")
            // The description is set only when a context is available.
            channel.description = if (context != null) context!!.getString(R.string.proximity_notification_channel_description) else null
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC


            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            val notificationManager = context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

}
