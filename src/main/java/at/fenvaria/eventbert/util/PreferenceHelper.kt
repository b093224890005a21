/*
 * Keeps app state in the default SharedPreferences: subscribed calendar ids, a map from event code
 * to language, the favorites list, a new-data flag, scroll and onboarding keys, and a stored app
 * version code. Lists and maps are stored as Gson JSON strings, read back through TypeTokens and
 * rewritten whole on each save. Every calendar method first passes the stored string through
 * checkForSubscribedCalendarMigration, which accepts three layouts and returns plain ids.
 * Subscribe and unsubscribe write the list back as an id list, and they schedule or cancel that
 * calendar's notifications through CalendarNotificationUtils.
 */
package at.fenvaria.eventbert.util

import android.content.Context
import android.util.Log

import androidx.preference.PreferenceManager

import at.fenvaria.eventbert.data.EventCode
import at.fenvaria.eventbert.data.FavoriteReference
import at.fenvaria.eventbert.data.calendar.EventbertCalendar
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.notification.ReminderNotificationUtils
import at.fenvaria.eventbert.ui.AgendaFragment
import at.fenvaria.eventbert.util.calendar.CalendarNotificationUtils

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type

@Suppress("LocalVariableName")
class PreferenceHelper {
    /**
     * Members live in the companion, so callers use them as PreferenceHelper.x and no instance
     * holds any state; every value is read fresh from preferences on each call.
     */
    companion object {

        val TAG = PreferenceHelper::class.java.simpleName

        val NEW_DATA_KEY = "new_data"

        /* saves a list of Favorite objects in shared prefs */
        val FAVORITE_LIST_KEY = "favorite_list"
        /**
         * The anonymous TypeToken subclass keeps the generic element type at runtime so Gson can
         * build FavoriteReference objects instead of untyped maps.
         */
        val FAVORTIE_LIST_TYPE: Type = object : TypeToken<List<FavoriteReference>>() {}.type

        /*Map to hold relation between evendcodes and language*/
        val EVENTCODE_LANGUAGE_MAP = "language_map"
        val EVENTCODE_LANGUAGE_MAP_TYPE: Type = object : TypeToken<HashMap<String, EventCode.Language>>() {}.type

        /**
         * The string under this key may hold any of three layouts: a list of ids, a list of
         * objects with a top-level id, or a list of full EventbertCalendar objects.
         */
        val SUBSCRIBED_CALENDARS = "subscribed_calendars"
        val SUBSCRIBED_CALENDARS_TYPE: Type = object : TypeToken<ArrayList<EventbertCalendar>>() {}.type
        /**
         * Reads each element of the earliest layout as OldEventbertCalendar, keeping only its id.
         */
        val SUBSCRIBED_CALENDARS_TYPE_OLD = object : TypeToken<ArrayList<OldEventbertCalendar>>() {}.type
        /**
         * Layout written by subscribe and unsubscribe: a JSON array of numbers such as [3,7].
         */
        val SUBSCRIBED_CALENDARS_IDS = object : TypeToken<ArrayList<Long>>() {}.type

        val APP_VERSION_CODE = "app_version_code"

        private class OldEventbertCalendar (
                val id : Long
                )

        /**
         * Converts the earliest layout, for example [{"id":3},{"id":8}] gives [3, 8], keeping the
         * stored order.
         */
        private fun migrateOldCalendarFormatToIdBasedFormat(serializedCalendarList: String): ArrayList<Long> {
            val gson = Gson()
            val alteredList = arrayListOf<Long>()
            val oldCalendarArrayList: ArrayList<OldEventbertCalendar> = gson.fromJson(serializedCalendarList, SUBSCRIBED_CALENDARS_TYPE_OLD)

            oldCalendarArrayList.forEach {alteredList.add(it.id)}

            return alteredList
        }

        /**
         * Converts the layout of full calendar objects by taking calendarHeader.id from each
         * element, so [{"calendarHeader":{"id":5}}] gives [5].
         */
        private fun migrateRefactoredCalendarFormatToIdBasedFormat(serializedCalendarList: String): ArrayList<Long> {
            val gson = Gson()
            val alteredList = arrayListOf<Long>()
            val oldCalendarArrayList: ArrayList<EventbertCalendar> = gson.fromJson(serializedCalendarList, SUBSCRIBED_CALENDARS_TYPE)

            oldCalendarArrayList.forEach {alteredList.add(it.calendarHeader.id)}

            return alteredList
        }

        /**
         * Returns the stored ids whatever the layout, but does not write a converted list back;
         * that happens only when a caller saves. Example: "[3,7]" parses directly; "[{"id":3}]"
         * fails as ids, every id is non-zero, so the old path gives [3];
         * "[{"calendarHeader":{"id":5}}]" reads with id 0, so the refactored path gives [5].
         */
        fun checkForSubscribedCalendarMigration(serializedCalendarList: String): ArrayList<Long> {
            val gson = Gson()
            var isNewListFormat = true
            var subscribedCalendarIds : ArrayList<Long> = arrayListOf()
            //try the id based format first
            try {
                // Gson throws JsonSyntaxException when an element is an object where a number is
                // expected, which is how an object layout is detected.
                subscribedCalendarIds = gson.fromJson(serializedCalendarList, SUBSCRIBED_CALENDARS_IDS)
            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
                //the id based format couldn't be read - migration is needed
                isNewListFormat = false
            }

            if (!isNewListFormat) {
                Log.d(TAG, "couldn't read subscribed calendars - try migration")
                // in the old format every element carries a non-zero id
                val oldSubscribedCalendars: ArrayList<OldEventbertCalendar> =
                    gson.fromJson(serializedCalendarList, SUBSCRIBED_CALENDARS_TYPE_OLD)
                var isOldFormat = true
                oldSubscribedCalendars.forEach { item ->
                    Log.d(TAG, "item: " + item + "  item.id: " + item.id)
                    // A single null element or zero id sends the whole list down the refactored
                    // path.
                    if (item == null || item.id == 0L) isOldFormat = false
                }

                when (isOldFormat) {
                    true -> {
                        Log.d(TAG, "old calendar format found (pre-Database refactoring)")
                        subscribedCalendarIds = migrateOldCalendarFormatToIdBasedFormat(serializedCalendarList)
                        Log.d(TAG, "subscribed calendar list: " + subscribedCalendarIds)
                    }
                    else -> {
                        Log.d(TAG, "refactored Database format found - switch to id based")
                        subscribedCalendarIds = migrateRefactoredCalendarFormatToIdBasedFormat(serializedCalendarList)
                        Log.d(TAG, "subscribed calendar list: " + subscribedCalendarIds)
                    }
                }
            } else {
                //everything normal - already in the right format
                Log.d(TAG, "subscribed calendar list: " + subscribedCalendarIds)

            }

            return subscribedCalendarIds
        }

        /**
         * Deleted calendars are skipped with only a log line. Otherwise the id is appended without
         * checking whether it is already present, so a repeated call stores it twice, then
         * notifications for that calendar are scheduled.
         */
        fun subscribeToCalendar(eventbertCalendar: EventbertCalendar, context: Context) {
            Log.d(TAG, "subscribeToCalendar: " + eventbertCalendar.calendarHeader.id + "/" + eventbertCalendar.calendarHeader.title)
            val isDeleted = eventbertCalendar.calendarHeader.deleted
            if (!isDeleted) {
                val mPrefs = PreferenceManager.getDefaultSharedPreferences(context)
                val gson = Gson()

                // An empty default marks that nothing has been stored yet, which starts a new
                // empty list.
                val subscribedCalendarsSerialized = mPrefs.getString(SUBSCRIBED_CALENDARS, "")
                val subscribedCalendarIds =
                    if (subscribedCalendarsSerialized.isNullOrEmpty()) {
                        arrayListOf<Long>()
                    } else {
                        checkForSubscribedCalendarMigration(subscribedCalendarsSerialized)
                    }

                subscribedCalendarIds.add(eventbertCalendar.calendarHeader.id)

                // Saves in the id layout, so any older layout is replaced on the first subscribe.
                mPrefs.edit()
                    .putString(SUBSCRIBED_CALENDARS, gson.toJson(subscribedCalendarIds))
                    .apply()
                CalendarNotificationUtils.scheduleCalendarNotificationsForCalendarId(
                    eventbertCalendar.calendarHeader.id,
                    context)
            } else {
                Log.d(TAG, "subscribed Calendar is DELETED - wont't subscribe")
            }
        }

        /**
         * Notifications are cancelled before the stored list is read, so they are cancelled even
         * when nothing is stored and the method returns early.
         */
        fun unsubscribeToCalendar(eventbertCalendar: EventbertCalendar, context: Context) {
            Log.d(TAG, "unsubscribeToCalendar: " + eventbertCalendar.calendarHeader.id + "/" + eventbertCalendar.calendarHeader.title)
            val mPrefs = PreferenceManager.getDefaultSharedPreferences(context)
            val gson = Gson()

            CalendarNotificationUtils.cancelAllNotificationsForCalendarId(
                eventbertCalendar.calendarHeader.id,
                context)

            val subscribedCalendarsSerialized = mPrefs.getString(SUBSCRIBED_CALENDARS, "")
            val subscribedCalendarIds =
                if (subscribedCalendarsSerialized.isNullOrEmpty()) {
                    return
                } else {
                    checkForSubscribedCalendarMigration(subscribedCalendarsSerialized)
                }

            // Holds the matching id value, not a position; -1 means not found.
            var indexToRemove : Long = -1

            subscribedCalendarIds.forEach { if (it == eventbertCalendar.calendarHeader.id) indexToRemove = it
            }

            // Nothing is written when the id is absent, so a stored older layout stays unconverted
            // in that case.
            if (indexToRemove != -1L) {
                // With a Long argument this resolves to removal by element, deleting the first
                // equal id: [4, 9, 4] minus 4 gives [9, 4].
                subscribedCalendarIds.remove(indexToRemove)
                mPrefs.edit()
                    .putString(SUBSCRIBED_CALENDARS, gson.toJson(subscribedCalendarIds))
                    .apply()
            }

        }

        /**
         * Returns null when nothing is stored, otherwise each subscribed id loaded with its events
         * from DatabaseHandler in stored order; if a lookup returns null, the !! throws.
         */
        fun getAllSubscribedCalendars(context: Context): ArrayList<EventbertCalendar>? {
            val mPrefs = PreferenceManager.getDefaultSharedPreferences(context)
            val gson = Gson()
            val subscribedCalendarsSerialized = mPrefs.getString(SUBSCRIBED_CALENDARS, "")
            val subscribedCalendarIds = when {
                subscribedCalendarsSerialized.isNullOrEmpty() -> return null
                else -> checkForSubscribedCalendarMigration(subscribedCalendarsSerialized)
            }

            val returnList = arrayListOf<EventbertCalendar>()

            subscribedCalendarIds.forEach { returnList.add(DatabaseHandler
                .getCalendarWithEventsById(it, context)!!)
            }

            return returnList
        }

        /**
         * Loads the calendar only if its id is in the subscription list; returns null when nothing
         * is stored or the id is not subscribed, and otherwise passes through the database result
         * unchanged.
         */
        fun getSubscribedCalendarById(calendarId: Long, context: Context): EventbertCalendar? {
            val mPrefs = PreferenceManager.getDefaultSharedPreferences(context)
            val gson = Gson()
            val subscribedCalendarsSerialized = mPrefs.getString(SUBSCRIBED_CALENDARS, "")
            val subscribedCalendarIds =
                if (subscribedCalendarsSerialized.isNullOrEmpty()) {
                    return null
                } else {
                    checkForSubscribedCalendarMigration(subscribedCalendarsSerialized)
                }

            subscribedCalendarIds.forEach {
                if (it == calendarId) return DatabaseHandler.getCalendarWithEventsById(calendarId, context)
            }

            return null

        }

        fun isCalendarSubscribed(calendarId: Long, context: Context): Boolean {
            Log.d(TAG, "isCalendarSubscribed: " + calendarId)
            val mPrefs = PreferenceManager.getDefaultSharedPreferences(context)
            val gson = Gson()

            val subscribedCalendarsSerialized = mPrefs.getString(SUBSCRIBED_CALENDARS, "")
            val subscribedCalendarIds =
                if (subscribedCalendarsSerialized.isNullOrEmpty()) {
                    arrayListOf<Long>()
                } else {
                    checkForSubscribedCalendarMigration(subscribedCalendarsSerialized)
                }

            // An empty stored list, such as "[]", answers false without scanning.
            if (subscribedCalendarIds.isNullOrEmpty()) return false

            subscribedCalendarIds.forEach {
                if (it == calendarId) return true
            }

            return false
        }

        fun loadLanguageForEventCode(context: Context, eventCode: String): EventCode.Language? {
            val mPrefs = PreferenceManager.getDefaultSharedPreferences(context)
            val gson = Gson()
            // no map is stored yet when nothing was saved
            val mHashMap: HashMap<String, EventCode.Language>? = gson.fromJson(
                mPrefs.getString(
                    EVENTCODE_LANGUAGE_MAP,
                    ""
                ), EVENTCODE_LANGUAGE_MAP_TYPE
            )
            // Null both when no map exists and when the map has no entry for this code.
            return mHashMap?.get(eventCode)
        }

        /**
         * Reads the map, sets or replaces the entry for eventCode, and writes the whole map back;
         * with nothing stored it starts from an empty map.
         */
        fun saveLanguageForEventCode(context: Context, eventCode: String, language: EventCode.Language) {
            val mPrefs = PreferenceManager.getDefaultSharedPreferences(context)
            val gson = Gson()
            val savedLanguageMapSerialized = mPrefs.getString(EVENTCODE_LANGUAGE_MAP, "")
            var savedLanguageMap = hashMapOf<String, EventCode.Language>()
            if (!savedLanguageMapSerialized.isNullOrEmpty()) {
                savedLanguageMap = gson.fromJson(
                    savedLanguageMapSerialized,
                    EVENTCODE_LANGUAGE_MAP_TYPE
                )
            }

            savedLanguageMap[eventCode] = language
            mPrefs.edit().putString(EVENTCODE_LANGUAGE_MAP, gson.toJson(savedLanguageMap)).apply()
        }

        fun loadFavorites(context: Context): ArrayList<FavoriteReference>? {
            // used gson to convert arraylist to a string and to save it in prefs

            val gson = Gson()
            val mPrefs = PreferenceManager.getDefaultSharedPreferences(context)

            // An empty or missing entry, as left by clearFavorites, comes back as null rather than
            // an empty list.
            return gson.fromJson(mPrefs.getString(FAVORITE_LIST_KEY, ""), FAVORTIE_LIST_TYPE)
        }

        /**
         * Replaces the stored list completely; entries not in favoriteList are lost.
         */
        fun saveFavorites(
                context: Context,
                favoriteList: List<FavoriteReference>) {
            // used gson to convert arraylist to a string and to save it in prefs
            val gson = Gson()
            val mPrefs = PreferenceManager.getDefaultSharedPreferences(context)
            val favoriteListJson = gson.toJson(favoriteList)
            mPrefs.edit().putString(FAVORITE_LIST_KEY, favoriteListJson).apply()
        }

        /**
         * Only cancels each favorite's reminder notification; the stored list is left untouched.
         */
        fun clearFavoritesReminder(context: Context, favoriteList: ArrayList<FavoriteReference>) {
            favoriteList.forEach { favorite ->
                ReminderNotificationUtils.cancelNotification(favorite, context)
            }
        }

        fun clearOnboardingVersion(context: Context) {
            Log.d(TAG, "clearOnBoardingVersion")
            val mPrefs = PreferenceManager.getDefaultSharedPreferences(context)
            // Removes the key entirely, so later reads fall back to their default.
            mPrefs.edit().remove("onboarding_version").apply()
        }

        /**
         * Reminders are cancelled before the list is blanked, because after the blank value is
         * written the favorites can no longer be loaded to find them.
         */
        fun clearFavorites(context: Context) {
            val favoriteList = loadFavorites(context)
            favoriteList?.run {
                clearFavoritesReminder(context, favoriteList)
            }

            val mPrefs = PreferenceManager.getDefaultSharedPreferences(context)
            mPrefs.edit().putString(FAVORITE_LIST_KEY, "").apply()
        }

        /*
        * public method to read the favorites list
        * which is loaded from shared preferences
        * */
        fun getFavourites(context: Context): List<FavoriteReference>? {
            return loadFavorites(context)
        }

        fun setNewDataFlag(context: Context) {
            val mPrefs = PreferenceManager.getDefaultSharedPreferences(context)
            mPrefs.edit().putBoolean(NEW_DATA_KEY, true).apply()
        }

        fun removeNewDataFlag(context: Context) {
            val mPrefs = PreferenceManager.getDefaultSharedPreferences(context)
            mPrefs.edit().putBoolean(NEW_DATA_KEY, false).apply()
        }

        fun clearSavedScrollingState(context: Context) {
            val mPrefs = PreferenceManager.getDefaultSharedPreferences(context)
            // Stores empty strings rather than removing the keys, using two separate edits.
            mPrefs.edit().putString(AgendaFragment.SCROLL_HOUR, "").apply()
            mPrefs.edit().putString(AgendaFragment.SCROLL_DATE, "").apply()
        }

        /**
         * Takes the text before the first "/" and returns its part after the last ".":
         * "a.b.code/x" gives "code". Without a "/" the whole value is used, and without a "." that
         * whole segment is returned.
         */
        fun getEventCodeFromFlavorUrl(context: Context) : String {
            val mPrefs = PreferenceManager.getDefaultSharedPreferences(context)
            val flavorUrl = mPrefs.getString("url_key", "")
            if (flavorUrl != null && !flavorUrl.isNullOrEmpty()) {
                // split the flavorUrl by "/" and read the first part
                // then split that by "." and read the last part
                return flavorUrl.split("/").first().split(".").last()

            } else {
                //something went wrong with the flavorUrl
                return ""
            }
        }

        // Will be true if it is a new app installation (fresh data might be needed) or
        // if there is actually a new app version
        fun checkIfNewAppVersionCode(context: Context) : Boolean {
            val mPrefs = PreferenceManager.getDefaultSharedPreferences(context)
            // Default 1 when nothing is stored, so a fresh install compares 1128 > 1 and returns
            // true.
            val savedCode = mPrefs.getInt(APP_VERSION_CODE, 1)
            // Example: saved 1127 gives true, saved 1128 gives false.
            return 1128 > savedCode
        }

        fun storeAppVersionCode(context: Context) {
            val mPrefs = PreferenceManager.getDefaultSharedPreferences(context)
            // Writes the same constant the check compares against, so checkIfNewAppVersionCode
            // returns false after this call; the check must run before it to see a change.
            mPrefs.edit().putInt(APP_VERSION_CODE, 1128).apply()
        }
    }
}
