/*
 * Wraps a saved recipient group record: its name, owner id, readable flag and list of member ids.
 * On the first call, getRecipients resolves the members to profiles through the session and caches
 * them. Replacing the JSON clears that cache, so the next call resolves the members again.
 * getRecipientNamesMaxNames builds its display string from those cached profiles.
 */
package com.seldeno.messenger.data.models;

import com.seldeno.messenger.util.JsonUtils;
import com.seldeno.messenger.util.HighlightUtils;
import com.amsconnectapp.messenger.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.SessionManager;

public class HCRecipientGroup extends HCBase {
    // region Fields

    public static final String REF_TYPE = "group";

    /**
     * Filled lazily by getRecipients. Member ids the session cannot find are dropped, so the list
     * can be shorter than getNumRecipients.
     */
    private ArrayList<HCProfile> mCachedRecipients;

    // endregion

    // region Creation

    public HCRecipientGroup() { }

    public HCRecipientGroup(String jsonData) {
        super(jsonData);
    }

    public HCRecipientGroup(JSONObject jsonObject) {
        super(jsonObject);
    }

    // endregion

    // region Getters

    public int getAvatarDrawable() {
        return R.drawable.user;
    }

    public String getName() {
        return getStringField("name");
    }

    public String getNameExtended() {
        // E.g. "Night team (4)", where the count is the number of stored ids, not of resolved
        // profiles.
        return getStringField("name") + " (" + getNumRecipients() + ")";
    }

    public CharSequence getNameWithHighlights(JSONObject highlights, int color) {
        return HighlightUtils.highlightField(highlights, "data.name", getName(), color);
    }

    public int getNumRecipients() {
        return getArrayFieldSize("recipient_ids");
    }

    public String getOwnerId() {
        return getIdField("user_id");
    }

    public ArrayList<String> getRecipientIDs() {
        final ArrayList<String> ids = new ArrayList<>();
        try {
            final JSONArray jsonArray = getJson_data().optJSONArray("recipient_ids");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // A parse failure ends the loop, and the ids read before it are still
                    // returned.
                    ids.add(JsonUtils.getIdValue(jsonArray.get(i)));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ids;
    }

    public String getRecipientNamesMaxNames(SessionManager sessionManager, int maxNames) {
        ArrayList<HCProfile> profiles = getRecipients(sessionManager);
        // A single member shows the full name; otherwise the shared helper lists first names with
        // last initials, capped at maxNames, and only the first part of its pair is used.
        if (profiles.size() == 1)
            return profiles.get(0).getFullName();
        else {
            return HCBase.getCommaSeparatedList(profiles, "getFirstNameLastInitial", maxNames).first;
        }
    }

    public ArrayList<HCProfile> getRecipients(SessionManager session) {
        // The cache is filled only once, so later calls with a different session get the same
        // list, and callers receive the cached list itself.
        if (mCachedRecipients == null) {
            mCachedRecipients = new ArrayList<>();
            for (String id : getRecipientIDs()) {
                HCProfile profile = session.findProfile(id);
                if (profile != null) {
                    mCachedRecipients.add(profile);
                }
            }
        }
        return mCachedRecipients;
    }

    @Override
    public String getRefType() {
        return REF_TYPE;
    }

    // endregion

    // region Predicates

    public boolean isEditable(SessionManager session) {
        // A group is editable only when message sending is enabled and the signed-in user owns it.
        if (!session.isMessageSendingEnabled()) {
            return false;
        }
        String ownerId = getOwnerId();
        return ownerId != null && session.getProfileId().equals(ownerId);
    }

    public boolean isVisibleToRecipients() {
        return getBooleanField("is_group_readable");
    }

    // endregion

    // region Setters

    @Override
    public void setJson_data(JSONObject json_data) {
        super.setJson_data(json_data);
        // Cleared after the parent stores the new data, so members are next resolved from the new
        // recipient ids.
        mCachedRecipients = null;
    }

    // endregion
}
