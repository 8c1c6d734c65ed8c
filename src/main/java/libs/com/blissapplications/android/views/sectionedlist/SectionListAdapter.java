package libs.com.blissapplications.android.views.sectionedlist;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.HashMap;
import java.util.Map;

/**
 * Wraps an adapter whose items are SectionListItems and puts a section row before each run of
 * items with the same section title. Positions here count the section rows too; section rows
 * are not enabled, and getItem gives their title.
 */
public abstract class SectionListAdapter extends BaseAdapter {

    protected final LayoutInflater inflater;
    private final ListAdapter linkedAdapter;
    /**
     * Position of each section row → its title.
     */
    private final Map<Integer, String> sectionPositions = new HashMap<Integer, String>();
    /**
     * Position of each item row → its position in the linked adapter.
     */
    private final Map<Integer, Integer> itemPositions = new HashMap<Integer, Integer>();
    private int count;

    public SectionListAdapter(LayoutInflater inflater, ListAdapter linkedAdapter) {
        this.inflater = inflater;
        this.linkedAdapter = linkedAdapter;
        linkedAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                updateSections();
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                updateSections();
                notifyDataSetInvalidated();
            }
        });
        updateSections();
    }

    /**
     * A new section row starts whenever the title differs from the previous item's.
     */
    private void updateSections() {
        sectionPositions.clear();
        itemPositions.clear();
        String currentSection = null;
        int position = 0;
        for (int i = 0; i < linkedAdapter.getCount(); i++) {
            SectionListItem item = (SectionListItem) linkedAdapter.getItem(i);
            if (position == 0 || !sameSection(currentSection, item.section)) {
                currentSection = item.section;
                sectionPositions.put(position, currentSection);
                position++;
            }
            itemPositions.put(position, i);
            position++;
        }
        count = position;
    }

    private static boolean sameSection(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private boolean isSection(int position) {
        return sectionPositions.containsKey(position);
    }

    /**
     * A new, unbound section row.
     */
    protected abstract View createSectionView();

    /**
     * Shows the section title in a row made by createSectionView.
     */
    protected abstract void bindSectionView(String section, View view);

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int position) {
        if (isSection(position)) {
            return sectionPositions.get(position);
        }
        return linkedAdapter.getItem(itemPositions.get(position));
    }

    @Override
    public long getItemId(int position) {
        if (isSection(position)) {
            return position;
        }
        return linkedAdapter.getItemId(itemPositions.get(position));
    }

    @Override
    public int getViewTypeCount() {
        return linkedAdapter.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (isSection(position)) {
            return linkedAdapter.getViewTypeCount();
        }
        return linkedAdapter.getItemViewType(itemPositions.get(position));
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        if (isSection(position)) {
            return false;
        }
        return linkedAdapter.isEnabled(itemPositions.get(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (isSection(position)) {
            View sectionView = convertView != null ? convertView : createSectionView();
            bindSectionView(sectionPositions.get(position), sectionView);
            return sectionView;
        }
        return linkedAdapter.getView(itemPositions.get(position), convertView, parent);
    }
}
