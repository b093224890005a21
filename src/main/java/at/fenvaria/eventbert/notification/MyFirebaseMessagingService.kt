/*
 * Receives Firebase data messages and acts on the value of their "command" field. Refresh commands
 * either run a sync through SyncManager at once, when the app is in the foreground, or only set a
 * SyncFlagManager flag for later, when it is in the background. A notify message is stored in the
 * database, shown as a system notification if the user preference allows it, and announced by a
 * local broadcast. An account activation link is requested on a worker thread. After the command
 * is handled, an analytics event is logged with the command and any parsed id. onCreate must run
 * before a notify message arrives, or no broadcast is sent.
 */
package at.fenvaria.eventbert.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager

import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.MyApplication
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.AccessToken
import at.fenvaria.eventbert.apiclient.AccessTokenCallback
import at.fenvaria.eventbert.apiclient.AccessTokenResponse
import at.fenvaria.eventbert.apiclient.SyncFlagManager
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.ContentObject
import at.fenvaria.eventbert.data.Notification
import at.fenvaria.eventbert.data.blog.BlogContentCrossReference
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.util.PreferenceHelper
import at.fenvaria.eventbert.util.notification.NotificationType

import com.bumptech.glide.Glide
import com.bumptech.glide.request.FutureTarget
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date

import retrofit2.Call
import retrofit2.Response

class MyFirebaseMessagingService : FirebaseMessagingService() {

    val TAG: String = javaClass.simpleName

    /**
     * Set in onCreate. Because it is used with ?. the in-app broadcast is skipped, not failed,
     * while it is still null.
     */
    var broadcaster: LocalBroadcastManager? = null
    /**
     * Holds the latest Glide bitmap request, kept across calls so the next sendNotification can
     * clear it before it submits a new one.
     */
    var target: FutureTarget<Bitmap>? = null

    override fun onCreate() {
        broadcaster = LocalBroadcastManager.getInstance(this)
    }

