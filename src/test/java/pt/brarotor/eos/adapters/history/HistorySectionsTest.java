package pt.brarotor.eos.adapters.history;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import libs.com.blissapplications.android.views.sectionedlist.SectionListItem;
import pt.brarotor.eos.R;

/** The history lists' sections: a section row heads each run of rows with the same title. */
@RunWith(RobolectricTestRunner.class)
public class HistorySectionsTest {

    @Test
    public void aSectionRowHeadsEachRunOfEqualTitles() {
        Context context = RuntimeEnvironment.getApplication();
        SectionListItem may1 = new SectionListItem("p1", "Maio 2024"), may2 = new SectionListItem("p2", "Maio 2024"),
                april = new SectionListItem("p3", "Abril 2024"), mayAgain = new SectionListItem("p4", "Maio 2024");
        SectionHeaderAdapter sections = new SectionHeaderAdapter(LayoutInflater.from(context),
                new PaymentAdapter(context, Arrays.asList(may1, may2, april, mayAgain)));

        assertEquals(7, sections.getCount());
        Object[] expected = {"Maio 2024", may1, may2, "Abril 2024", april, "Maio 2024", mayAgain};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], sections.getItem(i));
            assertEquals(!(expected[i] instanceof String), sections.isEnabled(i));
        }
        assertEquals("Abril 2024", ((TextView) sections.getView(3, null, null).findViewById(R.id.title)).getText().toString());
    }
}
