/*
 * Runs a foreground service that follows the device with fused location updates and posts a
 * notification when it comes within a set distance of a quiz challenge destination. onCreate reads
 * the destination and message from the intent held by LocationServiceManager, creates three
 * notification channels on API 26+, goes to the foreground with an ongoing notification and builds
 * the location request. onStartCommand then subscribes, and each fix flows through onNewLocation
 * into checkIfLocationReached and showDestinationReachedNotification. Shared preferences decide
 * between the sound and silent notification, while in-memory flags stop repeats within one visit.
 * The nested ForegroundServiceLauncher defers a stop that arrives before onCreate has reported
 * back.
 */
package at.fenvaria.eventbert.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.ui.quiz.QuizChallengeFragment
import at.fenvaria.eventbert.ui.quiz.QuizFragment
import at.fenvaria.eventbert.util.LocationServiceManager

import com.bumptech.glide.Glide
import com.bumptech.glide.request.FutureTarget
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

import kotlin.concurrent.thread

import kotlin.jvm.JvmStatic

class LocationUpdatesForegroundService : Service() {
    companion object {
        /**
         * The ongoing foreground notification, the sound destination notification and the silent
         * one each get their own ID, so either destination notification can be cancelled without
         * touching the other two.
         */
        const val NOTIFICATION_ID = 12345678
        const val NOTIFICATION_ID_LOCATION = 23456789
        const val NOTIFICATION_ID_LOCATION_SILENT = 3456789

        /**
         * Intent extra keys read by parseIntent; any that are missing fall back to the defaults
         * given there.
         */
        const val GET_READY_MESSAGE = "get_ready_message"
        const val DESTINATION_LATITUDE = "destination_latitude"
        const val DESTINATION_LONGITUDE = "destination_longitude"
        const val DESTINATION_RANGE = "destination_range"
        const val CHALLENGE_ID = "challenge_id"

        const val IS_QUIZ_NOTIFICATION = "is_quiz_notification"
        const val QUIZ_TITLE = "quiz_title"

        /**
         * Preference key holding the quiz-and-challenge key of the last sound notification; it
         * outlives the service, so after a restart a repeat visit to the same challenge is
         * reported silently.
         */
        const val LAST_NOTIFIED_CHALLENGE_LOCATION = "last_notified_challenge_location"

        /**
         * The two destination channels differ only in sound: the silent one has its sound set to
         * null in onCreate.
         */
        const val CHANNEL_ID_DESTINATION = "channel_02"
        const val CHANNEL_NAME_DESTINATION = "Quiz destination update channel"
        const val CHANNEL_DESCRIPTION_DESTITNATION = "Used to notify you with sound the first time you reach the challenge destination."

        const val CHANNEL_ID_DESTINATION_SILENT = "channel_03"
        const val CHANNEL_NAME_DESTINATION_SILENT = "Quiz destination update channel."
        const val CHANNEL_DESCRIPTION_DESTINATION_SILENT = "Used to notify you without sound when you reenter a previously visited challenge destination."

        /**
         * One launcher per process, so start and stop calls from anywhere share the same starting
         * and pending-stop flags.
         */
        private val LAUNCHER = ForegroundServiceLauncher(LocationUpdatesForegroundService::class.java)

        /**
         * Marks the service as starting, so a non-forced stop that arrives before onCreate
         * finishes is deferred rather than lost.
         */
        @JvmStatic
        fun start(context: Context) {
            LAUNCHER.startService(context)
        }

        /**
         * With forceStop true the service is stopped at once, even while it is still starting.
         */
        @JvmStatic
        fun stop(context: Context, forceStop: Boolean) {
            LAUNCHER.stopService(context, forceStop)
        }
    }

    private val TAG = javaClass.simpleName

    /**
     * Requested update interval of 10 s; the fastest interval is half of that, 5 s.
     */
    private val UPDATE_INTERVAL_IN_MILLISECONDS = (1000L * 10)
    private val FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2
    private val CHANNEL_ID = "channel_01"
    private val CHANNEL_NAME = "Quiz background notifications"


    private var mLocationRequest: LocationRequest? = null
    private var mFusedLocationClient: FusedLocationProviderClient? = null
    private var mLocationCallback: LocationCallback? = null
    private var mLocation: Location? = null
    private var mNotificationManager: NotificationManager? = null
    private var challengeId: Long = 0L

