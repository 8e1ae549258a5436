/*
 * Wraps a role's JSON record and reads its description, tag, role type, removal flag and user ID
 * list through the HCBase field helpers. getRecipients turns the user IDs into profiles through a
 * SessionManager and caches them in mCachedRecipients. setJson_data clears that cache, so the next
 * call rebuilds it from the new data. getRecipientNamesMaxNames then formats those profiles into a
 * display string.
 */
package com.seldeno.messenger.data.models;

import com.seldeno.messenger.R;
import com.seldeno.messenger.util.JsonUtils;
import com.seldeno.messenger.util.HighlightUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.SessionManager;

/**
 * Wraps a JSONObject containing data for a role
 */
public class HCRole extends HCBase {

    public static final String REF_TYPE = "role";
    public static final String ROLE_TYPE_INTEGRATED = "integrated";
    public static final String ROLE_TYPE_RESTRICTED = "restricted";

    /**
     * Null means not yet built. getRecipients fills it once, and only setJson_data resets it.
     */
    private ArrayList<HCProfile> mCachedRecipients;

    public HCRole() {
    }

    public HCRole(String jsonData) {
        super(jsonData);
    }

    public HCRole(JSONObject json) {
        super(json);
    }

    public int getAvatarDrawable() {
        return R.drawable.avatar_on_call;
    }

    public String getName() {
        return getStringField("description");
    }

    public CharSequence getNameWithHighlights(JSONObject highlights, int color) {
        return HighlightUtils.highlightField(highlights, "data.description", getName(), color);
    }

    public int getNumRecipients() {
        return getArrayFieldSize("user_ids");
    }

    /**
     * Each user_ids entry goes through JsonUtils.getIdValue. A missing array yields an empty list.
     * A JSONException ends the loop, and the IDs gathered so far are returned.
     */
    public ArrayList<String> getRecipientIDs() {
        ArrayList<String> results = new ArrayList<>();
        try {
            JSONArray jsonArray = getJson_data().optJSONArray("user_ids");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    String recipientId = JsonUtils.getIdValue(jsonArray.get(i));
                    results.add(recipientId);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return results;
    }

    /**
     * With exactly one resolved profile the full name is shown. Any other count, zero included,
     * goes to HCBase.getCommaSeparatedList with the getter name and maxNames, and only the first
     * element of the returned pair is used.
     */
    public String getRecipientNamesMaxNames(SessionManager session, int maxNames) {
        ArrayList<HCProfile> profiles = getRecipients(session);
        String nameString;
        if (profiles.size() == 1) {
            nameString = profiles.get(0).getFullName();
        } else {
            nameString = HCBase.getCommaSeparatedList(profiles, "getFirstNameLastInitial", maxNames).first;
        }
        return nameString;
    }

    /**
     * Profiles the session cannot find are skipped, so the list can be shorter than
     * getNumRecipients. The list is built on the first call only, so a later call with a different
     * session returns the same cached list.
     */
    public ArrayList<HCProfile> getRecipients(SessionManager session) {
        if (mCachedRecipients == null) {
            mCachedRecipients = new ArrayList<>();
            ArrayList<String> ids = getRecipientIDs();
            for (String userId : ids) {
                HCProfile recipient = session.findProfile(userId);
                if (recipient != null) {
                    mCachedRecipients.add(recipient);
                }
            }
        }
        return mCachedRecipients;
    }

    @Override
    public String getRefType() {
        return REF_TYPE;
    }

    public String getTag() {
        return getStringField("tag");
    }

    public String getType() {
        return getStringField("role_type");
    }

    /**
     * The ID is the description, so two roles with the same description share an ID.
     */
    @Override
    public String get_id() {
        return getName();
    }

    public boolean isRoleRemoved() {
        return getBooleanField("is_role_removed");
    }

    @Override
    public void setJson_data(JSONObject json_data) {
        super.setJson_data(json_data);

        // reset the cached values
        mCachedRecipients = null;
    }

    public void setName(String name) {
        setStringField("description", name);
    }

    public void setRoleRemoved(boolean roleRemoved) {
        setBooleanField("is_role_removed", roleRemoved);
    }

    public void setTag(String tag) {
        setStringField("tag", tag);
    }

    public void setType(String type) {
        setStringField("role_type", type);
    }

    @Override
    public String toString() {
        return getName();
    }
}
