/*
 * Turns raw touch events on a view into four directional swipe callbacks that subclasses override.
 * onTouch hands every event to a GestureDetector built in init with the inner GestureListener.
 * That listener sorts flings by dominant axis, distance and speed, and also fires left or right
 * callbacks during scrolls. The default callbacks return false, meaning the swipe was not handled.
 */
package at.fenvaria.eventbert.util

import android.content.Context
import android.util.Log
import android.view.GestureDetector
import android.view.GestureDetector.SimpleOnGestureListener
import android.view.MotionEvent
import android.view.View
import android.view.View.OnTouchListener
import kotlin.math.abs

/**
 * The context is used only to build the gesture detector; subclass this and override the swipe
 * methods that are needed.
 */
open class OnSwipeTouchListener(context: Context) : OnTouchListener {

    val TAG: String = javaClass.getSimpleName()


    private val gestureDetector: GestureDetector

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        Log.d(TAG, "onTouch")
        // The detector's return value, which includes the fling result, decides whether the view
        // treats the event as consumed.
        return gestureDetector.onTouchEvent(event)
    }

    /**
     * Return true to mark the swipe as handled; the false default leaves the fling unconsumed.
     */
    open fun onSwipeLeft(): Boolean {
        return false
    }

    open fun onSwipeRight(): Boolean {
        return false
    }

    open fun onSwipeTop(): Boolean {
        return false
    }

    open fun onSwipeBottom(): Boolean {
        return false
    }


    private inner class GestureListener : SimpleOnGestureListener() {
        /**
         * Distance is in pixels and velocity in pixels per second, and both are compared as
         * absolute values, so direction does not matter here.
         */
        private val SWIPE_THRESHOLD = 100
        private val SWIPE_VELOCITY_THRESHOLD = 100

        override fun onScroll(
            e1: MotionEvent?,
            e2: MotionEvent?,
            distanceX: Float,
            distanceY: Float,
        ): Boolean {
            Log.d(TAG, "onScroll")
            Log.d(TAG, "e1: $e1")
            Log.d(TAG, "e2: $e2")
            if (e1 != null && e2 != null) {
                val diffY = e2.y - e1.y
                val diffX = e2.x - e1.x
                Log.d(TAG, "diffX: $diffX")
                Log.d(TAG, "diffY: $diffY")
            }

            // Swipe callbacks fire while scrolling; their results are not used here
            if (distanceX >= 30) {
                onSwipeLeft()
            } else if (distanceX <= -30) {
                onSwipeRight()
            }

            return super.onScroll(e1, e2, distanceX, distanceY)
        }

        override fun onFling(
            e1: MotionEvent,
            e2: MotionEvent,
            velocityX: Float,
            velocityY: Float,
        ): Boolean {
            Log.d(TAG, "onFling")
            var result = false
            try {
                val diffY = e2.y - e1.y
                val diffX = e2.x - e1.x

                Log.d(TAG, "diffY: $diffY")
                Log.d(TAG, "diffX: $diffX")
                // The larger displacement picks the axis, and ties go vertical. For example, diffX
                // -150, diffY 40 and velocityX -800 pick horizontal and pass both thresholds of
                // 100; diffX is negative, so onSwipeLeft is called.
                if (abs(diffX) > abs(diffY)) {
                    if (abs(diffX) > SWIPE_THRESHOLD && abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            Log.d(TAG, "onSwipeRight")
                            result = onSwipeRight()
                        } else {
                            Log.d(TAG, "onSwipeLeft")
                            result = onSwipeLeft()
                        }
                    }
                } else {
                    if (abs(diffY) > SWIPE_THRESHOLD && abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffY > 0) {
                            Log.d(TAG, "onSwipeBottom")
                            result = onSwipeBottom()
                        } else {
                            Log.d(TAG, "onSwipeTop")
                            result = onSwipeTop()
                        }
                    }
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
            }

            return result
        }
    }

    init {
        // The inner listener reads TAG and the swipe callbacks of this instance, so every onTouch
        // call reaches the overridden methods.
        gestureDetector = GestureDetector(context, GestureListener())
    }
}
