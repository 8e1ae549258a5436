/*
 * Wraps a user profile's JSON record, held by the HCBase parent, and gives typed reads of its
 * top-level fields, its nested "profile" object and its "status" object. The status object holds
 * the status code, roles, role types, coverage, auto-response settings, notifications and
 * integrated shifts. Private helpers fetch the status arrays and return null when the status
 * object is absent. List builders turn those arrays into HCRole, HCNotificationItem and
 * HCIntegratedShift objects and stop quietly at the first malformed entry. Three writes can change
 * the status: replacing the JSON, updating the status object and changing the shift schedule. Each
 * compares the values before and after and posts a user-status broadcast for this profile's id
 * only when something differed.
 */
package com.seldeno.messenger.data.models;

import android.text.TextUtils;
import android.util.Base64;

import com.seldeno.messenger.util.JsonUtils;
import com.seldeno.messenger.util.DataStoreBroadcastManager;
import com.seldeno.messenger.util.DateUtils;
import com.seldeno.messenger.util.HighlightUtils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.SessionManager;

public class HCProfile extends HCBase {

    public static final int APP_PIN_LENGTH = 4;
    /**
     * Values of the status object's auto-response mode; a missing mode is read as
     * AUTO_RESPONSE_DEFAULT by getAutoResponseMode.
     */
    public static final String AUTO_RESPONSE_CUSTOM = "custom";
    public static final String AUTO_RESPONSE_DEFAULT = "default";
    public static final String AUTO_RESPONSE_OFF = "disable";

    public static final int MAX_APP_PIN_ATTEMPTS = 5;
    /**
     * A coverage entry must carry this type for getCoverageId to accept it, and getRefType reports
     * it for profiles.
     */
    public static final String REF_TYPE = "cureatr";
    private static final String TAG = "HCProfile";
    private static final String USER_INTEGRATED_SERVICE_TAG = "integrated_st_tag";
    /**
     * Status codes are compared case-insensitively against the status object's "s" entry, and an
     * empty code also counts as available.
     */
    public static final String USER_STATUS_AVAILABLE = "available";
    public static final String USER_STATUS_BUSY = "busy";
    private static final String USER_STATUS_KEY = "status";
    public static final String USER_STATUS_OFF_SERVICE = "off";
    /**
     * Keys inside the "status" object; the short ones (c, r, r_type, s) hold coverage, role names,
     * role types and the status code.
     */
    private static final String USER_STATUS_SUBKEY_AUTO_RESPONSE_MESSAGE = "away_message";
    private static final String USER_STATUS_SUBKEY_AUTO_RESPONSE_MODE = "away_message_mode";
    private static final String USER_STATUS_SUBKEY_COVERAGE = "c";
    private static final String USER_STATUS_SUBKEY_ROLE = "r";
    private static final String USER_STATUS_SUBKEY_ROLE_NOTIFY = "role_notify";
    private static final String USER_STATUS_SUBKEY_ROLE_TYPE = "r_type";
    private static final String USER_STATUS_SUBKEY_SIGNED_OUT = "is_signed_out";
    private static final String USER_STATUS_SUBKEY_STATUS = "s";

    // region Creation

    public HCProfile(String jsonData) {
        super(jsonData);
    }

    public HCProfile(JSONObject json) {
        super(json);
    }

    // endregion

    // region JSON

    private JSONObject getJSONAccessGroupActions() {
        // Null when the record has no access-group action map, in which case the broadcast and
        // service-team checks report false.
        return getJson_data().optJSONObject("access_group_actions_map");
    }

    /**
     * Each status-array helper returns null when the status object is missing or when the key is
     * absent or not an array.
     */
    private JSONArray getJSONIntegratedShift() {
        JSONObject status = getJSONUserStatus();
        return status != null ? status.optJSONArray(USER_INTEGRATED_SERVICE_TAG) : null;
    }

    private JSONArray getJSONNotifications() {
        JSONObject status = getJSONUserStatus();
        return status != null ? status.optJSONArray(USER_STATUS_SUBKEY_ROLE_NOTIFY) : null;
    }

    private JSONArray getJSONRoleTypes() {
        JSONObject status = getJSONUserStatus();
        return status != null ? status.optJSONArray(USER_STATUS_SUBKEY_ROLE_TYPE) : null;
    }

    private JSONArray getJSONRoles() {
        JSONObject status = getJSONUserStatus();
        return status != null ? status.optJSONArray(USER_STATUS_SUBKEY_ROLE) : null;
    }

