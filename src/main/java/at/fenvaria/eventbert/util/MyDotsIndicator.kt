/*
 * Horizontal row of DOT_COUNT tappable dots, each drawn from its own pair of drawables, with
 * selectedIndex choosing which image of each pair is shown. A tap updates the selection before
 * invoking the listener, while setDotSelection changes it without notifying anyone. setDrawables
 * replaces the default pairs loaded in init, and every change is redrawn through updateDots.
 */
package at.fenvaria.eventbert.util

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.res.ResourcesCompat
import at.fenvaria.eventbert.R

/**
 * Row of two dots showing which page (0: quiz image, 1: map) is visible; a tap on a dot selects it
 * and tells the select listener.
 */
class MyDotsIndicator(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    val selectedDotResource: Int = R.drawable.dot_selected
    val unselectedDotResource: Int = R.drawable.dot_unselected

    private val dots = ArrayList<ImageView>()
    // per dot: [selected, unselected]
    private val dotDrawables = ArrayList<Array<Drawable?>>()
    private var selectedIndex = 0
    private var onSelectListener: ((Int) -> Unit)? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        // Converts 4dp to pixels, so a density of 2.0 gives 8px of margin on each side.
        val margin = (4 * resources.displayMetrics.density).toInt()
        for (i in 0 until DOT_COUNT) {
            val dot = ImageView(context)
            val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            params.setMargins(margin, 0, margin, 0)
            // Each lambda captures its own value of i, so each dot reports its own index.
            dot.setOnClickListener {
                setDotSelection(i)
                onSelectListener?.invoke(i)
            }
            addView(dot, params)
            dots.add(dot)
            dotDrawables.add(arrayOf(
                ResourcesCompat.getDrawable(resources, selectedDotResource, null),
                ResourcesCompat.getDrawable(resources, unselectedDotResource, null)))
        }
        updateDots()
    }

    fun setDotSelection(index: Int) {
        selectedIndex = index
        updateDots()
    }

    /**
     * Sets the selected and unselected drawable of the first and of the second dot
     */
    fun setDrawables(firstSelected: Drawable, firstUnselected: Drawable, secondSelected: Drawable, secondUnselected: Drawable) {
        // Only indices 0 and 1 are written, which covers every dot while DOT_COUNT is 2.
        dotDrawables[0] = arrayOf(firstSelected, firstUnselected)
        dotDrawables[1] = arrayOf(secondSelected, secondUnselected)
        updateDots()
    }

    fun setOnSelectListener(listener: ((Int) -> Unit)?) {
        onSelectListener = listener
    }

    private fun updateDots() {
        for (i in dots.indices) {
            // Index 0 of a pair is the selected drawable and 1 the unselected one; a selectedIndex
            // outside the dots leaves all of them unselected.
            dots[i].setImageDrawable(dotDrawables[i][if (i == selectedIndex) 0 else 1])
        }
    }

    companion object {
        private const val DOT_COUNT = 2
    }
}
