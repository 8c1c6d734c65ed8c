package libs.com.blissapplications.android.views.sectionedlist;

/**
 * One row of a sectioned list: the row's object and the title of the section it belongs to.
 */
public class SectionListItem {

    public Object item;
    public String section;

    public SectionListItem(Object item, String section) {
        this.item = item;
        this.section = section;
    }
}
