/*
 * Shows a menu of (drawable resource id, label) entries; any entry whose label matches the
 * more_options_menu_stub string becomes an empty 20dp spacer instead of an icon row. Icon rows
 * hide their second child when the next entry is a spacer or when they are the last row. Clicks
 * send the entry's key to an optional listener.
 */
package pt.brarotor.eos.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import libs.com.blissapplications.android.utils.DisplayUtils;

import pt.brarotor.eos.R;
import pt.brarotor.eos.adapters.holders.LabelIconRowHolder;
import pt.brarotor.eos.adapters.listeners.PageSelectionListener;

public class OptionsMenuAdapter extends BaseAdapter {

    // Adapter Objects
    private Context context;
    private List<Map.Entry<Integer, String>> items;

    private PageSelectionListener listener;

    public OptionsMenuAdapter(Context context, List<Map.Entry<Integer, String>> items, PageSelectionListener listener) {

        this.context = context;
        this.items = new ArrayList<>(items);
        this.listener = listener;
    }

    @Override
    public int getCount() {

        return items.size();
    }

    @Override
    public Object getItem(int position) {

        return items.get(position);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public int getViewTypeCount() {

        // Two view types let the list recycle spacer views and icon rows separately, so
        // getItemView never receives a spacer as convertView.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {

        // Matching uses the label text alone, so any real item whose label equals the stub string
        // is drawn as a spacer.
        return (items.get(position).getValue().equals(context.getString(R.string.more_options_menu_stub))) ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        if (getItemViewType(position) == 0) {
            v = getItemView(position, v);
        } else {
            v = getSpacerView(convertView);
        }

        return v;
    }

    private View getItemView(final int position, View convertView) {

        // Holder DataType
        LabelIconRowHolder holder;
        View v = convertView;

        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(context);

            v = vi.inflate(R.layout.global_menu_list_item_with_icon, null);

            holder = new LabelIconRowHolder();

            holder.icon = (ImageView) v.findViewById(R.id.global_menu_list_item_with_icon_ImageView);
            holder.label = (TextView) v.findViewById(R.id.global_menu_list_item_with_icon_TextViewPlus);

            v.setTag(holder);
        } else {
            holder = (LabelIconRowHolder) v.getTag();
        }

        // Set the icon and the label
        holder.icon.setBackgroundResource(items.get(position).getKey());

        holder.label.setText(items.get(position).getValue());

        ((ViewGroup) v).getChildAt(1).setVisibility(isFollowedByStub(position) ? View.GONE : View.VISIBLE);

        // The listener is read at click time and gets the entry's key, the icon resource integer,
        // not the position. A new click handler on every bind keeps recycled rows pointing at
        // their current entry.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onIndexSelected(items.get(position).getKey());
                }
            }
        });

        return v;
    }

    private View getSpacerView(View convertView) {

        View v = convertView;
        if (v == null) {
            // A plain View whose only setting is a fixed height of 20dp converted to pixels; it
            // carries no holder and no click handler.
            v = new View(context);

            // Set the height
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(context, 20.0F));

            v.setLayoutParams(params);
        }

        return v;
    }

    /**
     * Decides whether an icon row hides its second child. Example: for [A, B, stub, C], A keeps it
     * visible and B hides it because a stub follows. C hides it because reading position 4 throws
     * and the default true remains.
     */
    private boolean isFollowedByStub(int position) {

        boolean followedByStub = true;
        try {
            followedByStub = items.get(position + 1).getValue().equals(context.getString(R.string.more_options_menu_stub));
        } catch (Exception e) {
            // the last item has no following entry
        }
        return followedByStub;
    }

    public void setItems(List<Map.Entry<Integer, String>> items) {

        // Copies the new entries and refreshes, which re-evaluates view types and spacer
        // neighbours for every row.
        this.items = new ArrayList<Map.Entry<Integer, String>>(items);
        this.notifyDataSetChanged();
    }
}
