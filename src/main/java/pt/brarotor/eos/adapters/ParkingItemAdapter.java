/*
 * Binds one of two row kinds, chosen by the class of the list's first element: menu rows from
 * ListItemData or stay duration rows from EOSStrippedParkingStay. Menu rows mirror each item's
 * selectable, checked and visible flags in the icon, switch and opacity, and report taps to the
 * optional PageSelectionListener with the item's index. Duration rows show the charged duration,
 * an end time shifted by the stored server time difference, and the cost; the row whose cost
 * equals the selected cost is marked. setItems and setSelectedCost replace that state and trigger
 * a redraw.
 */
package pt.brarotor.eos.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rey.material.widget.Switch;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pt.brarotor.eos.R;
import pt.brarotor.eos.adapters.holders.SettingsRowHolder;
import pt.brarotor.eos.adapters.holders.TripleTextIconHolder;
import pt.brarotor.eos.adapters.listeners.PageSelectionListener;
import pt.brarotor.eos.adapters.items.ListItemData;
import pt.brarotor.eos.data.models.EOSStrippedParkingStay;
import pt.brarotor.eos.storage.PreferencesStore;
import pt.brarotor.eos.utils.CountryHelper;
import pt.brarotor.eos.utils.DateTimeUtils;

/**
 * Adapter that lists either menu items or parking stay durations.
 */
public class ParkingItemAdapter extends BaseAdapter {

    private Context context;
    /**
     * A private copy of the caller's list, so later changes to the caller's list are not seen
     * until setItems.
     */
    private List<?> items;
    /**
     * Prepended to every formatted duration; it is empty when the listener-only constructor is
     * used.
     */
    private String durationPrefix;
    /**
     * Cost whose duration row is marked; it starts at 0.0, so only a row costing 0 is marked
     * before setSelectedCost.
     */
    private Double selectedCost;
    /**
     * May be null; taps then only toggle switches on selectable rows.
     */
    private PageSelectionListener listener;

    public ParkingItemAdapter(Context context, List<?> items, PageSelectionListener listener, String prefix) {
        this.context = context;
        this.items = new ArrayList<>(items);
        this.listener = listener;
        this.selectedCost = 0.0D;
        this.durationPrefix = prefix;
    }

    public ParkingItemAdapter(Context context, List<?> items, PageSelectionListener listener) {
        this(context, items, listener, "");
    }

    public ParkingItemAdapter(Context context, List<?> items, String prefix) {
        this(context, items, null, prefix);
    }

    @Override
    public int getCount() { return items.size(); }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The type of the first element decides which kind of row is bound
        if (items.get(0) instanceof ListItemData) {
            convertView = bindProduct((ListItemData) items.get(position), convertView);
        } else if (items.get(0) instanceof EOSStrippedParkingStay) {
            convertView = bindStay((EOSStrippedParkingStay) items.get(position), convertView);
        }

