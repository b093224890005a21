package at.fenvaria.eventbert.util

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration

/**
 * Counts quick taps on a view. The callback gets the number of taps so far after every tap (isLastTap false)
 * and once more when no further tap follows within the double tap timeout (isLastTap true).
 * A press held longer than the long press timeout does not count and ends the sequence.
 */
@SuppressLint("ClickableViewAccessibility")
class MultiTapDetector(view: View, private val callback: (taps: Int, isLastTap: Boolean) -> Unit) {

    private val handler = Handler(Looper.getMainLooper())
    private val doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout().toLong()
    private val longPressTimeout = ViewConfiguration.getLongPressTimeout().toLong()
    private var numberOfTaps = 0
    private var lastTapUpTime = 0L

    private val sequenceEnd = Runnable {
        val taps = numberOfTaps
        numberOfTaps = 0
        callback(taps, true)
    }

    init {
        view.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> handler.removeCallbacks(sequenceEnd)
                MotionEvent.ACTION_UP -> onTapUp(event)
                MotionEvent.ACTION_CANCEL -> endSequence()
            }
            true
        }
    }

    private fun onTapUp(event: MotionEvent) {
        if (event.eventTime - event.downTime > longPressTimeout) {
            endSequence()
            return
        }
        if (numberOfTaps > 0 && event.eventTime - lastTapUpTime > doubleTapTimeout) {
            numberOfTaps = 0
        }
        numberOfTaps++
        lastTapUpTime = event.eventTime
        callback(numberOfTaps, false)
        handler.postDelayed(sequenceEnd, doubleTapTimeout)
    }

    private fun endSequence() {
        handler.removeCallbacks(sequenceEnd)
        if (numberOfTaps > 0) {
            sequenceEnd.run()
        }
    }
}
