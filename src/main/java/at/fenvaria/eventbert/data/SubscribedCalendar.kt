package at.fenvaria.eventbert.data

import at.fenvaria.eventbert.data.calendar.CalendarEvent

/**
 * Class to store the calendarID and its CalendarEvent for data transfer,
 *
 **/
class SubscribedCalendar(var calendarId: Long, var calendarEvents: ArrayList<CalendarEvent>)
