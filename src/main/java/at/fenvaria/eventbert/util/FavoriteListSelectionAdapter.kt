/*
 * Backs a list of favorites whose cells show either a delete button or, in selection mode, a check
 * box. Selection flags live in mSelection, keyed by list position. setSelected turns selection
 * mode on, and clearSelection turns it off and empties the map; both redraw the whole list.
 * Deleting one favorite goes through a confirmation dialog, which cancels its reminder, passes it
 * to the cookie handler and saves the shorter list through PreferenceHelper. When no favorites are
 * left, the dialog also asks the fragment to show its tutorial.
 */
package at.fenvaria.eventbert.util

import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import androidx.appcompat.app.AlertDialog

import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.data.FavoriteReference
import at.fenvaria.eventbert.notification.ReminderNotificationUtils
import at.fenvaria.eventbert.ui.FavoritesFragment

class FavoriteListSelectionAdapter(
    context: Context,
    resource: Int,
    var favorites: List<FavoriteReference>,
    val fragment: FavoritesFragment
    ): ArrayAdapter<FavoriteReference>(context, resource, favorites) {

    /**
     * Keys are positions rather than favorites, so an entry applies to whatever item sits at that
     * index, and a missing key counts as not selected.
     */
    var mSelection: HashMap<Int, Boolean> = HashMap()
    var selectionMode = false

    fun setSelected(pos: Int, b : Boolean){
        mSelection[pos] = b
        selectionMode = true
        notifyDataSetChanged()
    }

    fun isSelected(pos: Int) : Boolean{
        if (mSelection[pos] == null) return false
        else return mSelection[pos]!!
    }

    /**
     * Removing an entry leaves selectionMode on, even when the map becomes empty.
     */
    fun removeSelection(pos: Int){
        mSelection.remove(pos)
        notifyDataSetChanged()
    }

    fun clearSelection(){
        selectionMode = false
        mSelection = HashMap()
        notifyDataSetChanged()
    }

    override fun getView(pos: Int, convertView: View?, parent: ViewGroup): View {

        val favoriteReference = favorites[pos]
        var view = convertView

        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.favorite_list_cell, parent, false)
        }

        // A new holder is built on every call and looks up the child views again, whether the view
        // was recycled or freshly inflated.
        val holder= FavoriteListViewHolder(view!!)
        holder.setFavorite(favoriteReference)

        // A position without an entry is shown unchecked, because the else branch always passes
        // false.
        if (mSelection[pos] != null)
            holder.checkBox.setChecked(mSelection[pos]!!)
        else
            holder.checkBox.setChecked(mSelection[pos] != null)



        if(selectionMode) {
            holder.checkBoxLayout.visibility = View.VISIBLE
            holder.checkBox.visibility = View.VISIBLE
            holder.deleteButton.visibility = View.GONE
        }
        else {
            holder.checkBox.visibility = View.GONE
            holder.checkBoxLayout.visibility = View.GONE
            holder.deleteButton.visibility = View.VISIBLE
        }


        holder.deleteButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                val builder = AlertDialog.Builder(context)
                builder.setTitle(R.string.delete_dialog_title)
                builder.setMessage(R.string.delete_dialog_message)

                builder.setNegativeButton(R.string.delete_dialog_negativ_button, null)

                builder.setPositiveButton(R.string.delete_dialog_positiv_button, object: DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        // The copy comes from favorites, which keeps the old list until the
                        // reassignment below, so favorites.get(pos) before that point is the same
                        // item as toRemove.
                        val persisted  = favorites.toMutableList()
                        val toRemove = persisted.get(pos)

                        ReminderNotificationUtils.cancelNotification(toRemove, context)

                        persisted.removeAt(pos)

                        MyCookieHandler.setEmptyCookie(favorites.get(pos), context)

                        // getCount, getItem and later getView calls read this field, so the redraw
                        // that follows shows the shorter list.
                        favorites = persisted
                        PreferenceHelper.saveFavorites(context, favorites)
                        
                        notifyDataSetChanged()
                        if (favorites.isEmpty()) fragment.showFavoriteTutorial(fragment.view)
                    }

                })

                builder.show()
            }

        })

        return holder.container
    }

    override fun getCount(): Int {
        return favorites.size
    }

    override fun getItem(position: Int): FavoriteReference? {
        return favorites[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
