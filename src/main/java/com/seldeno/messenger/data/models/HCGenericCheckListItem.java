/*
 * A mutable row model holding an id, title, subtitle and a free-form tag, all set through setters,
 * plus a selected flag for the row's check state.
 */
package com.seldeno.messenger.data.models;

/**
 * A row of the admin pickers' check list (an institute, a service team, a specialty or a title).
 */
public class HCGenericCheckListItem {
    private String id;
    private String title;
    private String subTitle;
    private String tag;
    /**
     * Defaults to false, so a newly built row starts unchecked until setSelected(true) is called.
     */
    private boolean selected;

    public String getId() {
        return id;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getTag() {
        return tag;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
