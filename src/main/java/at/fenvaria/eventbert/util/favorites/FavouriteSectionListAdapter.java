/*
 * Turns a flat list of favorites, mixing section header rows and entry rows, into ListView rows.
 * getItemViewType asks each item for its own type, and getView inflates or reuses a row layout and
 * lets the item fill it. Entry rows also get a delete button that asks for confirmation in a
 * dialog. A confirmed delete drops the row from a copy of the list, cancels its reminder, saves
 * only the entry rows as references and asks the fragment to refresh. The fragment shows its
 * tutorial when the list ends up empty.
 */
package at.fenvaria.eventbert.util.favorites;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import at.fenvaria.eventbert.R;
import at.fenvaria.eventbert.data.FavoriteReference;
import at.fenvaria.eventbert.notification.ReminderNotificationUtils;
import at.fenvaria.eventbert.ui.FavoritesFragment;
import at.fenvaria.eventbert.util.MyCookieHandler;
import at.fenvaria.eventbert.util.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

public class FavouriteSectionListAdapter extends ArrayAdapter<FavouriteListItem> {

    private final Context context;

    private final LayoutInflater mInflater;
    private final FavoritesFragment fragment;

    /**
     * After each deletion this is replaced by a copy without the deleted row. Separator checks and
     * delete lookups read from it.
     */
    private List<FavouriteListItem> favorites;

    public enum RowType {
        LIST_ITEM,
        HEADER_ITEM
    }

    /**
     * These equal the RowType ordinals (LIST_ITEM 0, HEADER_ITEM 1), so the item view types, the
     * switch in getView and getViewTypeCount agree.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;

    public FavouriteSectionListAdapter(Context context, List<FavouriteListItem> items, FavoritesFragment fragment) {
        super(context, 0, items);

        this.context = context;
        this.favorites = items;
        mInflater = LayoutInflater.from(context);
        this.fragment = fragment;
    }


    /**
     * There are two row kinds, so the ListView keeps a separate recycle pool for each and never
     * hands a header view to an entry row or the reverse.
     */
    @Override
    public int getViewTypeCount() {
        return RowType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        // The item decides its own type, which must be 0 or 1 to stay below getViewTypeCount.
        return getItem(position).getViewType();
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        int type = getItemViewType(position);

        ViewHolder holder;
        // A missing view is inflated by type. A recycled view already has the matching layout,
        // because its type equals this position's type.
        if (view == null) {
            holder = new ViewHolder();

            switch (type) {
                case TYPE_ITEM:
                    view = mInflater.inflate(R.layout.favourite_cell_entry, null);

                    setDeleteDialog(view, position);

                    holder.View = getItem(position).getView(mInflater, view);
                    // Example: for [header, A, B, header, C], A at 1 shows a line because B is an
                    // entry, B at 2 shows none because a header follows, and C at 4 is last. Fresh
                    // rows only turn the line on and rely on the layout's default otherwise.
                    if (position < favorites.size() - 1 && favorites.get(position + 1).getViewType() == TYPE_ITEM) {
                        // draw a separator line under current item
                        holder.View.findViewById(R.id.separator).setVisibility(View.VISIBLE);
                    }

                    break;
                case TYPE_SEPARATOR:
                    view = mInflater.inflate(R.layout.favourite_section_header, null);
                    holder.View = getItem(position).getView(mInflater, view);
                    break;
            }
            view.setTag(holder);
        } else {
            // A recycled row may have shown a separator for a different position and carries that
            // position's delete listener, so both are set again here.
            holder = (ViewHolder) view.getTag();
            holder.View = getItem(position).getView(mInflater, view);
            if (type == TYPE_ITEM) {
                setDeleteDialog(view, position);
                holder.View.findViewById(R.id.separator).setVisibility(position < favorites.size() - 1 && favorites.get(position + 1).getViewType() == TYPE_ITEM ? View.VISIBLE : View.GONE);
            }
        }
        return view;
    }

    /**
     * The click handler keeps the pos given at bind time, which is why recycled rows must rebind
     * it.
     */
    private void setDeleteDialog(View view, int pos) {

        ImageView imageView = view.findViewById(R.id.deleteButton);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                dialog.setTitle(R.string.delete_dialog_title);
                dialog.setMessage(R.string.delete_dialog_message);
                dialog.setNegativeButton(R.string.delete_dialog_negativ_button, null);
                dialog.setPositiveButton(R.string.delete_dialog_positiv_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This works on a copy and reads pos from it. The row at pos must be a
                        // FavouriteSectionItem, or the cast throws.
                        ArrayList<FavouriteListItem> tmpList = new ArrayList<>(favorites);

                        FavoriteReference favoriteReference = ((FavouriteSectionItem) tmpList.get(pos)).toFavoriteReference();
                        // The reminder notification and the cookie for this favorite are cleared
                        // before it leaves the list.
                        ReminderNotificationUtils.Companion.cancelNotification(favoriteReference, context);
                        MyCookieHandler.INSTANCE.setEmptyCookie(favoriteReference, context);
                        tmpList.remove(pos);
                        favorites = tmpList;

                        // remove header items
                        ArrayList<FavoriteReference> tmpFavRef = new ArrayList<>();
                        for (int i = 0; i<tmpList.size(); i++) {
                            if (tmpList.get(i).getViewType() == RowType.LIST_ITEM.ordinal()) {
                                tmpFavRef.add(((FavouriteSectionItem) tmpList.get(i)).toFavoriteReference());
                            }
                        }

                        PreferenceHelper.Companion.saveFavorites(context, tmpFavRef);
                        fragment.updateListView();
                        // This check comes after the fragment refresh and reads this adapter's
                        // field list. The tutorial appears only when that list is null or empty.
                        if (FavouriteSectionListAdapter.this.favorites == null || FavouriteSectionListAdapter.this.favorites.isEmpty())
                            fragment.showFavoriteTutorial(fragment.getView());
                    }
                });
                dialog.show();
            }
        });
    }

    static class ViewHolder { // pattern for speeding up list
        View View;
    }
}
