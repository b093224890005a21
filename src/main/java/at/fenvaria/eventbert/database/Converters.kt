/*
 * Lets Room store values that SQLite has no column type for. Date and Calendar become epoch
 * milliseconds, NotificationType becomes its constant name, and lists and nested objects become
 * JSON text through one shared Gson instance. Room pairs each writer with the reader whose types
 * mirror it. Readers return null for empty text, while writing a null value yields the JSON text
 * null, which Gson also reads back as null.
 */
package at.fenvaria.eventbert.database

import androidx.room.TypeConverter

import at.fenvaria.eventbert.data.Challenge
import at.fenvaria.eventbert.data.Collection
import at.fenvaria.eventbert.data.ContentObject
import at.fenvaria.eventbert.data.EventApp
import at.fenvaria.eventbert.data.Quiz
import at.fenvaria.eventbert.data.agendaitem.AgendaItemRoom
import at.fenvaria.eventbert.data.calendar.CalendarEvent
import at.fenvaria.eventbert.util.notification.NotificationType

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.util.Calendar
import java.util.Date

class Converters {
    companion object {
        /**
         * One Gson instance is shared by every Converters object. Gson instances are thread-safe,
         * so Room may call these methods from any query thread.
         */
        val gson = Gson()
    }


    @TypeConverter
    fun dateFromTimeStamp(value: Long): Date {
        return Date(value)
    }

    @TypeConverter
    fun dateToTimestamp(date: Date): Long {
        return date.time
    }

    @TypeConverter
    fun calendarFromTimestamp(value: Long): Calendar {
        val calendar = Calendar.getInstance()
        calendar.time = Date(value)
        return calendar
    }

    @TypeConverter
    fun calendarToTimestamp(calendar: Calendar): Long{
        return calendar.timeInMillis
    }

    @TypeConverter
    fun contentListFromString(data: String): ArrayList<ContentObject>? {
        if (data.isEmpty()) return null
        // The anonymous TypeToken subclass keeps the element type that erasure would otherwise
        // drop. Without it Gson would fill the list with LinkedTreeMap objects instead of
        // ContentObject, and reading an element would throw ClassCastException.
        val type = object : TypeToken<ArrayList<ContentObject>>() {}.type
        return gson.fromJson(data, type)
    }

    @TypeConverter
    fun contentListToString(contentList: ArrayList<ContentObject>?): String {
        return gson.toJson(contentList)
    }

    @TypeConverter
    fun blogIdListFromString(data: String): ArrayList<Long>? {
        if (data.isEmpty()) return null
        val type = object : TypeToken<ArrayList<Long>>() {}.type
        return gson.fromJson(data, type)
    }

    @TypeConverter
    fun blogIdListToString(blogIdList: ArrayList<Long>?): String {
        return gson.toJson(blogIdList)
    }

    @TypeConverter
    fun roomStringToList(data: String?): ArrayList<AgendaItemRoom>? {
        // This reader, unlike contentListFromString, also accepts a null column. It treats null
        // and empty the same way, returning null without calling Gson.
        if (data == null || data.isEmpty()) return null
        val type = object : TypeToken<ArrayList<AgendaItemRoom>>() {}.type
        return gson.fromJson(data, type)
    }

    @TypeConverter
    fun roomListToString(roomList: ArrayList<AgendaItemRoom>?): String? {
        return gson.toJson(roomList)
    }

    @TypeConverter
    fun challengeStringToList(data: String?): ArrayList<Challenge>? {
        if (data == null || data.isEmpty()) return null
        val type = object : TypeToken<ArrayList<Challenge>>() {}.type
        return gson.fromJson(data, type)
    }

    @TypeConverter
    fun challengeListToString(challengeList: ArrayList<Challenge>?): String? {
        return gson.toJson(challengeList)
    }

    @TypeConverter
    fun stringArrayListToString(list: ArrayList<String>): String {
        return gson.toJson(list)
    }

    @TypeConverter
    fun stringToStringArrayList(string: String): ArrayList<String> {
        // There is no empty check here, and text that is not valid JSON makes Gson throw
        // JsonSyntaxException, which propagates out of the query.
        return gson.fromJson(string, object : TypeToken<ArrayList<String>>(){}.type)
    }

    @TypeConverter
    fun stringToQuizList(data: String?): ArrayList<Quiz>? {
        if (data == null || data.isEmpty()) return null
        val type = object : TypeToken<ArrayList<Quiz>>(){}.type
        return gson.fromJson(data, type)
    }

    @TypeConverter
    fun quizListToString(list: ArrayList<Quiz>?): String? {
        return gson.toJson(list)
    }

    @TypeConverter
    fun quizToString(quiz: Quiz?): String? {
        return gson.toJson(quiz)
    }

    @TypeConverter
    fun stringToQuiz(data: String?): Quiz? {
        if (data == null || data.isEmpty()) return null
        val type = object : TypeToken<Quiz>(){}.type
        return gson.fromJson(data, type)
    }

    @TypeConverter
    fun collectionListToString(list: ArrayList<Collection>?): String? {
        return gson.toJson(list)
    }

    @TypeConverter
    fun stringToCollectionList(data: String?): ArrayList<Collection>? {
        if (data == null || data.isEmpty()) return null
        val type = object : TypeToken<ArrayList<Collection>>(){}.type
        return gson.fromJson(data, type)
    }

    @TypeConverter
    fun calendarEventToString(list: ArrayList<CalendarEvent>?): String {
        return gson.toJson(list)
    }

    @TypeConverter
    fun stringToCalendarEvent(data: String): ArrayList<CalendarEvent>? {
        if (data.isEmpty()) return null
        val type = object : TypeToken<ArrayList<CalendarEvent>>(){}.type
        return gson.fromJson(data, type)
    }

    @TypeConverter
    fun eventAppToString(eventApp: EventApp?): String? {
        return gson.toJson(eventApp)
    }

    @TypeConverter
    fun stringToEventApp(data: String?): EventApp? {
        if (data == null || data.isEmpty()) return null
        val type = object : TypeToken<EventApp>(){}.type
        return gson.fromJson(data, type)
    }

    @TypeConverter
    fun enumToString(value: NotificationType): String {
        return value.name
    }

    @TypeConverter
    fun stringToEnum(string: String): NotificationType {
        return NotificationType.valueOf(string)
    }
}
