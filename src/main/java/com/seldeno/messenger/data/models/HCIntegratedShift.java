/*
 * Shift model whose description and tag are plain string fields of its JSON data; reading a
 * missing or null field gives an empty string.
 */
package com.seldeno.messenger.data.models;

import org.json.JSONObject;

public class HCIntegratedShift extends HCBase {
    public HCIntegratedShift() {
        super();
    }

    public HCIntegratedShift(String json_str) {

        super(json_str);
    }

    public HCIntegratedShift(JSONObject json_object) {
        super(json_object);
    }

    public String getDescription() {
        return getStringField("description");
    }

    public String getTag() {
        return getStringField("tag");
    }

    public void setDescription(String description) {
        setStringField("description", description);
    }

    @Override
    public void setJson_data(JSONObject json_data) {
        // Delegates to HCBase, so incoming keys are merged into the existing data rather than
        // replacing it.
        super.setJson_data(json_data);
    }

    public void setTag(String tag) {
        setStringField("tag", tag);
    }
}
