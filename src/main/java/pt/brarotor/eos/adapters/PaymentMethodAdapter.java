/*
 * Lists payment cards, each paired with a selected flag, and switches between a browse mode
 * showing arrows and a selection mode showing radio marks. Flags start false and are flipped by
 * toggleSelection, and leaving selection mode clears them all. replaceCards rebuilds the pairs,
 * dropping any flags set before.
 */
package pt.brarotor.eos.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pt.brarotor.eos.R;
import pt.brarotor.eos.adapters.holders.DoubleLabelHolder;
import pt.brarotor.eos.data.models.EOSCardInfoData;
import pt.brarotor.eos.utils.DateTimeUtils;
import pt.brarotor.eos.utils.Pair;

/**
 * Adapter for payment cards with an optional selection mode.
 */
public class PaymentMethodAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * Each pair holds the selected flag first and the card second; getItem returns the whole pair.
     */
    private List<Pair<Boolean, EOSCardInfoData>> entries;
    /**
     * false shows arrows, true shows radio marks.
     */
    private boolean selectionMode;

    public PaymentMethodAdapter(Context context, List<EOSCardInfoData> cards) {

        inflater = LayoutInflater.from(context);
        // -1 matches no index, so every flag starts false.
        entries = createEntries(cards, -1);
        selectionMode = false;

    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        DoubleLabelHolder holder;

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.menu_account_payment_method_list_item, null);

            holder = new DoubleLabelHolder();
            holder.title = (TextView) convertView.findViewById(R.id.menu_account_payment_method_list_item_name_TextViewPlus);
            holder.subtitle = (TextView) convertView.findViewById(R.id.menu_account_payment_method_list_item_subname_TextViewPlus);
            holder.arrow = convertView.findViewById(R.id.menu_account_payment_method_list_item_arrow_ImageView);
            holder.radio = convertView.findViewById(R.id.menu_account_payment_method_list_item_radio_ImageView);

            convertView.setTag(holder);

        } else {
            holder = (DoubleLabelHolder) convertView.getTag();
        }

        EOSCardInfoData info = entries.get(position).getSecond();
        holder.title.setText(info.getNumber());

        // The subtitle is cleared when no expiration date exists.
        if (info.getExpirationDateValue() != null) {
            final String expirationDate = DateTimeUtils.getInstance().formatMonthYear(info.getExpirationDateValue());
            holder.subtitle.setText(expirationDate);
        } else {
            holder.subtitle.setText("");
        }

        // Both visibilities are set on every bind so recycled rows follow the current mode.
        holder.arrow.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
        holder.radio.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        // The radio state is set even while hidden, so it is already right when selection mode is
        // turned on.
        holder.radio.setSelected(entries.get(position).getFirst());

        return convertView;
    }

    /**
     * Creates a list of entries based on the cards. False is the default selected value.
     */
    private List<Pair<Boolean, EOSCardInfoData>> buildEntries(List<EOSCardInfoData> cards) {
        return createEntries(cards, -1);
    }

    /**
     * Only the card at index selectedItem is flagged true. Example: 3 cards with selectedItem 1
     * give false, true, false.
     */
    private List<Pair<Boolean, EOSCardInfoData>> createEntries(List<EOSCardInfoData> cards, int selectedItem) {
        List<Pair<Boolean, EOSCardInfoData>> list = new ArrayList<>();
        for (int i = 0; i < cards.size(); i++) {
            list.add(new Pair<>((i == selectedItem), cards.get(i)));
        }
        return list;
    }

    /**
     * Clear all selections
     */
    private void clearSelections() {
        for (int i = 0; i < entries.size(); i++) {
            entries.get(i).setFirst(false);
        }
    }

    /**
     * Replaces the cards data source
     */
    public void replaceCards(List<EOSCardInfoData> cards) {
        // The same list object is cleared and refilled rather than replaced.
        entries.clear();
        entries.addAll(buildEntries(cards));
        notifyDataSetChanged();
    }

    /**
     * Toggles the selection of a position. Negative positions are ignored.
     *
     * @param position item position
     */
    public void toggleSelection(int position) {
        if(position >= 0) {
            // Several positions can be selected at once, and toggling twice restores a flag; the
            // position must be below getCount.
            entries.get(position).setFirst(!entries.get(position).getFirst());
            notifyDataSetChanged();
        }
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        // Only leaving the mode clears the flags and calls notifyDataSetChanged; entering it
        // changes no row until the list is next redrawn.
        if (!selectionMode) {
            clearSelections();
            notifyDataSetChanged();
        }
    }

    /**
     * Determines if the list is in card selection mode.
     */
    public boolean isSelectionMode() {
        return selectionMode;
    }
}