        return convertView;

    }


    /**
     * Get a View that displays a product
     *
     */
    private View bindProduct(final ListItemData product, View convertView) {

        SettingsRowHolder rowHolder;

        if (convertView == null) {

            convertView = LayoutInflater.from(context).inflate(R.layout.menu_parking_new_list_item, null);

            rowHolder = new SettingsRowHolder();

            rowHolder.icon = (ImageView) convertView.findViewById(R.id.menu_parking_list_item_ImageView);
            rowHolder.title = (TextView) convertView.findViewById(R.id.menu_parking_list_item_title_TextViewPlus);
            rowHolder.subtitle = (TextView) convertView.findViewById(R.id.menu_parking_list_item_value_title_TextViewPlus);
            rowHolder.value = (TextView) convertView.findViewById(R.id.menu_parking_list_item_value_subtitle_TextViewPlus);
            rowHolder.badgeIcon = (ImageView) convertView.findViewById(R.id.menu_parking_list_item_arrow_ImageView);
            rowHolder.toggle = (Switch) convertView.findViewById(R.id.menu_parking_list_item_Switch);
            rowHolder.container = (LinearLayout) convertView.findViewById(R.id.menu_parking_list_item_txt_container_right_LinearLayout);

            convertView.setTag(rowHolder);

        } else {
            rowHolder = (SettingsRowHolder) convertView.getTag();
        }

        // The item's index serves both as the icon's background drawable resource and as the value
        // passed to the listener.
        rowHolder.icon.setBackgroundResource(product.getIndex());

        if (product.isSelectable()) {

            // A weight of 1 lets the title take the space freed when the right-hand container is
            // hidden below.
            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) rowHolder.title.getLayoutParams();
            param.weight = 1.0f;
            rowHolder.title.setLayoutParams(param);

            rowHolder.container.setVisibility(View.GONE);
            // For selectable rows the icon follows the checked flag.
            rowHolder.icon.setSelected(product.isChecked());

        } else {

            // A row recycled from a selectable one gets the layout's title weight and container back.
            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) rowHolder.title.getLayoutParams();
            param.weight = 0.0f;
            rowHolder.title.setLayoutParams(param);

            rowHolder.container.setVisibility(View.VISIBLE);
            // Non-selectable rows mark the icon when their subtitle has text, so getSubtitle must
            // not return null.
            rowHolder.icon.setSelected(!product.getSubtitle().isEmpty());

        }

        rowHolder.title.setText(product.getTitle());
        rowHolder.subtitle.setText(product.getSubtitle());
        rowHolder.value.setText(product.getDetail());

        // Final copy so the listeners below can reach this row's views.
        final SettingsRowHolder finalHolder = rowHolder;

        // Set before setChecked below, so any change that call reports goes to this row's current
        // item rather than the item a recycled row showed before.
        rowHolder.toggle.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Switch switchView, boolean isChecked) {
                product.setChecked(isChecked);
                // Only a selectable row's icon follows its switch; the others follow their subtitle.
                if (product.isSelectable()) {
                    finalHolder.icon.setSelected(isChecked);
                }
            }
        });

        rowHolder.toggle.setChecked(product.isChecked());
        // The badge copies the icon's state, which was just set from the checked flag or the
        // subtitle.
        rowHolder.badgeIcon.setSelected(rowHolder.icon.isSelected());
        rowHolder.value.setVisibility(product.getDetail().isEmpty() ? View.GONE : View.VISIBLE);
        rowHolder.badgeIcon.setVisibility(product.isSelectable() ? View.GONE : View.VISIBLE);
        rowHolder.toggle.setVisibility(product.isSelectable() ? View.VISIBLE : View.GONE);

        // Hidden items stay listed but are dimmed to half opacity and disabled; the click handler
        // also checks isVisible before notifying the listener.
        convertView.setAlpha(product.isVisible() ? 1.0f : 0.5f);
        convertView.setEnabled(product.isVisible());

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener && product.isVisible()) {
                    listener.onIndexSelected(product.getIndex());
                }
                // Tapping anywhere on a selectable row flips its switch, which then updates the
                // item and icon through the checked listener.
                if (product.isSelectable()) {
                    finalHolder.toggle.setChecked(!finalHolder.toggle.isChecked());
                }
            }
        });

        return convertView;

    }

    private View bindStay(EOSStrippedParkingStay item, View convertView) {

        TripleTextIconHolder holder;

        if (convertView == null) {

            convertView = LayoutInflater.from(context).inflate(R.layout.menu_parking_new_duration_list_item, null);

            holder = new TripleTextIconHolder();

            holder.primaryText = (TextView) convertView.findViewById(R.id.menu_new_parking_duration_list_item_duration_TextViewPlus);
            holder.secondaryText = (TextView) convertView.findViewById(R.id.menu_new_parking_duration_list_item_expiration_TextViewPlus);
            holder.tertiaryText = (TextView) convertView.findViewById(R.id.menu_new_parking_duration_list_item_cost_TextViewPlus);
            holder.icon = (ImageView) convertView.findViewById(R.id.menu_new_parking_duration_list_item_selector_ImageView);

            convertView.setTag(holder);

        } else {

            holder = (TripleTextIconHolder) convertView.getTag();

        }

        // The label uses the charged duration in seconds, while the end time below uses the real
        // duration.
        holder.primaryText.setText(durationPrefix + DateTimeUtils.getInstance().formatDuration(item.getChargedDurationInSeconds()));

        final Date startDate = item.getFareData().getDateStart();
        final long duration = item.getRealDuration();

        // The end time is the fare start plus the real duration minus the server date difference,
        // all added to getTime milliseconds. Example: a 10:00 start, a 90-minute real duration and
        // a difference of 0 give 11:30.
        final Date endDate = new Date(startDate.getTime() + duration - PreferencesStore.getInstance().getServerDateDiff());
        String endDateStr = DateTimeUtils.getInstance().formatTime(endDate);

        boolean endsAfterMidnight = endDate.after(DateTimeUtils.nextOccurrenceOfHour(new Date(), 0));

        // The weekday is prefixed only when charged and real durations differ and the end passes
        // that hour-0 boundary, giving weekday, the "at" string, then the time; otherwise only the
        // time is shown.
        if (item.getChargedDuration() != item.getRealDuration() && endsAfterMidnight) {
            final String atSeparator = " " + context.getResources().getString(R.string.at) + " ";
            endDateStr = DateTimeUtils.getInstance().formatWeekday(endDate) + atSeparator + endDateStr;
        }

        final String until = context.getResources().getString(R.string.until) + " ";
        holder.secondaryText.setText(until + endDateStr);

        // Formatting follows each stay's own currency, so rows in different currencies format
        // independently.
        DecimalFormat decimalFormat = CountryHelper.getCurrencyFormat(item.getCurrency());
        holder.tertiaryText.setText(decimalFormat.format(item.getCost()));

        // The mark is based on cost, not position, so every row with the selected cost is marked.
        holder.icon.setSelected(item.getCost() == selectedCost.doubleValue());

        return convertView;
    }

    /**
     * Set the data source.
     */
    public void setItems(List<ListItemData> products) {
        // Copies the list; from then on every row is bound as a menu row.
        this.items = new ArrayList<>(products);
        notifyDataSetChanged();
    }

    /**
     * Set the selected cost.
     */
    public void setSelectedCost(Double selectedCost) {
        // Must not be null, because bindStay unboxes it for every duration row.
        this.selectedCost = selectedCost;
        notifyDataSetChanged();
    }

}
