/*
 * Turns a flat list of notification inbox entries and section headers into ListView rows, using
 * the same two-type scheme as the favorites list but with no delete action. Each item reports its
 * own view type and fills the inflated or reused row. Entry rows show a bottom separator only when
 * the next row is also an entry.
 */
package at.fenvaria.eventbert.util.notification;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import at.fenvaria.eventbert.R;
import at.fenvaria.eventbert.ui.NotificationInboxFragment;

import java.util.List;

public class NotificationItemListAdapter extends ArrayAdapter<NotificationListViewItem> {

    private final Context context;

    private final LayoutInflater mInflater;
    private final NotificationInboxFragment fragment;

    /**
     * Used only to look ahead at the next row's type.
     */
    private List<NotificationListViewItem> notifications;

    public enum RowType {
        LIST_ITEM,
        HEADER_ITEM
    }

    /**
     * These equal the RowType ordinals, so the values the items return, the switch below and
     * getViewTypeCount of two stay consistent.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;

    public NotificationItemListAdapter(Context context, List<NotificationListViewItem> items, NotificationInboxFragment fragment) {
        super(context, 0, items);

        this.context = context;
        this.notifications = items;
        mInflater = LayoutInflater.from(context);
        this.fragment = fragment;
    }


    @Override
    public int getViewTypeCount() {
        return RowType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getViewType();
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        int type = getItemViewType(position);

        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();

            // New rows pick their layout by type. Headers and entries never share a recycled view,
            // since each type has its own pool.
            switch (type) {
                case TYPE_ITEM:
                    view = mInflater.inflate(R.layout.notification_item_cell, null);

                    holder.View = getItem(position).getView(mInflater, view);
                    // Fresh rows only turn the line on and rely on the layout's default for the
                    // off case. For example, in [header, X, Y], X shows a line and Y, being last,
                    // does not.
                    if (position < notifications.size() - 1 && notifications.get(position + 1).getViewType() == TYPE_ITEM) {
                        // draw a separator line under current item
                        holder.View.findViewById(R.id.separator).setVisibility(View.VISIBLE);
                    }

                    break;
                case TYPE_SEPARATOR:
                    view = mInflater.inflate(R.layout.notification_item_header, null);
                    holder.View = getItem(position).getView(mInflater, view);
                    break;
            }
            view.setTag(holder);
        } else {
            // A reused row may come from a position with a different neighbour, so the separator
            // is reset both ways below.
            holder = (ViewHolder) view.getTag();
            holder.View = getItem(position).getView(mInflater, view);
            if (type == TYPE_ITEM) {
                // draw a separator line under current item only if the next one is an item too
                boolean separator = position < notifications.size() - 1 && notifications.get(position + 1).getViewType() == TYPE_ITEM;
                holder.View.findViewById(R.id.separator).setVisibility(separator ? View.VISIBLE : View.GONE);
            }
        }
        return view;
    }

    static class ViewHolder { // pattern for speeding up list
        View View;
    }
}
