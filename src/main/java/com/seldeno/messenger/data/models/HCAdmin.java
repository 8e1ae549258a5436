package com.seldeno.messenger.data.models;

import org.json.JSONObject;

/**
 * An entry of the "admin" list that the session answer holds for the signed-in user.
 */
public class HCAdmin extends HCBase {

    public HCAdmin(JSONObject json) {
        super(json);
    }
}