    private JSONObject getJSONUserStatus() {
        return getJson_data().optJSONObject(USER_STATUS_KEY);
    }

    /**
     * Reads a key from the nested "profile" object, where institution, department, title and pager
     * number live.
     */
    private String getProfileStringField(String key) {
        return getStringSubfield("profile", key);
    }

    // endregion

    // region Helpers

    public boolean canReceiveMessages() {
        // && binds tighter than ||, so this reads standard OR (oneway AND active) OR external; an
        // inactive one-way user cannot receive messages.
        return isStandard() || isOneway() && isActiveUser() || isExternal();
    }

    // endregion

    // region Fields

    public String changePasswordReason() {
        return getStringField("password_change_reason");
    }

    public String getAppPin() {
        return getStringField("pin");
    }

    public String getAutoResponseMessage() {
        return getStringSubfield(USER_STATUS_KEY, USER_STATUS_SUBKEY_AUTO_RESPONSE_MESSAGE, null);
    }

    public String getAutoResponseMode() {
        String mode = getStringSubfield(USER_STATUS_KEY, USER_STATUS_SUBKEY_AUTO_RESPONSE_MODE, null);
        // A missing or null mode is treated as the default mode, so hasDefaultAutoResponse is true
        // for profiles that never set one.
        return mode == null ? AUTO_RESPONSE_DEFAULT : mode;
    }

    public String getCellPhoneNumber() {
        return getStringField("cell_phone");
    }

    public String getCoverageId() {
        // Returns the coverage ref only when status.c exists and its type equals REF_TYPE. A
        // non-object c, a missing type or a missing ref throws JSONException, which falls through
        // to the empty string, and isCovered treats that empty string as not covered.
        try {
            final JSONObject status = getJSONUserStatus();
            if (status != null && status.has(USER_STATUS_SUBKEY_COVERAGE) && status.getJSONObject(USER_STATUS_SUBKEY_COVERAGE).getString("type").equals(REF_TYPE)) {
                return status.getJSONObject(USER_STATUS_SUBKEY_COVERAGE).getString("ref");
            }
        } catch (JSONException e) {
            // ignored
        }
        return "";
    }

    public HCProfile getCoverageProfile(SessionManager client) {
        // Looks up the covering profile by id through the session, returning null when not covered
        // and otherwise whatever findProfile returns.
        return isCovered() ? client.findProfile(getCoverageId()) : null;
    }

    public String getEmailAddress() {
        return getStringField("email");
    }

    public byte[] getFileKeyBytes() {
        String keyString = getStringField("cache_key");
        // An empty cache key throws instead of returning null, so callers must be ready for
        // IllegalArgumentException.
        if (keyString.length() <= 0) {
            throw new IllegalArgumentException("User's profile is missing the cache key, aborting");
        }
        // Base64.decode can also throw IllegalArgumentException when the stored string is not
        // valid Base64.
        return Base64.decode(keyString, Base64.DEFAULT);
    }

    public CharSequence getFirstAndLastNameWithHighlights(JSONObject highlights, int color) {
        return TextUtils.concat(HighlightUtils.highlightField(highlights, "data.first_name", getFirstName(), color), " ", HighlightUtils.highlightField(highlights, "data.last_name", getLastName(), color));
    }

    public String getFirstName() {
        return getStringField("first_name");
    }

    public String getFirstNameLastInitial() {
        // Falls back to the bare first name when the last name is null, empty or starts with a
        // space; for example "Ann" and "Lee" give "Ann L".
        if (getLastName() == null || getLastName().length() <= 0 || getLastName().charAt(0) == ' ') {
            return getFirstName();
        } else {
            return getFirstName() + " " + getLastName().charAt(0);
        }
    }

    public String getFirstRoleName() {
        final JSONArray roles = getJSONRoles();
        // optString(0, "") returns the string form of the first element even when that element is
        // not a string.
        return (roles != null && roles.length() > 0) ? roles.optString(0, "") : "";
    }

    public String getFullName() {
        return getFirstName() + " " + getLastName();
    }

    public String getFullNameShortInstitution(SessionManager client) {
        HCProfile currentProfile = client.getProfile();
        // Appends the short institution name only for a profile from another institution than the
        // signed-in user's and only when a short name exists, e.g. "Ann Lee (GH)";
        // isFullNameShortInstitution tests the same condition. Requires client.getProfile() to be
        // non-null.
        if (getInstitutionID().equals(currentProfile.getInstitutionID()) || getInstitutionNameShort().equals("")) {
            return getFullName();
        } else {
            return getFullName() + " (" + getInstitutionNameShort() + ")";
        }
    }

