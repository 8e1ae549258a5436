/*
 * Read-only view over one search match JSON object. A missing field gives null from
 * getJSONObjectField and an empty string from getStringField, so hasField is the way to tell
 * absence from an empty value.
 */
package com.seldeno.messenger.data.models;

import org.json.JSONObject;

public class HCSearchMatch {

    private final JSONObject json_data;

    public HCSearchMatch(JSONObject json_data) {
        this.json_data = json_data;
    }

    public JSONObject getJSONObjectField(String field) {
        return json_data.optJSONObject(field);
    }

    public String getStringField(String field) {
        return json_data.optString(field);
    }

    public boolean hasField(String field) {
        return json_data.has(field);
    }
}
