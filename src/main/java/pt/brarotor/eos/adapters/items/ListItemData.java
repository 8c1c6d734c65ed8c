/*
 * Carries the values of one list row: a fixed index, title and selectable flag, plus a subtitle,
 * detail, checked and visible state that can change after creation. Each new item starts checked
 * and visible.
 */
package pt.brarotor.eos.adapters.items;

/**
 * @description Data holder used to display a selectable list row
 */
public class ListItemData
{
    private int index;
    private String title;
    private String subtitle;
    private String detail;
    private boolean selectable;
    private boolean checked;
    private boolean visible;

    public ListItemData(int index, String description, boolean selectable)
    {
        // The description becomes the title, and subtitle and detail start as empty strings rather
        // than null.
        this(index, description, "", "", selectable);
    }

    public ListItemData(int index, String title, String subtitle, String detail, boolean selectable)
    {
        this.index = index;
        this.title = title;
        this.subtitle = subtitle;
        this.detail = detail;
        this.selectable = selectable;
        // New items start checked even when they are not selectable.
        this.checked = true;
        this.visible = true;
    }

    public int getIndex()
    {
        return index;
    }

    public String getTitle()
    {
        return title;
    }

    public String getSubtitle()
    {
        return subtitle;
    }

    public void setSubtitle(String subtitle)
    {
        this.subtitle = subtitle;
    }

    public String getDetail()
    {
        return detail;
    }

    public void setDetail(String detail)
    {
        this.detail = detail;
    }

    public boolean isSelectable()
    {
        return selectable;
    }

    public boolean isChecked()
    {
        return checked;
    }

    public void setChecked(boolean checked)
    {
        this.checked = checked;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }
}
