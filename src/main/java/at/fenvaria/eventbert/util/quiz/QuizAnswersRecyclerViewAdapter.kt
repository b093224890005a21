/*
 * Shows a list of Choice texts as RecyclerView rows inflated from multiple_choice_list_cell and
 * keeps track of which positions are marked. Each row's view holder forwards taps to the single
 * ItemClickListener, passing the row's adapter position. A listener can then call setSelected,
 * which stores the flag in mSelection, animates the tapped view and triggers a full rebind.
 * isSelected and isAnyItemSelected read that same map. The nested item decoration supplies the
 * spacing between rows.
 */
package at.fenvaria.eventbert.util.quiz

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.TransitionDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.data.Choice

class QuizAnswersRecyclerViewAdapter(var choices: ArrayList<Choice>, val context: Context) :
    RecyclerView.Adapter<QuizAnswersRecyclerViewAdapter.QuizAnswerViewHolder>() {

    /**
     * Maps a position to its checked flag. A position that was never set counts as unselected, and
     * unchecking stores false instead of removing the entry.
     */
    var mSelection = hashMapOf<Int, Boolean>()
    var inflater: LayoutInflater? = LayoutInflater.from(context)
    var clickListener: ItemClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuizAnswerViewHolder {
        // attachToRoot is false because the RecyclerView attaches the holder's view itself.
        val view = inflater!!.inflate(R.layout.multiple_choice_list_cell, parent, false)
        return QuizAnswerViewHolder(view)
    }

    override fun onBindViewHolder(holder: QuizAnswerViewHolder, position: Int) {
        holder.choiceTextView.text = choices[position].choice
    }

    override fun getItemCount() = choices.size

    override fun getItemId(position: Int): Long {
        return super.getItemId(position)
    }



    inner class QuizAnswerViewHolder(val view: View) : RecyclerView.ViewHolder(view),
        View.OnClickListener {

        val choiceTextView: TextView = view.findViewById(R.id.choiceText)

        init {
            view.setOnClickListener(this)
        }

        /**
         * Does nothing until setItemClickListener has run; otherwise it passes the clicked view
         * and the holder's current adapter position.
         */
        override fun onClick(view: View?) {
            if (clickListener != null) clickListener?.onItemClick(view!!, adapterPosition)
        }

        fun setChoice(choice: Choice) {
            choiceTextView.text = choice.choice
        }

        /**
         * Applies a selected or unselected look without animation: a gray rounded background with
         * white text, or a transparent background with black text.
         */
        fun checkButton(selected: Boolean) {
            if(selected) {
                view.setBackgroundResource(R.drawable.layout_bg_gray_rounded_corner)
                choiceTextView.setTextColor(Color.WHITE)
            } else {
                view.setBackgroundResource(R.drawable.layout_bg_rounded_corners_transparent)
                choiceTextView.setTextColor(Color.BLACK)
            }
        }
    }

    /**
     * The flag is stored before the view is animated, and notifyDataSetChanged then makes every
     * visible row rebind through onBindViewHolder.
     */
    fun setSelected(pos: Int, checked: Boolean, view: View) {
        mSelection[pos] = checked
        animateSelection(checked, view)
        notifyDataSetChanged()
    }

    fun animateSelection(checked: Boolean, view: View) {
        var transitionDrawable: TransitionDrawable? = null
        val choiceText = view.findViewById<TextView>(R.id.choiceText)


        // The checked branch needs quiz_gridviewcell_background to be a TransitionDrawable,
        // otherwise the cast throws ClassCastException. startTransition(200) fades from its first
        // layer to its second over 200 ms, while unchecking switches to the transparent background
        // at once.
        if(checked) {
            view.setBackgroundResource(R.drawable.quiz_gridviewcell_background)
            transitionDrawable = view.background as TransitionDrawable
            transitionDrawable.startTransition(200)
            choiceText.setTextColor(Color.WHITE)
        } else {
            view.setBackgroundResource(R.drawable.layout_bg_rounded_corners_transparent)
            choiceText.setTextColor(Color.BLACK)
        }
    }

    /**
     * True if at least one stored flag is true; an empty map gives false.
     */
    fun isAnyItemSelected(): Boolean {
        return mSelection.any {
            it.value == true
        }
    }

    fun isSelected(pos: Int): Boolean {
        return mSelection.get(pos) ?: false
    }

    fun setItemClickListener(listener: ItemClickListener) {
        this.clickListener = listener
    }

    interface ItemClickListener {
        fun onItemClick(view: View, pos: Int)
    }

    class QuizMultipleChoiceAnswerItemDecoration(var space: Int) :
        RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            outRect.left = 5
            outRect.right = 5

            // Only positions 0 and 1 get a 5 px top gap, and every row's bottom gap is space plus
            // 10, so a space of 8 gives 18 px.
            if (parent.getChildLayoutPosition(view) <= 1)
                outRect.top = 5
            outRect.bottom = space + 10
        }
    }
}
