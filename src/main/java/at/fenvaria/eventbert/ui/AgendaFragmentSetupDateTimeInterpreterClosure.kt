/*
 * Supplies the week view's date and hour labels.
 */
package at.fenvaria.eventbert.ui

import com.alamkanak.weekview.DateTimeInterpreter

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class AgendaFragmentSetupDateTimeInterpreterClosure internal constructor() : DateTimeInterpreter {
    override fun interpretDate(date: Calendar): String {
        // A new formatter is built on each call, so it picks up the current default locale.
        val weekdayNameFormat = SimpleDateFormat("EEEE, dd MMMM yyyy", Locale.getDefault())
        return weekdayNameFormat.format(date.time)
    }

    override fun interpretTime(hour: Int): String {
        // There is no padding or range check, so 9 gives "9:00" and 14 gives "14:00".
        return hour.toString() + ":00"
    }
}
