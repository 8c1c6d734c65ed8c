/*
 * Draws payment history rows with card number, amount and date. The row layout is inflated only
 * when no recycled view is given; its text views are kept in a holder stored as the view's tag, so
 * recycled rows skip the lookups. Rows whose item is not an EOSPayment are returned without being
 * filled.
 */
package pt.brarotor.eos.adapters.history;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

import libs.com.blissapplications.android.views.sectionedlist.SectionListItem;
import pt.brarotor.eos.R;
import pt.brarotor.eos.data.models.EOSCardInfoData;
import pt.brarotor.eos.data.models.EOSPayment;
import pt.brarotor.eos.utils.CountryHelper;
import pt.brarotor.eos.utils.TextViewPlus;

public class PaymentAdapter extends ArrayAdapter<SectionListItem>
{

    private final Context context;
    /**
     * The same list handed to ArrayAdapter; getView reads it by position.
     */
    private final List<SectionListItem> items;

    public PaymentAdapter(Context context, List<SectionListItem> items)
    {
        super(context, R.layout.menu_historic_payment_list_item, items);
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View rowView = convertView;
        PaymentViewHolder viewHolder;
        // Only a fresh row needs inflating and its views looking up; a recycled row brings its
        // holder in its tag.
        if (rowView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(context);
            rowView = inflater.inflate(R.layout.menu_historic_payment_list_item, parent, false);
            // cache view fields into the holder
            viewHolder = new PaymentViewHolder();
            viewHolder.cardNumber = (TextViewPlus) rowView.findViewById(R.id.card_number);
            viewHolder.cost = (TextViewPlus) rowView.findViewById(R.id.cost);
            viewHolder.date = (TextViewPlus) rowView.findViewById(R.id.date);
            // store the holder with the view.
            rowView.setTag(viewHolder);
        }
        else
        {
            // reuse the row view
            viewHolder = (PaymentViewHolder) rowView.getTag();
        }

        // Items that are not payments fall through and the row keeps whatever it showed before.
        SectionListItem item = items.get(position);
        if (item != null && item.item != null && item.item instanceof EOSPayment)
        {
            EOSPayment payment = (EOSPayment) item.item;
            EOSCardInfoData card = payment.getPayDocument();
            // The card number is cleared when the payment has no pay document.
            if (card != null)
            {
                viewHolder.cardNumber.setText(card.getNumber());
            }
            else
            {
                viewHolder.cardNumber.setText("");
            }

            // The format is chosen per payment, so one list can show amounts in different
            // currencies.
            final DecimalFormat currencyFormat = CountryHelper.getCurrencyFormat(payment.getCurrency());

            // The amount is written on every pass, so a reused row never keeps an old cost.
            viewHolder.cost.setText(currencyFormat.format(payment.getAmount()));
            Date paymentDate = payment.getDateTime();
            if (paymentDate != null)
            {
                // Day-month-year followed by hours and minutes. The date is cleared when the
                // payment has none.
                String date = DateFormat.format("dd-MM-yyyy kk:mm", paymentDate).toString();
                viewHolder.date.setText(date);
            }
            else
            {
                viewHolder.date.setText("");
            }
        }
        return rowView;
    }

    /**
     * View holder for the views we need access to
     */
    private static class PaymentViewHolder
    {
        TextViewPlus cardNumber;
        TextViewPlus cost;
        TextViewPlus date;
    }
}
