/*
 * Persists sync bookkeeping in one private SharedPreferences file: boolean "should sync" flags,
 * last-sync timestamps and a quiz-in-progress marker. Each key is a prefix plus a suffix. The
 * prefix is the full-sync constant, the string form of a SyncManager.SyncTypes value, or that
 * value plus "/" and an object id. The suffix separates flags from timestamps. Setters write
 * through apply(), so later reads in this process see the value at once while the disk write
 * finishes in the background. Timestamps are stored as epoch milliseconds and come back as new
 * Calendar objects, with -1 meaning absent.
 */
package at.fenvaria.eventbert.apiclient

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.util.Calendar

/**
 * Holds no cached values: every method reopens the preferences file from the given Context and
 * reads or writes a single key, except the method that clears the whole file.
 */
object SyncFlagManager {
    /**
     * Log tag (the simple class name), used only by the quiz flag methods.
     */
    private val TAG = SyncFlagManager::class.java.simpleName
    /**
     * Name of the single preferences file behind every method here; changing it leaves previously
     * stored flags and timestamps unreachable.
     */
    private const val PREFERENCES_SET = "sync_flag_preferences"
    private const val FULL_SYNC = "full_sync"
    /**
     * Flag suffix; together with the timestamp suffix it lets a flag and a timestamp share one
     * prefix without colliding, e.g. "full_sync_should_do_sync" versus "full_sync_sync_timestamp".
     */
    private const val SHOULD_DO_SYNC_KEY_SUFFIX = "_should_do_sync"
    private const val TIMESTAMP_KEY_SUFFIX = "_sync_timestamp"

    /**
     * Stored as a bare key with no suffix, but in the same file, so clearAllSyncFlagsAndTimestamps
     * removes it too.
     */
    private const val QUIZ_IN_PROGRESS = "quiz_in_progress"

    // functions for a full sync
    fun setShouldDoFullSyncFlag(context: Context) {
        val sharedPreferences = context.getSharedPreferences(PREFERENCES_SET, Context.MODE_PRIVATE)
        // A missing key reads as false in the getter, so "true" and "absent" are the only two
        // states this flag takes.
        sharedPreferences.edit().putBoolean("$FULL_SYNC$SHOULD_DO_SYNC_KEY_SUFFIX", true).apply()
    }

    fun getShouldDoFullSyncFlag(context: Context): Boolean {
        val sharedPreferences = context.getSharedPreferences(PREFERENCES_SET, Context.MODE_PRIVATE)
        return sharedPreferences.getBoolean("$FULL_SYNC$SHOULD_DO_SYNC_KEY_SUFFIX", false)
    }

    fun clearShouldDoFullSyncFlag(context: Context) {
        val sharedPreferences = context.getSharedPreferences(PREFERENCES_SET, Context.MODE_PRIVATE)
        // Removes the key instead of writing false; the getter treats both alike because its
        // default is false.
        sharedPreferences.edit().remove("$FULL_SYNC$SHOULD_DO_SYNC_KEY_SUFFIX").apply()
    }

    // functions for only do sync (Agenda, Menu, Room, Map, etc.)
    // when id == -1 -> don't use the id part of the flag (mainly in case of e.g. agenda)
    // when id != -1 -> use the id part of the flag (mainly in case of e.g. blog IDs)
    fun setShouldDoSyncFlag(syncType: SyncManager.SyncTypes, context: Context, id: Long = -1) {
        val sharedPreferences = context.getSharedPreferences(PREFERENCES_SET, Context.MODE_PRIVATE)
        // -1 is the "no object id" sentinel; any other value, including other negatives, selects
        // the per-object key.
        if (id == -1L) {
            sharedPreferences.edit().putBoolean("$syncType$SHOULD_DO_SYNC_KEY_SUFFIX", true).apply()  // when type is Agenda, Menu, Room, Map,...
        } else {
            // For a type whose string form is BLOG_ITEM and id 42 the key is
            // "BLOG_ITEM/42_should_do_sync", independent of the type-only key
            // "BLOG_ITEM_should_do_sync".
            sharedPreferences.edit().putBoolean("$syncType/$id$SHOULD_DO_SYNC_KEY_SUFFIX", true).apply() // when type is Blog ID
        }
    }