    public String getFullNameWithBasic() {
        String name = getFullName();
        if (isBasicUser()) {
            name += " (Basic)";
        }
        return name;
    }

    public String getInstitutionID() {
        return getProfileStringField("iid");
    }

    public String getInstitutionName() {
        return getProfileStringField("iname");
    }

    public String getInstitutionNameShort() {
        return getProfileStringField("ishort");
    }

    public ArrayList<HCIntegratedShift> getIntegratedShifts() {
        ArrayList<HCIntegratedShift> integratedShifts = new ArrayList<>();

        // Any exception, such as an entry lacking "description" or "tag", ends the loop, and the
        // shifts parsed before it are still returned.
        try {
            final JSONArray jsonIntegShifts = getJSONIntegratedShift();
            if (jsonIntegShifts != null) {
                for (int i = 0; i < jsonIntegShifts.length(); i++) {
                    String name = jsonIntegShifts.getJSONObject(i).getString("description");
                    String id = jsonIntegShifts.getJSONObject(i).getString("tag");

                    HCIntegratedShift integShift = new HCIntegratedShift();
                    if (name != null) {
                        integShift.setDescription(name);
                    }
                    if (id != null) {
                        integShift.setTag(id);
                    }
                    integratedShifts.add(integShift);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return integratedShifts;
    }

    public String getLastName() {
        return getStringField("last_name");
    }

    public String getMasterInstitutionID() {
        return HCInstitution.getMasterIID(getInstitutionID());
    }

    public ArrayList<HCNotificationItem> getNotifications() {
        ArrayList<HCNotificationItem> notifications = new ArrayList<>();

        final JSONArray jsonNotifications = getJSONNotifications();
        if (jsonNotifications != null) {
            // Entries are parsed in order, and an exception in any entry ends parsing while
            // keeping the notifications built before it.
            try {
                for (int i = 0; i < jsonNotifications.length(); i++) {
                    final HCNotificationItem notification = new HCNotificationItem();
                    final JSONObject jsonNotification = jsonNotifications.getJSONObject(i);

                    // A "uid" whose string form is "null" becomes an empty id; otherwise uid must
                    // be an object, and its "$oid" value is extracted through
                    // JsonUtils.getIdString.
                    String userId = jsonNotifications.getJSONObject(i).getString("uid").equals("null") ? "" : JsonUtils.getIdString(jsonNotification.getJSONObject("uid"), "$oid");
                    notification.setUserId(userId);

                    // Service types and names are optional arrays, and when either is absent its
                    // setter is not called.
                    final JSONArray stypes = jsonNotification.optJSONArray("stype");
                    if (stypes != null) {
                        String[] stype = new String[stypes.length()];
                        for (int j = 0; j < stypes.length(); j++) {
                            stype[j] = stypes.optString(j);
                        }
                        notification.setsType(stype);
                    }

                    final JSONArray snames = jsonNotification.optJSONArray("sname");
                    if (snames != null) {
                        String[] sname = new String[snames.length()];
                        for (int j = 0; j < snames.length(); j++) {
                            sname[j] = snames.optString(j);
                        }
                        notification.setsName(sname);
                    }

                    // The date is formatted here as display text with seconds, so the item stores
                    // a string rather than a Date.
                    final String dateTime = DateUtils.formatDateTimeWithSeconds(JsonUtils.getDate(jsonNotification, "date"));
                    notification.setDate(dateTime);
                    notification.setEvent(jsonNotification.optString("event"));
                    notification.setFirstName(jsonNotification.optString("admin_first_name"));
                    notification.setLastName(jsonNotification.optString("admin_last_name"));

                    notifications.add(notification);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return notifications;
    }

    public int getNumBadPins() {
        return getIntField("num_bad_pins");
    }

    public String getPagerNumber() {
        return getProfileStringField("pager_number");
    }

    public Date getPopUpDate() {
        return getDateTimeField("popup_msg_last_date");
    }

    public String getProfileImageName() {
        // Builds "<image_id>_profile.png", so "abc" gives "abc_profile.png", and returns an empty
        // name when there is no image id.
        String imageName = "";
        String imageId = getStringField("image_id");
        if (imageId.length() > 0) {
            imageName = imageId + "_profile.png";
        }
        return imageName;
    }

    @Override
    public String getRefType() {
        return REF_TYPE;
    }

    public int getRoleCount() {
        JSONArray roles = getJSONRoles();
        return roles != null ? roles.length() : 0;
    }

    public ArrayList<HCRole> getRoles() {
        ArrayList<HCRole> roles = new ArrayList<>();

        try {
            final JSONArray jsonRoles = getJSONRoles();
            final JSONArray jsonRoleTypes = getJSONRoleTypes();
            if (jsonRoles != null) {
                // Role names and role types are parallel arrays matched by index. A missing type
                // array gives every role an empty type, and optString yields "" for positions past
                // the end of a shorter type array.
                for (int i = 0; i < jsonRoles.length(); i++) {
                    String val = jsonRoles.optString(i);
                    String roleType = jsonRoleTypes != null ? jsonRoleTypes.optString(i) : null;
                    if (val != null) {
                        HCRole role = new HCRole();
                        role.setName(val);
                        if (roleType != null) {
                            role.setType(roleType);
                        } else {
                            role.setType("");
                        }
                        roles.add(role);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return roles;
    }

    public String getRolesTruncatedDescription() {
        ArrayList<HCRole> roles = getRoles();
        if (roles.size() > 0) {
            if (roles.size() > 1) {
                // Shows the first role plus a count of the rest; three roles named ICU, ER and OR
                // give "ICU, +2".
                return roles.get(0).getName() + ", +" + (roles.size() - 1);
            } else {
                return roles.get(0).getName();
            }
        } else {
            return "";
        }
    }

    public CharSequence getRolesTruncatedDescriptionWithHighlights(JSONObject highlights, int color) {
        // The highlight key resolves to "data.status.r", the path where role names sit in the
        // record.
        return HighlightUtils.highlightField(highlights, "data." + USER_STATUS_KEY + "." + USER_STATUS_SUBKEY_ROLE, getRolesTruncatedDescription(), color);
    }

    public boolean getShiftsAutomated() {
        // Only "on" means automated; hasShifts also accepts "off", and any other value means the
        // profile has no shift schedule.
        return getShiftsStatus().equals("on");
    }

    public String getShiftsStatus() {
        return getStringField("auto_schedule");
    }

    public String getSpecialty() {
        return getProfileStringField("dept");
    }

    public String getStatusType() {
        return getStringSubfield(USER_STATUS_KEY, USER_STATUS_SUBKEY_STATUS);
    }

    public String getTitle() {
        return getProfileStringField("title");
    }

    public boolean hasAppLock() {
        return getAppPin().length() > 0;
    }

    public boolean hasCustomAutoResponse() {
        return getAutoResponseMode().equals(AUTO_RESPONSE_CUSTOM);
    }

    public boolean hasDefaultAutoResponse() {
        return getAutoResponseMode().equals(AUTO_RESPONSE_DEFAULT);
    }

    public boolean hasNoAutoResponse() {
        return getAutoResponseMode().equals(AUTO_RESPONSE_OFF);
    }

    public boolean hasPassword() {
        return getBooleanField("has_password");
    }

    public boolean hasProfileImage() {
        return getStringField("image_id").length() > 0;
    }

    public boolean hasShifts() {
        String status = getShiftsStatus();
        return status.equals("on") || status.equals("off");
    }

    public boolean isActiveUser() {
        return getBooleanField("flag_active");
    }

    public boolean isAvailable() {
        final String status = getStatusType();
        // An empty status code counts as available, as does "available" in any letter case.
        return status.length() == 0 || status.equalsIgnoreCase(USER_STATUS_AVAILABLE);
    }

    public boolean isBasicUser() {
        return getBooleanField("flag_basic");
    }

    public boolean isBroadcastMessagesEnabled() {
        boolean enabled = false;

        try {
            JSONObject jsonObject = getJSONAccessGroupActions();
            if (jsonObject != null) {
                // getBoolean throws if the flag is missing or cannot be read as a boolean, and the
                // catch then leaves the result false.
                enabled = jsonObject.getBoolean("client_institution_broadcast");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return enabled;
    }

    public boolean isBusy() {
        return getStatusType().equalsIgnoreCase(USER_STATUS_BUSY);
    }

    public boolean isCellPhoneReVerifyEnabled() {
        return getBooleanField("cellphone_reverify");
    }

    public boolean isCellPhoneVerifyEnabled() {
        return getBooleanField("cellphone_verify");
    }

    public boolean isCovered() {
        return getCoverageId().length() > 0;
    }

    public boolean isCurrentProfile(SessionManager client) {
        // Compares this profile's id with the session's current profile id.
        return get_id().equals(client.getProfileId());
    }

    public boolean isDndPopupTimeUpdated() {
        return getDateTimeField("first_dnd_popup_time") != null;
    }

    public boolean isExternal() {
        boolean isExternal = false;
        try {
            isExternal = getStringField("type").equals("external");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isExternal;
    }

    public boolean isFirstRoleRestricted() {
        final ArrayList<HCRole> roles = getRoles();
        // Only the first role's type is checked, case-insensitively, against "restricted".
        return roles.size() > 0 && roles.get(0).getType().equalsIgnoreCase("restricted");
    }

    public boolean isFullNameShortInstitution(SessionManager client) {
        HCProfile currentProfile = client.getProfile();
        return !getInstitutionID().equals(currentProfile.getInstitutionID()) && !getInstitutionNameShort().equals("");
    }

    public boolean isInstMigrating() {
        return getBooleanField("inst_migrating");
    }

    public boolean isManagedUser() {
        return getBooleanField("flag_managed");
    }

    public boolean isOffService() {
        return getStatusType().equalsIgnoreCase(USER_STATUS_OFF_SERVICE);
    }

    public boolean isOneway() {
        return getStringField("type").equals("oneway");
    }

    public boolean isSMSCommunicationEnabled() {
        return getBooleanField("sms_comm");
    }

    public boolean isServiceTeamsEnabled() {
        boolean serviceTeamsEnabled = false;

        try {
            JSONObject jsonAccessGroupObject = getJSONAccessGroupActions();
            if (jsonAccessGroupObject != null) {
                serviceTeamsEnabled = jsonAccessGroupObject.getBoolean("client_institution_service_teams");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return serviceTeamsEnabled;
    }

    public boolean isSignedOut() {
        return getBooleanSubfield(USER_STATUS_KEY, USER_STATUS_SUBKEY_SIGNED_OUT);
    }

    public boolean isStandard() {
        final String type = getStringField("type");
        // An empty type counts as standard, as does the literal "standard".
        return type.length() == 0 || type.equals("standard");
    }

    public boolean isTemporaryPassword() {
        return getBooleanField("is_temp_password");
    }

    public boolean isThreadInitiator() {
        return getBooleanField("thread_initiator");
    }

    public void setCellPhoneNumber(String cellPhoneNumber) {
        setStringField("cell_phone", cellPhoneNumber);
    }

    @Override
    public void setJson_data(JSONObject json_data) {
        // The old status and active flag are captured before the parent replaces the data, because
        // afterwards these getters read the new JSON.
        final JSONObject status = getJSONUserStatus();
        final boolean isActiveUser = isActiveUser();

        super.setJson_data(json_data);

        final JSONObject newStatus = getJSONUserStatus();
        final boolean isNewActiveUser = isActiveUser();
        // A broadcast fires when the status object differs or flag_active flipped; changes to
        // other fields post nothing.
        if (!JsonUtils.jsonObjectEquals(status, newStatus) || (isActiveUser != isNewActiveUser)) {
            DataStoreBroadcastManager.getInstance().notifyUserStatusUpdated(get_id());
        }
    }

    public void setProfileImageId(String imageId) {
        try {
            // Writes straight into the JSON, and no status broadcast follows.
            getJson_data().put("image_id", imageId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setShiftsAutomated(boolean enabled) {
        setShiftsStatus(enabled ? "on" : "off");
    }

    public void setShiftsStatus(String status) {
        final String oldStatus = getShiftsStatus();

        // A null or empty status removes auto_schedule instead of storing an empty string.
        if (!TextUtils.isEmpty(status)) {
            setStringField("auto_schedule", status);
        }  else {
            getJson_data().remove("auto_schedule");
        }

        // Broadcasts only when the stored value actually changed, e.g. "off" to "on"; setting the
        // same value again posts nothing.
        if (!oldStatus.equals(getShiftsStatus())) {
            DataStoreBroadcastManager.getInstance().notifyUserStatusUpdated(get_id());
        }
    }

    public void setThreadInitiator(boolean threadInitiator) {
        setBooleanField("thread_initiator", threadInitiator);
    }

    public void updateUserStatus(JSONObject status) {
        final JSONObject oldStatus = getJSONUserStatus();

        // The whole status object is replaced, not merged, and a broadcast follows only when the
        // new object differs from the old.
        setJSONField(USER_STATUS_KEY, status);

        if (!JsonUtils.jsonObjectEquals(oldStatus, getJSONUserStatus())) {
            DataStoreBroadcastManager.getInstance().notifyUserStatusUpdated(get_id());
        }
    }

    // endregion
}
