/*
 * Starts and stops the location-updates foreground service, and builds, saves and restores the
 * Intent that configures it. getIntent packs a challenge id, quiz title, get-ready message and
 * destination latitude, longitude and range into extras under fixed keys.
 * saveLocationUpdatesIntent copies those extras into default shared preferences under the same
 * keys, loadLocationUpdatesIntent rebuilds an equivalent Intent from them, and
 * deleteStoredLocationUpdateIntent removes them. The key strings must stay identical across these
 * four methods, since each one reads or writes the entries the others use.
 */
package at.fenvaria.eventbert.util

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.preference.PreferenceManager
import at.fenvaria.eventbert.notification.LocationUpdatesForegroundService

object LocationServiceManager {

    fun startLocationUpdatesForegroundService(context: Context) {
        LocationUpdatesForegroundService.start(context)
    }

    fun stopService(context: Context, forceStop: Boolean = false) {
        LocationUpdatesForegroundService.stop(context, forceStop)
        Log.d(this::class.java.simpleName, "STOPPING SERVICE")
    }

    fun getIntent(challengeId: Long, quizTitle: String, getReadyMessage: String, latitude: Double, longitude: Double, range: Double, context: Context): Intent {
        val intent = Intent(context, LocationUpdatesForegroundService::class.java)
        val bundle = Bundle()
        bundle.putLong("challenge_id", challengeId)
        bundle.putString("quiz_title", quizTitle)
        bundle.putString("get_ready_message", getReadyMessage)
        bundle.putDouble("destination_latitude", latitude)
        bundle.putDouble("destination_longitude", longitude)
        bundle.putDouble("destination_range", range)
        intent.putExtras(bundle)
        return intent
    }

    /**
     * The Intent must carry extras, otherwise the !! on the challenge id throws before anything is
     * written; absent keys are saved as 0 or 0.0. Each value uses its own editor and apply, so the
     * six writes are queued separately rather than as one batch.
     */
    fun saveLocationUpdatesIntent(intent: Intent, context: Context) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        preferences.edit().putLong("challenge_id", intent.extras?.getLong("challenge_id", 0)!!)
            .apply()
        preferences.edit().putString("quiz_title", intent.extras?.getString("quiz_title"))
            .apply()
        preferences.edit()
            .putString("get_ready_message", intent.extras?.getString("get_ready_message"))
            .apply()
        // Shared preferences have no double type, so 48.2 is saved as the string "48.2" and parsed
        // back by loadLocationUpdatesIntent.
        preferences.edit()
            .putString("destination_latitude", intent.extras?.getDouble("destination_latitude")!!.toString())
            .apply()
        preferences.edit()
            .putString("destination_longitude", intent.extras?.getDouble("destination_longitude")!!.toString())
            .apply()
        preferences.edit()
            .putString("destination_range", intent.extras?.getDouble("destination_range")!!.toString())
            .apply()
    }

    /**
     * Missing entries fall back to 0, empty strings and 0.0, so an Intent is returned even after
     * deleteStoredLocationUpdateIntent has cleared everything.
     */
    fun loadLocationUpdatesIntent(context: Context): Intent {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val intent = Intent(context, LocationUpdatesForegroundService::class.java)
        val bundle = Bundle()
        bundle.putLong("challenge_id", preferences.getLong("challenge_id", 0))
        bundle.putString("quiz_title", preferences.getString("quiz_title", ""))
        bundle.putString("get_ready_message", preferences.getString("get_ready_message", ""))
        bundle.putDouble("destination_latitude", (preferences.getString("destination_latitude", "0.0") ?: "0.0").toDouble())
        bundle.putDouble("destination_longitude", (preferences.getString("destination_longitude", "0.0") ?: "0.0").toDouble())
        bundle.putDouble("destination_range", (preferences.getString("destination_range", "0.0") ?: "0.0").toDouble())
        intent.putExtras(bundle)
        return intent
    }

    fun deleteStoredLocationUpdateIntent(context: Context) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        preferences.edit().remove("challenge_id").apply()
        preferences.edit().remove("quiz_title").apply()
        preferences.edit().remove("get_ready_message").apply()
        preferences.edit().remove("destination_latitude").apply()
        preferences.edit().remove("destination_longitude").apply()
        preferences.edit().remove("destination_range").apply()
    }

    // Checks whether a service of the given class is among the running services
    private fun <T> Context.isServiceRunning(service: Class<T>): Boolean {
        // Passing Integer.MAX_VALUE asks for the whole list, and services are matched by fully
        // qualified class name.
        return (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
            .getRunningServices(Integer.MAX_VALUE)
            .any { it.service.className == service.name }

    }
}