    // when id == -1 -> don't use the id part of the flag (mainly in case of e.g. agenda)
    // when id != -1 -> use the id part of the flag (mainly in case of e.g. blog IDs)
    fun getShouldDoSyncFlag(syncType: SyncManager.SyncTypes, context: Context, id: Long = -1): Boolean {
        val sharedPreferences = context.getSharedPreferences(PREFERENCES_SET, Context.MODE_PRIVATE)
        // Must build the same key as setShouldDoSyncFlag for the same type and id or a set flag is
        // never seen; the type-only flag says nothing about per-id flags of that type.
        return if (id == -1L) {
            sharedPreferences.getBoolean("$syncType$SHOULD_DO_SYNC_KEY_SUFFIX", false) // id == -1: when type is Agenda, Menu, Room, Map,...
        } else {
            // get flag for syncType and id
            sharedPreferences.getBoolean("$syncType/$id$SHOULD_DO_SYNC_KEY_SUFFIX", false) // id != -1: when type is Blog ID
        }
    }

    // when id == -1 -> don't use the id part of the flag (mainly in case of e.g. agenda)
    // when id != -1 -> use the id part of the flag (mainly in case of e.g. blog IDs)
    fun clearShouldDoSyncFlag(syncType: SyncManager.SyncTypes, context: Context, id: Long = -1) {
        val sharedPreferences = context.getSharedPreferences(PREFERENCES_SET, Context.MODE_PRIVATE)
        // Removes only the one matching key; the type-only flag and each per-id flag of a type are
        // cleared separately.
        if (id == -1L) {
            sharedPreferences.edit().remove("$syncType$SHOULD_DO_SYNC_KEY_SUFFIX").apply() // id == -1: when type is Agenda, Menu, Room, Map,...
        } else {
            sharedPreferences.edit().remove("$syncType/$id$SHOULD_DO_SYNC_KEY_SUFFIX").apply() // id != -1: when type is Blog ID
        }
    }

    fun setFullSyncTimestamp(calendar: Calendar, context: Context) {
        val sharedPreferences = context.getSharedPreferences(PREFERENCES_SET, Context.MODE_PRIVATE)
        // Only timeInMillis is kept; the Calendar's time zone and other fields are not stored.
        sharedPreferences.edit().putLong("$FULL_SYNC$TIMESTAMP_KEY_SUFFIX", calendar.timeInMillis).apply()
    }

    fun getFullSyncTimestamp(context: Context): Calendar? {
        val sharedPreferences = context.getSharedPreferences(PREFERENCES_SET, Context.MODE_PRIVATE)
        // -1 is the default for a missing key, so a stored value of exactly -1 also reads as
        // absent and yields null.
        val timestamp = sharedPreferences.getLong("$FULL_SYNC$TIMESTAMP_KEY_SUFFIX", -1)
        return if (timestamp != -1L) {
            // A new Calendar in the default zone and locale, set to the stored instant; changing
            // it does not change the stored value.
            Calendar.getInstance().apply {
                timeInMillis = timestamp
            }
        } else {
            null
        }
    }

    fun clearFullSyncTimestamp(context: Context) {
        val sharedPreferences = context.getSharedPreferences(PREFERENCES_SET, Context.MODE_PRIVATE)
        sharedPreferences.edit().remove("$FULL_SYNC$TIMESTAMP_KEY_SUFFIX").apply()
    }

    // functions for Agenda
    fun setAgendaSyncTimestamp(calendar: Calendar, context: Context) {
        val sharedPreferences = context.getSharedPreferences(PREFERENCES_SET, Context.MODE_PRIVATE)
        // Prefix is the string form of AGENDA_ITEMS, the same prefix setShouldDoSyncFlag uses for
        // that type without an id, so the type's flag and timestamp differ only by suffix.
        sharedPreferences.edit().putLong("${SyncManager.SyncTypes.AGENDA_ITEMS}$TIMESTAMP_KEY_SUFFIX", calendar.timeInMillis).apply()
    }

