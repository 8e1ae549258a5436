/*
 * Keeps a process-wide cache of institution models keyed by their "id" and refreshes it for the
 * accounts AccountManager returns. refreshInstitutions clears the cache once it is empty or older
 * than the refresh interval, then walks the accounts one at a time. Each API callback, success or
 * failure, advances to the next account. Only when the queue is empty is the refresh time stamped
 * and the completion run. addInstitution merges new data into an existing cached instance so
 * references held elsewhere stay current.
 */
package com.seldeno.messenger.data.models;

import android.content.Context;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import unnamed.AccountManager;
import unnamed.ApiRequestCallback;
import unnamed.ServerApi;

public class HCInstitution extends HCBase {
    /**
     * Five minutes in milliseconds; shouldRefreshInstitutions compares elapsed time against it.
     */
    private static final int INSTITUTIONS_REFRESH_INTERVAL_MS = 300000;
    private static final HashMap<String, HCInstitution> sInstitutions = new HashMap<>();
    private static Date sLastInstitutionsRefresh;
    /**
     * Same object as the json_data held by HCBase, so merges done by setJson_data are visible to
     * the getters below.
     */
    private final JSONObject mInstitutionDict;

    private HCInstitution(JSONObject dict) {
        super(dict);
        mInstitutionDict = dict;
    }

    public static HCInstitution addInstitution(JSONObject dict) {
        HCInstitution institution = new HCInstitution(dict);

        HCInstitution oldInstitution = sInstitutions.get(institution.get_id());
        if (oldInstitution != null) {
            // Merges into the cached instance instead of replacing it, so callers holding the old
            // object see the new fields; the cache key is the "id" value this class's get_id
            // returns.
            oldInstitution.setJson_data(institution.getJson_data());
            return oldInstitution;
        } else {
            sInstitutions.put(institution.get_id(), institution);
            return institution;
        }
    }

    public static HCInstitution getInstitution(String iid) {
        return sInstitutions.get(iid);
    }

    public static List<HCInstitution> getInstitutions() {
        // Returns a new list so callers can modify it without affecting the cache; the order
        // follows the HashMap and is not defined.
        return new ArrayList<>(sInstitutions.values());
    }

    public static String getMasterIID(String iid) {
        String masterIid = iid;
        // Keeps the part before the first colon, e.g. "abc:12" gives "abc"; a string with no
        // colon, or one starting with a colon, is returned unchanged. iid must not be null.
        if (masterIid.length() > 0) {
            int index = masterIid.indexOf(':');
            if (index > 0) {
                masterIid = masterIid.substring(0, index);
            }
        }
        return masterIid;
    }

    public static void institutionsRefreshed() {
        sLastInstitutionsRefresh = new Date();
    }

    public static void refreshInstitutions(final Context context, final Runnable completionRunnable) {
        try {
            List<HCAccount> accounts = AccountManager.getInstance().getAccounts();
            // With no accounts the completion runs at once and the refresh time is not updated.
            if (accounts.size() == 0) {
                if (completionRunnable != null) completionRunnable.run();
                return;
            }

            if (shouldRefreshInstitutions()) {
                removeInstitutions();
            }

            final ArrayDeque<HCAccount> pendingAccounts = new ArrayDeque<>(accounts);
            refreshNextAccount(context, pendingAccounts, completionRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void refreshNextAccount(final Context context, final ArrayDeque<HCAccount> pendingAccounts, final Runnable completionRunnable) {
        try {
            if (pendingAccounts.isEmpty()) {
                institutionsRefreshed();
                if (completionRunnable != null)
                    completionRunnable.run();
                return;
            }

            HCAccount addedAccount = pendingAccounts.pop();

            // A fetch is made only when no institution is cached for the account's master ID;
            // otherwise it moves straight to the next account.
            if (HCInstitution.getInstitution(addedAccount.getMasterInstitutionID()) == null) {
                ServerApi.getInstance().fetchInstitutionForEmail(context, addedAccount.getEmailAddress(), addedAccount.getMasterInstitutionID(), new ApiRequestCallback() {
                    @Override
                    public void apiRequestFailed(Exception e) {
                        refreshNextAccount(context, pendingAccounts, completionRunnable);
                    }

                    @Override
                    public void apiRequestSucceeded(Object response) {
                        refreshNextAccount(context, pendingAccounts, completionRunnable);
                    }
                });
            } else {
                refreshNextAccount(context, pendingAccounts, completionRunnable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void removeInstitutions() {
        sInstitutions.clear();
    }

    public static boolean shouldRefreshInstitutions() {
        if (sInstitutions.size() == 0 || sLastInstitutionsRefresh == null) {
            return true;
        }

        Date currentDate = new Date();
        long diff = currentDate.getTime() - sLastInstitutionsRefresh.getTime();
        return diff >= INSTITUTIONS_REFRESH_INTERVAL_MS;
    }

    public String getName() {
        return mInstitutionDict.optString("name");
    }

    @Override
    public String get_id() {
        return mInstitutionDict.optString("id");
    }

    public boolean isBroadcastMessagesEnabled() {
        return mInstitutionDict.optBoolean("broadcast_messages");
    }

    public boolean isSSOEnabled() {
        return mInstitutionDict.optBoolean("is_sso_enabled");
    }

    public boolean isSSOSharedAuthentication() {
        return mInstitutionDict.optBoolean("is_sso_shared_authentication");
    }

    public boolean isSsoOnly() {
        return mInstitutionDict.optBoolean("is_sso_only");
    }
}
