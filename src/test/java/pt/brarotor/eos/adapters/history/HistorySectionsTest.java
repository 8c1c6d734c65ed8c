/*
 * Checks the payment history list when it is wrapped by SectionHeaderAdapter, which puts a title
 * row in front of each run of consecutive items that share the same section title. The first test
 * checks the count, the item at each position, whether each position is enabled, and the text of a
 * header view. The second test reuses one payment row for another payment and checks that the card
 * number and date views are cleared.
 */
package pt.brarotor.eos.adapters.history;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import libs.com.blissapplications.android.views.sectionedlist.SectionListItem;
import pt.brarotor.eos.R;
import pt.brarotor.eos.data.models.EOSPayment;

/** The history lists: a section row heads each run of rows with the same title; a recycled row shows only its own data. */
@RunWith(RobolectricTestRunner.class)
public class HistorySectionsTest {

    @Test
    public void aSectionRowHeadsEachRunOfEqualTitles() {
        Context context = RuntimeEnvironment.getApplication();
        // The titles run Maio, Maio, Abril, Maio. Maio appears again after Abril, so it starts a
        // new run.
        SectionListItem may1 = new SectionListItem("p1", "Maio 2024"), may2 = new SectionListItem("p2", "Maio 2024"),
                april = new SectionListItem("p3", "Abril 2024"), mayAgain = new SectionListItem("p4", "Maio 2024");
        SectionHeaderAdapter sections = new SectionHeaderAdapter(LayoutInflater.from(context),
                new PaymentAdapter(context, Arrays.asList(may1, may2, april, mayAgain)));

        // Four items plus three headers, one for each run, make seven positions.
        assertEquals(7, sections.getCount());
        Object[] expected = {"Maio 2024", may1, may2, "Abril 2024", april, "Maio 2024", mayAgain};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], sections.getItem(i));
            // Header positions return their title string and are disabled. Item positions return
            // the SectionListItem and are enabled.
            assertEquals(!(expected[i] instanceof String), sections.isEnabled(i));
        }
        // Position 3 is the Abril header. Its view shows the title in R.id.title.
        assertEquals("Abril 2024", ((TextView) sections.getView(3, null, null).findViewById(R.id.title)).getText().toString());
    }

    /** A payment row recycled for a payment with no card and no readable date shows neither of the other payment's. */
    @Test
    public void aRecycledPaymentRowShowsOnlyItsOwnCardAndDate() {
        Gson gson = new Gson();
        EOSPayment byCard = gson.fromJson("{amount:0.8,currency:'EUR',datetime:{date:'2024-05-02T10:00:00+0000'},"
                + "pay_document:{card_token:'ct',number:'**** 1111',exp_date:'1230',type:'VISA'}}", EOSPayment.class);
        // This payment has no pay_document, and its date string is empty, so there is neither a
        // card nor a readable date to show.
        EOSPayment other = gson.fromJson("{amount:30,currency:'EUR',datetime:{date:''}}", EOSPayment.class);
        PaymentAdapter payments = new PaymentAdapter(RuntimeEnvironment.getApplication(),
                Arrays.asList(new SectionListItem(byCard, "Maio 2024"), new SectionListItem(other, "Maio 2024")));
        // The row filled for the card payment is reused for the other payment. Both views must
        // then be empty strings.
        View row = payments.getView(1, payments.getView(0, null, null), null);
        assertEquals("", ((TextView) row.findViewById(R.id.card_number)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.date)).getText().toString());
    }
}
