package com.seldeno.messenger.data.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.seldeno.messenger.SeldeNoApplication;

/**
 * Something the app is asked to do on start: from one of the app's links, or a sign-in for an e-mail address.
 * <p>
 * Links: {@code amsconnect://open?email=<user>&iid=<institution>[&display=inbox]} opens the app for that user
 * (display 1 = the inbox), {@code amsconnect://compose?email=<user>&iid=<institution>&to=<recipient e-mail>}
 * starts a new message to the recipient. Every parameter is optional.
 */
public class HCAppAction {
    public static final String URI_SCHEME = "amsconnect";
    public static final int ACTION_TYPE_OPEN = 0;
    public static final int ACTION_TYPE_COMPOSE = 1;
    public static final int DISPLAY_TYPE_DEFAULT = 0;
    public static final int DISPLAY_TYPE_INBOX = 1;
    private static final String COMMAND_OPEN = "open";
    private static final String COMMAND_COMPOSE = "compose";

    private final boolean mIsURLAction;
    private final int mActionType;
    private final int mDisplayType;
    private final String mUserEmail;
    private final String mInstitutionID;
    private final String mRecipientEmail;

    // region Creation

    public HCAppAction(Uri uri) {
        mIsURLAction = true;
        mActionType = COMMAND_COMPOSE.equalsIgnoreCase(uri.getHost()) ? ACTION_TYPE_COMPOSE : ACTION_TYPE_OPEN;
        mDisplayType = "inbox".equalsIgnoreCase(uri.getQueryParameter("display")) ? DISPLAY_TYPE_INBOX : DISPLAY_TYPE_DEFAULT;
        mUserEmail = uri.getQueryParameter("email");
        mInstitutionID = uri.getQueryParameter("iid");
        mRecipientEmail = uri.getQueryParameter("to");
    }

    // sign in again as this user
    public HCAppAction(String emailAddress) {
        mIsURLAction = false;
        mActionType = ACTION_TYPE_OPEN;
        mDisplayType = DISPLAY_TYPE_DEFAULT;
        mUserEmail = emailAddress;
        mInstitutionID = null;
        mRecipientEmail = null;
    }

    public static boolean isSupportedUri(Uri uri) {
        return URI_SCHEME.equalsIgnoreCase(uri.getScheme())
                && (COMMAND_OPEN.equalsIgnoreCase(uri.getHost()) || COMMAND_COMPOSE.equalsIgnoreCase(uri.getHost()));
    }

    // endregion

    // region Getters

    public int getActionType() {
        return mActionType;
    }

    public int getDisplayType() {
        return mDisplayType;
    }

    // null until the institutions are loaded
    public HCInstitution getInstitution() {
        return HCInstitution.getInstitution(getMasterInstitutionID());
    }

    public String getInstitutionID() {
        return mInstitutionID;
    }

    public boolean getIsURLAction() {
        return mIsURLAction;
    }

    public String getMasterInstitutionID() {
        return mInstitutionID != null ? HCInstitution.getMasterIID(mInstitutionID) : null;
    }

    public String getRecipientEmail() {
        return mRecipientEmail;
    }

    public String getUserEmail() {
        return mUserEmail;
    }

    // endregion

    /**
     * Remember the action's user as the last sign-in, which the sign-in screen offers.
     */
    public void saveAsLastLogin() {
        Context context = SeldeNoApplication.getCurrentActivity();
        if (context == null || TextUtils.isEmpty(mUserEmail)) {
            return;
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("last_email_address", mUserEmail);
        editor.apply();
    }

    @Override
    public String toString() {
        return "HCAppAction{url=" + mIsURLAction + ", action=" + mActionType + ", display=" + mDisplayType
                + ", iid=" + mInstitutionID + ", email=" + mUserEmail + ", to=" + mRecipientEmail + "}";
    }
}
