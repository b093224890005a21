/*
 * Builds a 900 by 1000 WeekView, gives it three events on tomorrow through its month listener,
 * then measures, lays out, scrolls to 8:00 and draws it once in init, before any test runs. Taps
 * go through tap(), which reads what the click listener recorded, and each reported rectangle is
 * checked against yOf(), the screen y of an hour at 100 px per hour below the header.
 */
package at.fenvaria.eventbert.ui

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.alamkanak.weekview.WeekView
import com.alamkanak.weekview.WeekViewEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.Calendar

/**
 * The agenda's WeekView, set up as AgendaFragment does: it asks for the events of the shown month,
 * places overlapping events side by side at their hours, and reports which event was tapped.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AgendaWeekViewTest {

    private val width = 900
    private val height = 1000
    private val hourHeight = 100
    /**
     * Tomorrow at midnight. The test compares it with firstVisibleDay to the millisecond, so every
     * field below the hour is zeroed.
     */
    private val day: Calendar = Calendar.getInstance().apply {
        add(Calendar.DATE, 1)
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }
    private val requestedMonths = ArrayList<Pair<Int, Int>>()
    private val clicks = ArrayList<Pair<WeekViewEvent, RectF>>()
    private val view = WeekView(ApplicationProvider.getApplicationContext<Application>(), null)

    /**
     * Clones day so the shared midnight Calendar is not changed; at(13) is tomorrow 13:00.
     */
    private fun at(hour: Int, minute: Int = 0): Calendar =
        (day.clone() as Calendar).apply { set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute) }

    private fun event(id: Long, name: String, from: Int, to: Int) =
        WeekViewEvent(id, name, "Hall A", at(from), at(to), false)

    init {
        view.setMonthChangeListener { year, month ->
            requestedMonths.add(year to month)
            // MonthLoader passes a 1-based month, hence the + 1; every other month gets an empty
            // list.
            if (year == day.get(Calendar.YEAR) && month == day.get(Calendar.MONTH) + 1) {
                // Keynote and Workshop overlap from 10 to 11; Lunch talk overlaps neither.
                mutableListOf(event(1, "Keynote", 9, 11), event(2, "Workshop", 10, 12), event(3, "Lunch talk", 13, 14))
            } else {
                mutableListOf()
            }
        }
        view.setOnEventClickListener { event, rect -> clicks.add(event to rect) }
        view.setTimeTextSize(26)
        view.setNewHourHeight(hourHeight)
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, width, height)
        view.goToHour(8.0)
        view.goToDate(day)
        view.draw(Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)))
    }

    private fun tap(x: Float, y: Float): WeekViewEvent? {
        clicks.clear()
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        // Runs main-looper work queued by the touch, for up to one second, so the listener has
        // reported before clicks is read. A null result means no event or more than one was
        // reported.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        return clicks.singleOrNull()?.first
    }

    @Test
    fun overlappingEventsShareTheDayColumnAndTapsReportTheEvent() {
        assertTrue(requestedMonths.contains(day.get(Calendar.YEAR) to day.get(Calendar.MONTH) + 1))
        assertEquals(day.timeInMillis, view.firstVisibleDay!!.timeInMillis)
        assertEquals(8.0, view.firstVisibleHour, 0.001)

        // the lunch talk overlaps nothing: the whole first day column, 13:00 to 14:00
        assertEquals("Lunch talk", tap(250f, yOf(13.5))?.name)
        // Lunch talk's rectangle fills the whole first day column, so it gives the column's bounds
        // for the taps below.
        val column = clicks.single().second
        assertEquals(yOf(13.0), column.top, 1f)
        assertEquals(hourHeight.toFloat(), column.height(), 1f)

        // keynote (9-11) and workshop (10-12) overlap: left and right half of the column
        val keynote = tap(column.left + column.width() / 4, yOf(10.5))
        assertEquals("Keynote", keynote?.name)
        assertEquals(column.width() / 2, clicks.single().second.width(), 1f)
        // Keynote runs 9 to 11: 2 hours at 100 px.
        assertEquals(2 * hourHeight.toFloat(), clicks.single().second.height(), 1f)
        assertEquals("Workshop", tap(column.left + column.width() * 3 / 4, yOf(10.5))?.name)
        assertEquals(column.centerX(), clicks.single().second.left, 1f)

        // before the workshop starts its half is empty; the next day has no events
        assertEquals(null, tap(column.left + column.width() * 3 / 4, yOf(9.5)))
        assertEquals(null, tap(column.right + column.width() / 2, yOf(10.5)))
    }

    /** y of an hour of the day: below the day header, with the view scrolled to 8:00 */
    private fun yOf(hour: Double): Float = headerHeight + ((hour - 8) * hourHeight).toFloat()

    /**
     * 26 is the time text size set in init, plus 4 times the density above and below. At density 1
     * this is 34, so yOf(13.5) = 34 + 550 = 584.
     */
    private val headerHeight: Float
        get() = 26f + 2 * 4 * view.resources.displayMetrics.density
}
