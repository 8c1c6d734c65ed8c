/*
 * Supplies the header rows for the history's sectioned lists on top of a base ListAdapter. It
 * inflates a header layout for each section and writes the section title into it.
 */
package pt.brarotor.eos.adapters.history;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListAdapter;

import libs.com.blissapplications.android.views.sectionedlist.SectionListAdapter;

import pt.brarotor.eos.R;
import pt.brarotor.eos.utils.TextViewPlus;

public class SectionHeaderAdapter extends SectionListAdapter {

    private final ListAdapter adapter;

    public SectionHeaderAdapter(LayoutInflater inflater, ListAdapter base) {
        super(inflater, base);
        this.adapter = base;
    }

    @Override
    protected View createSectionView() {
        // Uses the inflater passed to the superclass and inflates the header without a parent.
        return inflater.inflate(R.layout.menu_historic_list_section_view, null);
    }

    @Override protected void bindSectionView(String title, View row) {
        final TextViewPlus text = (TextViewPlus) row.findViewById(R.id.title);
        // setText runs only when the shown text differs from the title, so a header that already
        // shows it is left untouched.
        if (text.getText() != null && !text.getText().equals(title)) {
            text.setText(title);
        }
    }
}