    fun getAgendaSyncTimestamp(context: Context): Calendar? {
        val sharedPreferences = context.getSharedPreferences(PREFERENCES_SET, Context.MODE_PRIVATE)
        val timestamp = sharedPreferences.getLong("${SyncManager.SyncTypes.AGENDA_ITEMS}$TIMESTAMP_KEY_SUFFIX", -1)
        // Same null-when-missing rule and Calendar rebuild as getFullSyncTimestamp.
        return if (timestamp != -1L) {
            Calendar.getInstance().apply {
                timeInMillis = timestamp
            }
        } else {
            null
        }
    }

    fun clearAgendaSyncTimestamp(context: Context) {
        val sharedPreferences = context.getSharedPreferences(PREFERENCES_SET, Context.MODE_PRIVATE)
        sharedPreferences.edit().remove("${SyncManager.SyncTypes.AGENDA_ITEMS}$TIMESTAMP_KEY_SUFFIX").apply()
    }

    // functions for Menu
    fun setMenuItemSyncTimestamp(calendar: Calendar, context: Context) {
        val sharedPreferences = context.getSharedPreferences(PREFERENCES_SET, Context.MODE_PRIVATE)
        // Same layout as the agenda timestamp, keyed by MENU_ITEMS.
        sharedPreferences.edit().putLong("${SyncManager.SyncTypes.MENU_ITEMS}$TIMESTAMP_KEY_SUFFIX", calendar.timeInMillis).apply()
    }

    fun getMenuItemSyncTimestamp(context: Context): Calendar? {
        val sharedPreferences = context.getSharedPreferences(PREFERENCES_SET, Context.MODE_PRIVATE)
        val timestamp = sharedPreferences.getLong("${SyncManager.SyncTypes.MENU_ITEMS}$TIMESTAMP_KEY_SUFFIX", -1)
        return if (timestamp != -1L) {
            Calendar.getInstance().apply {
                timeInMillis = timestamp
            }
        } else {
            null
        }
    }

    fun clearMenuItemSyncTimestamp(context: Context) {
        val sharedPreferences = context.getSharedPreferences(PREFERENCES_SET, Context.MODE_PRIVATE)
        // After removal getMenuItemSyncTimestamp returns null until the next set.
        sharedPreferences.edit().remove("${SyncManager.SyncTypes.MENU_ITEMS}$TIMESTAMP_KEY_SUFFIX").apply()
    }

    // functions for Room
    fun setRoomSyncTimestamp(calendar: Calendar, context: Context) {
        val sharedPreferences = context.getSharedPreferences(PREFERENCES_SET, Context.MODE_PRIVATE)
        // Same layout, keyed by ROOM_ITEMS.
        sharedPreferences.edit().putLong("${SyncManager.SyncTypes.ROOM_ITEMS}$TIMESTAMP_KEY_SUFFIX", calendar.timeInMillis).apply()
    }

    fun getRoomSyncTimestamp(context: Context): Calendar? {
        val sharedPreferences = context.getSharedPreferences(PREFERENCES_SET, Context.MODE_PRIVATE)
        val timestamp = sharedPreferences.getLong("${SyncManager.SyncTypes.ROOM_ITEMS}$TIMESTAMP_KEY_SUFFIX", -1)
        return if (timestamp != -1L) {
            Calendar.getInstance().apply {
                timeInMillis = timestamp
            }
        } else {
            null
        }
    }

    fun clearRoomSyncTimestamp(context: Context) {
        val sharedPreferences = context.getSharedPreferences(PREFERENCES_SET, Context.MODE_PRIVATE)
        // Clears only the room timestamp; a ROOM_ITEMS should-sync flag stays.
        sharedPreferences.edit().remove("${SyncManager.SyncTypes.ROOM_ITEMS}$TIMESTAMP_KEY_SUFFIX").apply()
    }