    private var getReadyMessage: String? = null
    /**
     * Destination values stay at 0.0 if the intent lacks them; a range of 0.0 means no fix can
     * ever count as reached, because a distance is never below zero.
     */
    private var destinationLatitude: Double = 0.0
    private var destinationLongitude: Double = 0.0
    private var destinationRange: Double = 0.0

    private var alreadyNotifiedFound: Boolean = false
    private var alreadyNotifiedSearching: Boolean = true

    private var locationNotification: Notification? = null
    /**
     * True once a fix inside the range has been handled in the current visit, so later fixes
     * inside do not notify again.
     */
    private var alreadyNotified: Boolean = false
    /**
     * Counts fixes outside the range since the last fix inside; three of them end the visit.
     */
    private var locationNotFoundTickCounter: Int = 0


    private var ongoingNotificationBuilder: NotificationCompat.Builder? = null
    private var destinationReachedNotificationBuilder: NotificationCompat.Builder? = null

    /**
     * Started-only service: returning null refuses every bind.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Order matters: parseIntent must fill getReadyMessage before startForeground, the channels
     * must exist before anything is posted to them, and the launcher is told last.
     */
    override fun onCreate() {
        // The destination is read only here, so it is fixed for the life of this service instance.
        parseIntent(LocationServiceManager.loadLocationUpdatesIntent(applicationContext))
        mNotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // create the channel (API 26+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            val mChannel = NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_LOW
            )
            // Low importance keeps the ongoing foreground notification quiet.
            mNotificationManager?.createNotificationChannel(mChannel)



            val mChannel2 = NotificationChannel(
                    CHANNEL_ID_DESTINATION,
                    CHANNEL_NAME_DESTINATION,
                    NotificationManager.IMPORTANCE_HIGH
            )
            mChannel2.setDescription(CHANNEL_DESCRIPTION_DESTITNATION)
            mNotificationManager?.createNotificationChannel(mChannel2)


