/*
 * Drives MultiTapDetector on a bare View with synthetic down/up pairs and records each callback as
 * (tap count, isLastTap). Taps 150 ms apart form one sequence. Advancing the main looper past the
 * double-tap timeout brings the final report, and a press held past the long-press timeout closes
 * the sequence at once.
 */
package at.fenvaria.eventbert.util

import android.app.Application
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MultiTapDetectorTest {

    private val view = View(ApplicationProvider.getApplicationContext<Application>())
    private val calls = ArrayList<Pair<Int, Boolean>>()

    init {
        MultiTapDetector(view) { taps, isLastTap -> calls.add(taps to isLastTap) }
    }

    private fun tap(downTime: Long, pressMillis: Long = 50) {
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + pressMillis, MotionEvent.ACTION_UP, 1f, 1f, 0))
    }

    private fun waitPastDoubleTapTimeout() {
        ShadowLooper.idleMainLooper(ViewConfiguration.getDoubleTapTimeout() + 1L, java.util.concurrent.TimeUnit.MILLISECONDS)
    }

    @Test
    fun countsQuickTapsAndReportsTheLastOneWhenNoTapFollows() {
        val start = SystemClock.uptimeMillis()
        // At 150 ms apart, within the double-tap timeout, each tap raises the count by one and
        // none is reported as last yet.
        for (i in 0 until 5) tap(start + i * 150L)
        assertEquals((1..5).map { it to false }, calls)

        waitPastDoubleTapTimeout()
        assertEquals(5 to true, calls.last())

        // a later tap starts a new sequence
        tap(SystemClock.uptimeMillis())
        assertEquals(1 to false, calls.last())
    }

    @Test
    fun longPressEndsTheSequenceWithoutCounting() {
        val start = SystemClock.uptimeMillis()
        tap(start)
        tap(start + 150)
        // Held 100 ms past the long-press timeout, this press is not counted: the sequence ends
        // with 2 reported as last.
        tap(start + 300, ViewConfiguration.getLongPressTimeout() + 100L)
        assertEquals(listOf(1 to false, 2 to false, 2 to true), calls)

        waitPastDoubleTapTimeout()
        // No further report follows the long press, even after the timeout.
        assertEquals(3, calls.size)
    }
}