    // functions for Map
    fun setMapSyncTimestamp(calendar: Calendar, context: Context) {
        val sharedPreferences = context.getSharedPreferences(PREFERENCES_SET, Context.MODE_PRIVATE)
        // Same layout, keyed by MAP_VIEW_ITEMS.
        sharedPreferences.edit().putLong("${SyncManager.SyncTypes.MAP_VIEW_ITEMS}$TIMESTAMP_KEY_SUFFIX", calendar.timeInMillis).apply()
    }

    fun getMapSyncTimestamp(context: Context): Calendar? {
        val sharedPreferences = context.getSharedPreferences(PREFERENCES_SET, Context.MODE_PRIVATE)
        val timestamp = sharedPreferences.getLong("${SyncManager.SyncTypes.MAP_VIEW_ITEMS}$TIMESTAMP_KEY_SUFFIX", -1)
        return if (timestamp != -1L) {
            Calendar.getInstance().apply {
                timeInMillis = timestamp
            }
        } else {
            null
        }
    }

    fun clearMapSyncTimestamp(context: Context) {
        val sharedPreferences = context.getSharedPreferences(PREFERENCES_SET, Context.MODE_PRIVATE)
        // Clears only the map timestamp; getMapSyncTimestamp then returns null.
        sharedPreferences.edit().remove("${SyncManager.SyncTypes.MAP_VIEW_ITEMS}$TIMESTAMP_KEY_SUFFIX").apply()
    }

    // functions for Styling
    fun setStylingSyncTimestamp(calendar: Calendar, context: Context) {
        val sharedPreferences = context.getSharedPreferences(PREFERENCES_SET, Context.MODE_PRIVATE)
        // Same layout, keyed by STYLING_ITEM.
        sharedPreferences.edit().putLong("${SyncManager.SyncTypes.STYLING_ITEM}$TIMESTAMP_KEY_SUFFIX", calendar.timeInMillis).apply()
    }

    fun getStylingSyncTimestamp(context: Context): Calendar? {
        val sharedPreferences = context.getSharedPreferences(PREFERENCES_SET, Context.MODE_PRIVATE)
        val timestamp = sharedPreferences.getLong("${SyncManager.SyncTypes.STYLING_ITEM}$TIMESTAMP_KEY_SUFFIX", -1)
        return if (timestamp != -1L) {
            Calendar.getInstance().apply {
                timeInMillis = timestamp
            }
        } else {
            null
        }
    }

    fun clearStylingSyncTimestamp(context: Context) {
        val sharedPreferences = context.getSharedPreferences(PREFERENCES_SET, Context.MODE_PRIVATE)
        // Clears only the styling timestamp; a STYLING_ITEM should-sync flag stays.
        sharedPreferences.edit().remove("${SyncManager.SyncTypes.STYLING_ITEM}$TIMESTAMP_KEY_SUFFIX").apply()
    }

    // functions for Blog ID specific sync
    fun setBlogSyncTimestamp(blogId: Long, calendar: Calendar, context: Context) {
        val sharedPreferences = context.getSharedPreferences(PREFERENCES_SET, Context.MODE_PRIVATE)
        // Per-blog key is the BLOG_ITEM string form, "/", blogId and the timestamp suffix, e.g.
        // blogId 7 gives "…/7_sync_timestamp"; there is no -1 special case here, so blogId -1 is
        // stored under "/-1".
        sharedPreferences.edit().putLong("${SyncManager.SyncTypes.BLOG_ITEM}/${blogId}$TIMESTAMP_KEY_SUFFIX", calendar.timeInMillis).apply()
    }

    fun getBlogSyncTimestamp(blogId: Long, context: Context): Calendar? {
        val sharedPreferences = context.getSharedPreferences(PREFERENCES_SET, Context.MODE_PRIVATE)
        val timestamp = sharedPreferences.getLong("${SyncManager.SyncTypes.BLOG_ITEM}/${blogId}$TIMESTAMP_KEY_SUFFIX", -1)

        // Returns null for any blog id never timestamped, so each blog is tracked on its own.
        return if (timestamp != -1L) {
            Calendar.getInstance().apply {
                timeInMillis = timestamp
            }
        } else {
            null
        }
    }

