package com.seldeno.messenger.data.models;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ServerApi;
import unnamed.SessionManager;

/**
 * A signed-in account as kept across restarts: the part of the user's profile that the account lists,
 * banners and sign-in screens show (id, e-mail, name, institution, photo).
 */
public class HCAccount extends HCBase {

    // region Creation

    public HCAccount(JSONObject json) {
        super(json);
    }

    public HCAccount(HCProfile profile) {
        try {
            JSONObject json = getJson_data();
            json.put(BASE_ID, profile.get_id());
            json.put("email", profile.getEmailAddress());
            json.put("first_name", profile.getFirstName());
            json.put("last_name", profile.getLastName());
            json.put("image_id", profile.getJson_data().optString("image_id"));
            JSONObject institution = new JSONObject();
            institution.put("iid", profile.getInstitutionID());
            institution.put("iname", profile.getInstitutionName());
            institution.put("ishort", profile.getInstitutionNameShort());
            json.put("profile", institution);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // endregion

    // region Getters

    public String getEmailAddress() {
        return getStringField("email");
    }

    public String getFullName() {
        return getStringField("first_name") + " " + getStringField("last_name");
    }

    // null until the institutions are loaded
    public HCInstitution getInstitution() {
        return HCInstitution.getInstitution(getMasterInstitutionID());
    }

    public String getInstitutionShortName() {
        return getStringSubfield("profile", "ishort");
    }

    // signed in: the auth cookie holds the user and the user's store is open
    public boolean getIsAuthorizedAccount() {
        return ServerApi.getAuthUserIds().contains(get_id()) && SessionManager.get(get_id()) != null;
    }

    public boolean getIsCurrentAccount() {
        return get_id().equals(SessionManager.getCurrentProfileId());
    }

    public String getMasterInstitutionID() {
        return HCInstitution.getMasterIID(getStringSubfield("profile", "iid"));
    }

    public String getProfileImageName() {
        String imageName = "";
        String imageId = getStringField("image_id");
        if (imageId.length() > 0) {
            imageName = imageId + "_profile.png";
        }
        return imageName;
    }

    // endregion
}