    /**
     * Stores the refreshed token under FCM_TOKEN in the default shared preferences. apply() writes
     * in the background, so a read right after this call sees the new value in memory.
     */
    override fun onNewToken(fcmToken: String) {
        Log.d(this.javaClass.simpleName, "onNewToken: " + fcmToken)
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        pref.edit().putString(FCM_TOKEN, fcmToken).apply()
        super.onNewToken(fcmToken)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        Log.d(this.javaClass.simpleName, "onMessageReceived")
        // Stays -1 unless the blog or calendar branch parses an id. It is passed to the analytics
        // event at the end either way.
        var syncId: Long = -1
        val dataPayload = message.data
        // A missing command key gives null, and null.toString() is "null". That matches no branch,
        // so only the analytics event runs.
        val command = dataPayload[DATA_FIELD].toString()
        Log.d(this.javaClass.simpleName, "data-command: $command")
        when (command) {
            DATA_COMMAND_REFRESH -> {
                SyncManager.setFilesDir(filesDir)
                // In the background only a full-sync flag is left for later. In the foreground the
                // flags are cleared and a full sync starts now.
                if (MyApplication.isAppInBackground) {
                    Log.d(TAG, "sync flag is set")
                    SyncFlagManager.setShouldDoFullSyncFlag(this)
                } else {
                    // The pending flags and timestamps are dropped because the full sync that
                    // follows covers them.
                    SyncFlagManager.clearAllSyncFlagsAndTimestamps(this)
                    if (!DatabaseHandler.dbExists()) {
                        DatabaseHandler.createDB(applicationContext)
                    }
                    // With a stored valid token the sync starts directly. Otherwise a token is
                    // requested first and the sync runs in the callback.
                    val token: AccessToken? = SyncManager.getValidToken(this)
                    if (token != null) {
                        Log.d(TAG, "token is valid -> start batchSync")
                        SyncManager.resetUrl(this, SyncManager.getValidToken(this)?.token)
                        SyncManager.setFilesDir(filesDir)
                        SyncManager.startFullSync(this, token, false)
                    } else {
                        Log.d(TAG, "token invalid -> getToken")
                        // getToken answers through the callback. The full sync starts only on a
                        // successful response and uses SyncManager.accessToken, not the local
                        // token. An error code or a failure is only logged.
                        SyncManager.getToken(object : AccessTokenCallback {
                            override fun onAccessTokenSuccess(call: Call<AccessTokenResponse>, response: Response<AccessTokenResponse>, context: Context) {
                                if (response.isSuccessful) {
                                    Log.d(TAG, "new token retrieved")
                                    SyncManager.startFullSync(context, SyncManager.accessToken, false)
                                } else {
                                    Log.d(TAG, "cant retrieve new token: " + response.code())
                                }
                            }

                            override fun onAccessTokenFailure(call: Call<AccessTokenResponse>, t: Throwable, context: Context) {
                                Log.d(javaClass.simpleName, "onAccessTokenFailure")
                            }
                        }, this)
                    }

                    // Set right after the sync is started or the token is requested, not after
                    // either one finishes.
                    PreferenceHelper.setNewDataFlag(applicationContext)
                }
            }
            // Same foreground/background split as the full refresh, but limited to map view items.
            // No token is fetched in this method.
            DATA_COMMAND_REFRESH_MAP -> {
                if (!MyApplication.isAppInBackground) {
                    if (!DatabaseHandler.dbExists()) {
                        DatabaseHandler.createDB(applicationContext)
                    }
                    SyncManager.syncMapViewItemsWithTokenCheck(false, this)
                } else {
                    SyncFlagManager.setShouldDoSyncFlag(SyncManager.SyncTypes.MAP_VIEW_ITEMS, this)
                }
            }
            DATA_COMMAND_REFRESH_BLOG -> {
                val idString: String? = dataPayload[DATA_COMMAND_REFRESH_BLOG_ID_FIELD]
                Log.d(TAG, "keys: " + dataPayload.keys)
                Log.d(TAG, "blogId: " + idString)

                // A missing or empty blogId does nothing. A non-numeric one makes toLong() throw
                // NumberFormatException out of onMessageReceived.
                if (!idString.isNullOrEmpty()) {
                    val id: Long = idString.toLong()
                    syncId = id

                    val payloadString: String? = dataPayload[DATA_COMMAND_BLOG_PAYLOAD]

                    // check if payload is given -> create new cache entry
                    if (!payloadString.isNullOrEmpty()) {
                        // When content is sent with the message, it is parsed with Gson into a
                        // ContentObject and stored at once, whether or not the app is in the
                        // background.
                        val contentObject: ContentObject = Gson().fromJson(payloadString, DATA_COMMAND_BLOG_PAYLOAD_TYPE)

                        if (!DatabaseHandler.dbExists()) {
                            DatabaseHandler.createDB(applicationContext)
                        }

                        //-- save downloaded data to database
                        DatabaseHandler.getDB().contentObjectDao().insert(contentObject)

                        //-- content object is new -> create cross reference for it and the parent object
                        val relation = BlogContentCrossReference(id, contentObject.id)
                        // Links the blog to the new content, for example blogId "42" with content
                        // id 7 gives the relation (42, 7).
                        DatabaseHandler.getDB().blogDao().insertBlogContentRelationAsync(relation)

                        SyncManager.notifyBlogCallbacksAboutBlogUpdate(id)

                    } else { // no payload given

                        // check if app is in background
                        if (!MyApplication.isAppInBackground) {
                            // Without content in the message, the blog is fetched by id in the
                            // foreground, or flagged together with its id for a later sync in the
                            // background.
                            SyncManager.resetUrl(this, SyncManager.getValidToken(this)?.token)
                            SyncManager.syncBlogByIdWithTokenCheck(id, false, this)
                        } else {
                            SyncFlagManager.setShouldDoSyncFlag(SyncManager.SyncTypes.BLOG_ITEM, this, id)
                        }
                    }
                }
            }
            DATA_COMMAND_REFRESH_CALENDAR -> {
                val idString: String? = dataPayload[DATA_COMMAND_REFRESH_CALENDAR_ID_FIELD]
                Log.d(TAG, "calendarId: " + idString)

                // Same id handling as the blog branch: a missing or empty calendarId is ignored,
                // and a non-numeric one throws.
                if (!idString.isNullOrEmpty()) {
                    val id: Long = idString.toLong()
                    syncId = id

                    // check if app is in background
                    if (!MyApplication.isAppInBackground) {
                        SyncManager.resetUrl(this, SyncManager.getValidToken(this)?.token)
                        SyncManager.syncCalendarByIdWithTokenCheck(id, false, this)
                    } else {
                        SyncFlagManager.setShouldDoSyncFlag(SyncManager.SyncTypes.CALENDAR, this, id)
                    }
                }
            }
            DATA_COMMAND_NOTIFY -> {
                val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
                // Defaults to true, so notifications show until the user turns them off.
                val notificationsActive = prefs.getBoolean(getString(R.string.pref_notifications_active), true)

                // The message is saved and marked unread even when display is off. Only the system
                // notification depends on the preference.
                saveNotification(message)

                SyncManager.setUnreadNotification(true, applicationContext)

                if (notificationsActive) {
                    // The channel is created again before each notification. Android accepts an
                    // existing channel id and updates only its name and description.
                    buildNotificationChannel()
                    sendNotification(message)
                }

                // Sent whatever the preference is, so open screens can refresh their notification
                // list.
                val intent = Intent(MESSAGE_RECEIVED_UPDATE)
                broadcaster?.sendBroadcast(intent)
            }
            DATA_COMMAND_ACTIVATE_ACCOUNT -> {
                val link = dataPayload[DATA_COMMAND_ACTIVATE_ACCOUNT_PAYLOAD]

                Log.d(this.javaClass.simpleName, "in activate account with link: $link")
                Log.d(this.javaClass.simpleName, "data payload: " + dataPayload)
                // The link is requested on a new thread, so onMessageReceived returns without
                // waiting for the HTTP response.
                val runnable: Runnable = ProcessLoginRunnable(link)
                Thread(runnable).start()
            }
        }

        // Runs for every command, including unknown ones. Any exception, such as a failed cast of
        // application, is only printed.
        try {
            (application as MyApplication).logFirebaseEvent(getString(R.string.fa_push_notification_received), command, syncId)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun saveNotification (message: RemoteMessage?) {
        if (message != null) {
            val data: Map<String, String> = message.data
            val title: String? = data[TITLE_DATA_KEY]
            val subTitle: String? = data[MESSAGE_DATA_KEY]
            val imageUrl: String? = data[IMAGE_URL_DATA_KEY]
            val contentUrl: String? = data[CONTENT_URL_DATA_KEY]

            // The date comes from message.sentTime in epoch milliseconds. Title, body, image URL
            // and content URL are copied from the data payload and may be null.
            val notification = Notification(
                    id = 0,
                    date = Date(message.sentTime),
                    title = title,
                    description = subTitle,
                    icon = "info_circle",
                    buttonLink = contentUrl,
                    image = imageUrl,
                    type = NotificationType.PUSH
            )

            // The database is created on demand, because this service can run before the app has
            // created it.
            if (!DatabaseHandler.dbExists()) {
                DatabaseHandler.createDB(this)
            }

            DatabaseHandler.getDB()
                    .notificationDao()
                    .insertAsync(notification)
        }
    }

    private fun buildNotificationChannel() {
        // Notification channels exist only from Android O onward. On older versions nothing is
        // created here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)
            channel.enableVibration(true)
            channel.setShowBadge(true)
            channel.enableLights(true)
            channel.description = getString(R.string.push_notification_channel_description)
            // Vibration pattern: wait 0 ms, vibrate 1000 ms, pause 500 ms, vibrate 1000 ms.
            channel.vibrationPattern = longArrayOf(0, 1000, 500, 1000)
            channel.lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * function to send notification with activity intent and extras for opening detail view if given
     */
    private fun sendNotification(notification: RemoteMessage) {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
        )
        // getIdentifier returns 0 when the name is not found, not null. The fallback icon is used
        // only when resources itself is null.
        val iconResId: Int = resources?.getIdentifier(getString(R.string.launcher_icon_name), "drawable", packageName) ?: R.drawable.ic_launcher_fixed

        val dataPayload = notification.data
        Log.d(TAG, "Data payload: " + dataPayload)

        val title: String? = dataPayload[TITLE_DATA_KEY]
        val message: String? = dataPayload[MESSAGE_DATA_KEY]
        val imageUrl: String? = dataPayload[IMAGE_URL_DATA_KEY]
        val contentUrl: String? = dataPayload[CONTENT_URL_DATA_KEY]

        // contentURL is used to open up 'read more' pages in the notification

        val contentIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_ONE_SHOT
        )

        // On O and later the builder is bound to CHANNEL_ID. Older versions use the channel-less
        // constructor and a fixed small icon. Both use a one-shot PendingIntent with request code
        // 0 that opens MainActivity.
        val notificationBuilder = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
                NotificationCompat.Builder(this, CHANNEL_ID)
                    .setAutoCancel(true)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(iconResId)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSound(soundUri)
                    .setContentIntent(contentIntent)
                    .setLargeIcon(BitmapFactory.decodeResource(resources, iconResId))

            }
            else -> {
                NotificationCompat.Builder(this)
                    .setAutoCancel(true)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.ic_notification_default_icon)
                    .setLargeIcon(BitmapFactory.decodeResource(resources, iconResId))
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSound(soundUri)
                    .setContentIntent(contentIntent)
            }
        }

        //-- clear previous image; if exists -> load image with glide and set as big picture style for builder
        try {
            // The previous request is cleared first, so only one image load is tracked at a time.
            // A failure anywhere in this block leaves the notification without the picture.
            Glide.with(this)
                    .clear(target)
            if (!imageUrl.isNullOrEmpty()) {
                target = Glide.with(this)
                        .asBitmap()
                        .load(imageUrl)
                        .submit()
                // get() blocks the calling thread until the bitmap has loaded or the load fails.
                val image: Bitmap? = target?.get()
                notificationBuilder.setLargeIcon(image)
                notificationBuilder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(image))
            }
        } catch (e: Exception) {
            Log.d(TAG, "error while trying to load image with glide for notification")
            e.printStackTrace()
        }

        //-- if contentURl is given -> add action intent to notification
        if (!contentUrl.isNullOrEmpty()) {
            val actionIntent = Intent(this, MainActivity::class.java)
            actionIntent.action = NOTIFICATION_ACTION
            actionIntent.putExtra(URL_DATA_KEY, contentUrl)

            // It uses request code 0 like contentIntent, but the intent has NOTIFICATION_ACTION
            // set and the content intent has no action. Intents that differ in action are not
            // equal, so the two PendingIntents stay separate.
            val actionPendingIntent = PendingIntent.getActivity(this, 0, actionIntent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)

            notificationBuilder.addAction(R.drawable.pagelines, getString(R.string.notification_read_more_button), actionPendingIntent)
        }

        // The notification id is always 1, so each new push replaces the one shown before.
        notificationManager.notify(1, notificationBuilder.build())
    }

    /**
     * runnable that opens links processed in background
     */
    private class ProcessLoginRunnable(val link: String?) : Runnable {
        /**
         * Reading responseCode is what sends the request. The body is never read, and a null or
         * malformed link ends in the catch.
         */
        override fun run() {
            try {
                val url = URL(link)
                val connection = url.openConnection() as HttpURLConnection
                Log.d(this@ProcessLoginRunnable.javaClass.simpleName, "response code: " + connection.responseCode)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    companion object {
        // keys for data payload
        private const val DATA_FIELD = "command"
        private const val DATA_COMMAND_REFRESH = "refreshAllData"
        private const val DATA_COMMAND_REFRESH_MAP = "refreshMapViewItems"
        private const val DATA_COMMAND_REFRESH_CALENDAR = "refreshCalendar"
        private const val DATA_COMMAND_REFRESH_CALENDAR_ID_FIELD = "calendarId"
        private const val DATA_COMMAND_REFRESH_BLOG = "refreshBlog"
        private const val DATA_COMMAND_REFRESH_BLOG_ID_FIELD = "blogId"
        private const val DATA_COMMAND_BLOG_PAYLOAD = "content"
        /**
         * TypeToken captures the ContentObject type so Gson can deserialize the blog payload.
         */
        private val DATA_COMMAND_BLOG_PAYLOAD_TYPE: Type = object : TypeToken<ContentObject>() {}.type
        private const val DATA_COMMAND_NOTIFY = "notify"
        private const val DATA_COMMAND_ACTIVATE_ACCOUNT = "activateAccount"
        private const val DATA_COMMAND_ACTIVATE_ACCOUNT_PAYLOAD = "activationLink"

        // default notification channel
        private const val CHANNEL_ID = "default_notification_channel"
        private const val CHANNEL_NAME = "default notification channel"

        private const val MESSAGE_DATA_KEY = "body"
        private const val ICON_DATA_KEY = "icon"
        private const val TITLE_DATA_KEY = "title"
        /**
         * These keys are public so that other classes, such as MainActivity, can read the same
         * extras.
         */
        const val IMAGE_URL_DATA_KEY = "imageURL"
        const val CONTENT_URL_DATA_KEY = "contentURL"
        const val URL_DATA_KEY = "url"

        const val FCM_TOKEN = "fcm_token"

        const val MESSAGE_RECEIVED_UPDATE = "update_intent"

        const val NOTIFICATION_ACTION = "notification_action"
    }
}
