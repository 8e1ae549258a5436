/*
 * Gives a view over one user's status JSON, held by reference. The getters read from that object,
 * and setRead and setUnread write into the same object, which HCMessage.serialize emits as is.
 */
package com.seldeno.messenger.data.models;

import com.seldeno.messenger.util.JsonUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class HCMessageStatus {
    final JSONObject json_data;

    public HCMessageStatus(JSONObject status_json_data) {
        this.json_data = status_json_data;
    }

    public Date getTimeRead() {
        return JsonUtils.getDate(this.json_data, "time_read");
    }

    public String getUserId() {
        return JsonUtils.getIdString(this.json_data, "user_id");
    }

    public boolean isRead() {
        try {
            // A missing or non-string status key throws JSONException and counts as not read.
            return this.json_data.getString("status").contentEquals("read");
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void setRead() {
        try {
            // The exception is only printed, so a failed write leaves the status unchanged without
            // telling the caller.
            json_data.put("status", "read");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setUnread() {
        try {
            json_data.put("status", "unread");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