            val mChannel3 = NotificationChannel(
                    CHANNEL_ID_DESTINATION_SILENT,
                    CHANNEL_NAME_DESTINATION_SILENT,
                    NotificationManager.IMPORTANCE_HIGH
            )
            // Clearing the sound is the only thing that makes this high-importance channel silent.
            mChannel3.setSound(null, null)
            mChannel3.setDescription(CHANNEL_DESCRIPTION_DESTINATION_SILENT)
            mNotificationManager?.createNotificationChannel(mChannel3)
        }

        // foregroundservice
        val title = getString(R.string.quiz_foreground_notification_title)
        // Requires the GET_READY_MESSAGE extra: if it is missing, the !! throws before the service
        // reaches the foreground.
        startForeground(
                NOTIFICATION_ID,
                getNotification(title, getReadyMessage!!)
        )


        // location
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        // Each batch of results is reduced to its last location and handed to onNewLocation.
        mLocationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                super.onLocationResult(locationResult)
                onNewLocation(locationResult.lastLocation)
            }
        }
        // Must run before onStartCommand, which dereferences mLocationRequest with !!.
        createLocationRequest()
        // If a non-forced stop arrived while the service was starting, the launcher calls stopSelf
        // here.
        LAUNCHER.onServiceCreated(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand")
        // onStartCommand runs on the main thread, so Looper.myLooper() delivers callbacks on the
        // main looper.
        mFusedLocationClient!!.requestLocationUpdates(mLocationRequest!!, mLocationCallback!!, Looper.myLooper())
        return START_NOT_STICKY // prevents the service from restarting without the user intentionally starting it
    }

    override fun onDestroy() {
        // Unregisters the callback so no fixes reach onNewLocation after destruction.
        mFusedLocationClient?.removeLocationUpdates(mLocationCallback!!)
        stopSelf()
    }

    /**
     * With range 50 m: a fix 30 m away notifies and sets alreadyNotified; two fixes 80 m away only
     * raise the counter to 2; the third raises it to 3, cancels both notifications and clears
     * alreadyNotified; the next fix inside notifies again, silently if the stored key still
     * matches.
     */
    private fun onNewLocation(location: Location) {
        Log.i(TAG, "New location: $location")

        val mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)

        mLocation = location
        // The empty default never equals a real challenge key, so the first visit ever gets the
        // sound notification.
        val lastNotifiedChallenge = mSharedPreferences.getString(LAST_NOTIFIED_CHALLENGE_LOCATION, "")

        if(checkIfLocationReached(location)){
            Log.d(TAG, "Challenge Destination reached")
            // Reset so that only consecutive misses end a visit.
            locationNotFoundTickCounter = 0
            // get challenge
            val quizId = mSharedPreferences.getLong(QuizChallengeFragment.CHALLENGE_QUIZ_ID, 0L)
            val cId = mSharedPreferences.getLong(QuizChallengeFragment.CHALLENGE_ID, 0L)

            var quizTitle: String? = mSharedPreferences.getString(QuizChallengeFragment.QUIZ_TITLE, null)
            val cImage = mSharedPreferences.getString(QuizChallengeFragment.CHALLENGE_IMAGE, null)
            var cQuestion: String? = mSharedPreferences.getString(QuizChallengeFragment.CHALLENGE_QUESTION, null)
            // Plain concatenation of the two ids: quiz 12 with challenge 3 gives the key "123".
            val currentChallenge = quizId.toString() + cId.toString()


            Log.d(TAG, "currentChallenge:           " + currentChallenge)
            Log.d(TAG, "lastNotifiedChallenge:      " + lastNotifiedChallenge)

            // Only the first fix inside per visit posts anything.
            if(!alreadyNotified){
                // Check if a Notification for this Chall has been sent previously
                if(lastNotifiedChallenge != currentChallenge){
                    Log.d(TAG, "Notifiy with sound")
                    //Notify with sound
                    mNotificationManager?.cancel(NOTIFICATION_ID_LOCATION_SILENT)
                    // Fall back to resource strings when the challenge fragment stored no title or
                    // question.
                    if(quizTitle == null)
                        quizTitle = getString(R.string.quiz_proximity_notification_title)

                    if(cQuestion == null)
                        cQuestion = getString(R.string.quiz_proximity_notification_message)

                    showDestinationReachedNotification(quizTitle, cQuestion, cImage, false)
                    // save last notification in prefs
                    mSharedPreferences.edit().putString(LAST_NOTIFIED_CHALLENGE_LOCATION, currentChallenge).apply()
                }else{
                    //Notify withOUT sound
                    Log.d(TAG, "Notify without sound")
                    // Mirror of the sound branch: the sound notification is removed before the
                    // silent one is posted.
                    mNotificationManager?.cancel(NOTIFICATION_ID_LOCATION)
                    if(quizTitle == null)
                        quizTitle = getString(R.string.quiz_proximity_notification_title)

                    if(cQuestion == null)
                        cQuestion = getString(R.string.quiz_proximity_notification_message)

                    showDestinationReachedNotification(quizTitle, cQuestion, cImage, true)
                }
            }
            alreadyNotified = true
        }else {
            locationNotFoundTickCounter++
            Log.d(TAG, "Challenge Destination NOT reached")
            // The counter keeps climbing while outside, so every later miss repeats the cancels
            // until a fix inside resets it.
            if(locationNotFoundTickCounter >= 3){
                mNotificationManager?.cancel(NOTIFICATION_ID_LOCATION)
                mNotificationManager?.cancel(NOTIFICATION_ID_LOCATION_SILENT)
                alreadyNotified = false
            }

        }



    }


    /**
     * Does nothing when the intent or its extras are null, leaving every field at its initial
     * value.
     */
    private fun parseIntent(intent: Intent?) {
        intent?.extras?.let {
            challengeId = intent.getLongExtra(CHALLENGE_ID, 0L)
            getReadyMessage = intent.getStringExtra(GET_READY_MESSAGE)
            destinationLatitude = intent.getDoubleExtra(DESTINATION_LATITUDE, 0.0)
            destinationLongitude = intent.getDoubleExtra(DESTINATION_LONGITUDE, 0.0)
            destinationRange = intent.getDoubleExtra(DESTINATION_RANGE, 0.0)
        }
    }

    /**
     * Builds the ongoing foreground notification; tapping it opens MainActivity, pointed at the
     * current quiz link when one is stored.
     */
    private fun getNotification(title: String, text: String): Notification {
        val mSharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(this)
        val currentQuizLink = mSharedPreferences.getString(QuizFragment.CURRENT_QUIZ_LINK, null)
        Log.d(TAG, "universalLink in service: $currentQuizLink")

        val contentIntent = if(currentQuizLink != null){
            // get id from link
            val quizId = currentQuizLink.split("/").last().toInt()
            Log.d(TAG, "quizId: $quizId")

            val notificationIntent = Intent(this, MainActivity::class.java)
            notificationIntent.action = "notification_action"
            notificationIntent.putExtra("url", currentQuizLink )
            notificationIntent.putExtra(IS_QUIZ_NOTIFICATION, true)
            // Using the quiz id as request code gives each quiz its own PendingIntent;
            // FLAG_ONE_SHOT lets it be sent only once.
            PendingIntent.getActivity(this, quizId,
                    notificationIntent, PendingIntent.FLAG_ONE_SHOT)
        }else{
            val notificationIntent =
                    Intent(this, MainActivity::class.java)
            notificationIntent.putExtra(IS_QUIZ_NOTIFICATION, true)
            PendingIntent.getActivity(this, 0,
                    notificationIntent, PendingIntent.FLAG_ONE_SHOT)
        }




        // get resources
        val pkgName = packageName
        val launcher_icon_name = getString(R.string.launcher_icon_name)
        // getIdentifier returns 0 when no drawable has that name.
        val app_icon_id =
            resources.getIdentifier(launcher_icon_name, "drawable", pkgName)
        var builder: NotificationCompat.Builder? = null

        // build notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(app_icon_id)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setTicker(text)
                    .setOngoing(true) // makes it so you cant swipe it away
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(contentIntent)


        } else {
            builder = NotificationCompat.Builder(this)
                    .setSmallIcon(app_icon_id)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setTicker(text)
                    .setOngoing(true) // makes it so you cant swipe it away
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(contentIntent)
        }


        // Both branches assign builder, so it is non-null here.
        return builder.build()
    }

    /**
     * Holds the latest image request so the next call can clear it before starting another.
     */
    var target: FutureTarget<Bitmap>? = null

    /**
     * reportSilent picks the silent channel and ID; otherwise the sound channel and ID are used.
     */
    private fun showDestinationReachedNotification(title: String, text: String, image: String?, reportSilent: Boolean){
        val mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val currentQuizLink = mSharedPreferences.getString(QuizFragment.CURRENT_QUIZ_LINK, null)
        val requestCode = 0
        val contentIntent = if(currentQuizLink != null){
            val notificationIntent = Intent(this, MainActivity::class.java)
            notificationIntent.action = "notification_action"
            notificationIntent.putExtra("url", currentQuizLink )
            PendingIntent.getActivity(this, requestCode,
                    notificationIntent, PendingIntent.FLAG_ONE_SHOT)
        }else{
            val notificationIntent =
                    Intent(this, MainActivity::class.java)
            PendingIntent.getActivity(this, requestCode,
                    notificationIntent, 0)
        }



        // get resources
        val pkgName = packageName
        val launcher_icon_name = getString(R.string.launcher_icon_name)
        val app_icon_id =
                resources.getIdentifier(launcher_icon_name, "drawable", pkgName)
        // Both branches add an action button that fires the same PendingIntent as tapping the
        // notification.
        val builder: NotificationCompat.Builder

        // if already notified
        if(reportSilent){
            // send silent notificaiton only
            builder = NotificationCompat.Builder(applicationContext, CHANNEL_ID_DESTINATION_SILENT)
                    .setSmallIcon(app_icon_id)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setAutoCancel(true)
                    .setShowWhen(true)
                    .setWhen(System.currentTimeMillis())
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setTicker(text)
                    .setContentIntent(contentIntent)
                    .addAction(0, getString(R.string.quiz_notification_button), contentIntent)
        }else{
            builder = NotificationCompat.Builder(applicationContext, CHANNEL_ID_DESTINATION)
                    .setSmallIcon(app_icon_id)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setAutoCancel(true)
                    .setShowWhen(true)
                    .setWhen(System.currentTimeMillis())
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setTicker(text)
                    .setContentIntent(contentIntent)
                    .addAction(0, getString(R.string.quiz_notification_button), contentIntent)
        }


        // Posting again under the same ID then updates the notification without another sound or
        // alert.
        builder.setOnlyAlertOnce(true)


        val notificationID = if(reportSilent)  NOTIFICATION_ID_LOCATION_SILENT else NOTIFICATION_ID_LOCATION

        // Add image
        try {
            // Clears the previous image request so a stale load cannot keep running alongside the
            // new one.
            Glide.with(this).clear(target)
            if(!image.isNullOrEmpty()){
                val request = Glide.with(this)
                        .asBitmap()
                        .load(image)
                        .submit()
                target = request

                // request.get() blocks, so it waits on a separate thread; the notification is
                // posted after the load whether it succeeded or failed.
                thread {
                    try {
                        val bitmap = request.get()
                        builder.setLargeIcon(bitmap)
                        builder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(bitmap))
                        Log.d(TAG, "loaded image for LocationNotificaiton")
                    } catch (e: Exception) {
                        Log.d(TAG, "error while trying to load image with glide for LocationNotification")
                        e.printStackTrace()
                    }
                    mNotificationManager?.notify(notificationID, builder.build())
                }
                // Returning here stops the plain notify below, so the notification is posted only
                // once.
                return
            }
        } catch (e: Exception) {
            Log.d(TAG, "error while trying to load image with glide for LocationNotification")
            e.printStackTrace()
        }

        mNotificationManager?.notify(notificationID, builder.build())




    }

    /**
     * Cancels only the sound destination notification, not the silent one.
     */
    public fun cancelDestinationReachedNotification(){
        mNotificationManager?.cancel(NOTIFICATION_ID_LOCATION)
    }

    private fun checkIfLocationReached(location: Location): Boolean {
        var locationReached = false
        val results = FloatArray(3)
        // distanceBetween writes the distance in metres to results[0] and the bearings to
        // results[1] and results[2].
        Location.distanceBetween(
                destinationLatitude,
                destinationLongitude,
                location.latitude,
                location.longitude,
                results
        )
        // Strict comparison: with range 50, a distance of 49.9 m counts as reached and 50.0 m does
        // not.
        if (results[0] < destinationRange) {
            locationReached = true
            Log.d(TAG, "Challenge Destination reached")
        }
        return locationReached
    }

    /**
     * Sets a 10 s interval, a 5 s fastest interval and high-accuracy priority.
     */
    private fun createLocationRequest() {
        mLocationRequest = LocationRequest()
        if (mLocationRequest != null) {
            mLocationRequest!!.interval = UPDATE_INTERVAL_IN_MILLISECONDS
        }
        if (mLocationRequest != null) {
            mLocationRequest!!.fastestInterval = FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS
        }
        if (mLocationRequest != null) {
            mLocationRequest!!.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }
    }


    /**
     * Tracks whether a start is still in progress so a stop can wait for onServiceCreated; every
     * method is synchronized on the launcher, so the two flags change together.
     */
    class ForegroundServiceLauncher(private val serviceClass: Class<out Service>) {

        private var isStarting = false

        private var shouldStop = false

        /**
         * block can adjust the intent before it is sent; a new start clears any stop still pending
         * from an earlier one.
         */
        @Synchronized
        fun startService(context: Context, block: (Intent) -> Unit = LocationUpdatesForegroundServiceForegroundServiceLauncherStartServiceClosure) {
            isStarting = true
            shouldStop = false
            val intent = Intent(context, serviceClass)
            block(intent)
            // ContextCompat uses startForegroundService on API 26+ and plain startService below
            // that.
            ContextCompat.startForegroundService(context, intent)
        }

        @Synchronized
        fun stopService(context: Context, forceStop: Boolean) {
            Log.d(javaClass.simpleName, "stopping service")
            if (forceStop) {
                context.stopService(Intent(context, serviceClass))
                Log.d(javaClass.simpleName, "forceStop foreground service")
            } else {
                // While starting, the stop is only recorded, to be carried out by
                // onServiceCreated.
                if (isStarting) {
                    shouldStop = true
                    Log.d(javaClass.simpleName, "shouldStop = true")
                } else {
                    Log.d(javaClass.simpleName, "stopService(Intent(context, serviceClass))")
                    context.stopService(Intent(context, serviceClass))
                }
            }
        }

        @Synchronized
        fun onServiceCreated(service: Service) {
            isStarting = false
            if (shouldStop) {
                shouldStop = false
                service.stopSelf()
            }
        }
    }
}