    fun clearBlogSyncTimestamp(blogId: Long, context: Context) {
        val sharedPreferences = context.getSharedPreferences(PREFERENCES_SET, Context.MODE_PRIVATE)
        // Removes one blog's timestamp; other blogs' timestamps are untouched.
        sharedPreferences.edit().remove("${SyncManager.SyncTypes.BLOG_ITEM}/${blogId}$TIMESTAMP_KEY_SUFFIX").apply()
    }

    // functions for Calendar ID specific sync
    fun setCalendarSyncTimestamp(calendarId: Long, calendar: Calendar, context: Context) {
        val sharedPreferences = context.getSharedPreferences(PREFERENCES_SET, Context.MODE_PRIVATE)
        // Same per-object layout as blog timestamps under the CALENDAR type; calendarId only forms
        // the key, while the Calendar argument supplies the instant.
        sharedPreferences.edit().putLong("${SyncManager.SyncTypes.CALENDAR}/${calendarId}$TIMESTAMP_KEY_SUFFIX", calendar.timeInMillis).apply()
    }

    fun getCalendarSyncTimestamp(calendarId: Long, context: Context): Calendar? {
        val sharedPreferences = context.getSharedPreferences(PREFERENCES_SET, Context.MODE_PRIVATE)
        val timestamp = sharedPreferences.getLong("${SyncManager.SyncTypes.CALENDAR}/${calendarId}$TIMESTAMP_KEY_SUFFIX", -1)

        // Null when this calendarId has no stored timestamp or the stored value is -1.
        return if (timestamp != -1L) {
            Calendar.getInstance().apply {
                timeInMillis = timestamp
            }
        } else {
            null
        }
    }

    fun clearCalendarSyncTimestamp(calendarId: Long, context: Context) {
        val sharedPreferences = context.getSharedPreferences(PREFERENCES_SET, Context.MODE_PRIVATE)
        // Removes only the timestamp for this calendarId.
        sharedPreferences.edit().remove("${SyncManager.SyncTypes.CALENDAR}/${calendarId}$TIMESTAMP_KEY_SUFFIX").apply()
    }

    fun clearAllSyncFlagsAndTimestamps(context: Context) {
        val sharedPreferences = context.getSharedPreferences(PREFERENCES_SET, Context.MODE_PRIVATE)
        // Empties the whole file: all flags, all timestamps including per-id ones, and the
        // quiz-in-progress marker.
        sharedPreferences.edit().clear().apply()
    }

    // functions for ongoing Quiz
    fun setQuizInProgressFlag(context: Context) {
        Log.d(TAG, "setQuizInProgressFlag")
        val sharedPreferences = context.getSharedPreferences(PREFERENCES_SET, Context.MODE_PRIVATE)
        // Stored under a fixed key in the same file as the sync keys.
        sharedPreferences.edit().putBoolean(QUIZ_IN_PROGRESS, true).apply()
    }

    fun getQuizInProgressFlag(context: Context): Boolean {
        val sharedPreferences = context.getSharedPreferences(PREFERENCES_SET, Context.MODE_PRIVATE)
        // false when never set, after removeQuizInProgressFlag, or after
        // clearAllSyncFlagsAndTimestamps.
        return sharedPreferences.getBoolean(QUIZ_IN_PROGRESS, false)
    }

    fun removeQuizInProgressFlag(context: Context) {
        Log.d(TAG, "removeQuizInProgressFlag")
        val sharedPreferences = context.getSharedPreferences(PREFERENCES_SET, Context.MODE_PRIVATE)
        // Removing the key makes getQuizInProgressFlag return false.
        sharedPreferences.edit().remove(QUIZ_IN_PROGRESS).apply()
    }
}
