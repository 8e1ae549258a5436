/*
 * Groups items under a section name and numeric ID. getItems returns the live list, so callers
 * fill a section by adding to that list directly.
 */
package com.seldeno.messenger.data.models;

import java.util.ArrayList;
import java.util.List;

public class HCTableSection<T> {

    private long mID;
    private String mName;
    private final ArrayList<T> mItems = new ArrayList<>();

    public long getID() {
        return mID;
    }

    public List<T> getItems() {
        return mItems;
    }

    public String getName() {
        return mName;
    }

    public void setID(long id) {
        mID = id;
    }

    public void setName(String name) {
        mName = name;
    }
}
