/*
 * Models a patient record backed by JSON through HCBase. getGqlParams lists the fields a query
 * should request, and these match the getters here. A patient counts as known when its id field is
 * non-empty, and getDisplayName wraps unknown names in quotes. The thread id list starts empty and
 * is returned mutable to callers.
 */
package com.seldeno.messenger.data.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class HCPatient extends HCBase {

    private final List<String> mThreadIds = new ArrayList<>();

    public HCPatient(JSONObject json_data) {
        super(json_data);
    }

    public HCPatient(String jsonData) {
        super(jsonData);
    }

    public static String getGqlParams() {
        return "id name sex dob pid is_watched";
    }

    public String getAgeAndDob() {
        return getStringField("dob");
    }

    public String getDisplayName() {
        if (this.isKnown()) {
            return this.getName();
        } else {
            // For example, a patient named Smith with an empty id displays as "Smith" with quotes.
            return "\"" + this.getName() + "\"";
        }
    }

    public boolean getIsWatched() {
        return getBooleanField("is_watched");
    }

    public String getName() {
        return getStringField("name");
    }

    public String getPid() {
        return getStringField("pid");
    }

    @Override
    public String getRefType() {
        return "patient";
    }

    public String getSex() {
        return getStringField("sex");
    }

    public List<String> getThreadIds() {
        return mThreadIds;
    }

    @Override
    public String get_id() {
        return getIdField("id");
    }

    public boolean isKnown() {
        return !this.getStringField("id").isEmpty();
    }

    public void setIsWatched(boolean value) {
        if (value) {
            setBooleanField("is_watched", true);
        } else {
            // Unwatching removes the key rather than storing false.
            this.getJson_data().remove("is_watched");
        }
    }
}
