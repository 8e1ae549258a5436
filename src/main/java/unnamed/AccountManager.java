/*
 * Process-wide singleton that keeps the device's accounts in an insertion-ordered map keyed by
 * account id, along with the current account's id. init must run first: it loads both from the
 * "accounts" preferences, and until it has run save() does nothing, so any changes live only in
 * memory. Every public method is synchronized on the one instance. Each change (adding or updating
 * from a profile, choosing the current account, removing one, clearing) rewrites the whole JSON
 * array and the current id.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.seldeno.messenger.data.models.HCAccount;
import com.seldeno.messenger.data.models.HCProfile;
import com.seldeno.messenger.util.LogHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The accounts signed in on this device, in the order they were added, and the current one.
 * They are kept across restarts in the shared preferences "accounts": for each account the profile fields
 * an account shows (id, e-mail, names, photo, institution), never its keys or PIN.
 */
public class AccountManager {

    private static final String TAG = "AccountManager";
    private static final String PREFS_NAME = "accounts";
    private static final String KEY_ACCOUNTS = "accounts";
    private static final String KEY_CURRENT = "current_account_id";

    private static final String[] ACCOUNT_FIELDS = {"_id", "email", "first_name", "last_name", "image_id"};
    private static final String[] ACCOUNT_PROFILE_FIELDS = {"iid", "iname", "ishort"};

    private static final AccountManager instance = new AccountManager();

    /**
     * Re-putting an existing id replaces its value but keeps its place, so accounts stay in the
     * order they were first added.
     */
    private final Map<String, HCAccount> accounts = new LinkedHashMap<String, HCAccount>();
    private String currentAccountId;
    private SharedPreferences preferences;

    private AccountManager() {
    }

    public static AccountManager getInstance() {
        return instance;
    }

    public synchronized void init(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Clearing first means a second init reloads from storage instead of merging with what is
        // in memory.
        accounts.clear();
        try {
            // A missing key reads as an empty array, giving no accounts.
            JSONArray array = new JSONArray(preferences.getString(KEY_ACCOUNTS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                HCAccount account = new HCAccount(array.getJSONObject(i));
                accounts.put(account.get_id(), account);
            }
        } catch (JSONException e) {
            // A parse error ends the loop: entries read before the bad one are kept, later ones
            // are lost, and the error is only logged.
            LogHelper.logError(TAG, "error reading accounts", e);
        }
        currentAccountId = preferences.getString(KEY_CURRENT, null);
        // A saved current id with no loaded account is reset to null.
        if (currentAccountId != null && !accounts.containsKey(currentAccountId)) {
            currentAccountId = null;
        }
    }

    public synchronized HCAccount getAccount(String accountId) {
        // A null id is answered directly instead of being looked up.
        return accountId != null ? accounts.get(accountId) : null;
    }

    /**
     * The account of a signed-in profile, added when it is new and updated from the profile otherwise.
     */
    public synchronized HCAccount getAccount(HCProfile profile) {
        if (profile == null) {
            return null;
        }
        // Even a lookup through this overload rebuilds the account from the profile and saves all
        // accounts.
        return updateProfile(profile);
    }

    /**
     * Updates the account of the profile (or adds it) and saves the accounts.
     */
    public synchronized HCAccount updateProfile(HCProfile profile) {
        // A new HCAccount built from the copied fields replaces any older one with the same id;
        // fields the profile lacks are not carried over from the old entry.
        HCAccount account = new HCAccount(accountJson(profile));
        accounts.put(account.get_id(), account);
        save();
        return account;
    }

    public synchronized List<HCAccount> getAccounts() {
        // A new list each time, so callers can iterate it without holding the lock; the HCAccount
        // objects in it are the same ones held in the map.
        return new ArrayList<HCAccount>(accounts.values());
    }

    public synchronized ArrayList<String> getUserIds() {
        return new ArrayList<String>(accounts.keySet());
    }

    public synchronized HCAccount findAccount(String emailAddress, String institutionId) {
        for (HCAccount account : accounts.values()) {
            // The e-mail is compared ignoring case, and a null institutionId matches any
            // institution; the first match in insertion order wins, so the same e-mail in two
            // institutions with a null institutionId returns the account added first.
            if (account.getEmailAddress().equalsIgnoreCase(emailAddress)
                    && (institutionId == null || institutionId.equals(account.getMasterInstitutionID()))) {
                return account;
            }
        }
        return null;
    }

    public synchronized HCAccount getCurrentAccount() {
        return getAccount(currentAccountId);
    }

    public synchronized void setCurrentAccount(HCAccount account) {
        // The account is not checked against the map; a null account leaves no current account.
        currentAccountId = account != null ? account.get_id() : null;
        save();
    }

    public synchronized void removeUser(String userId) {
        accounts.remove(userId);
        // Removing the current account leaves no current account, so getCurrentAccount returns
        // null.
        if (userId != null && userId.equals(currentAccountId)) {
            currentAccountId = null;
        }
        save();
    }

    public synchronized void clear() {
        accounts.clear();
        currentAccountId = null;
        save();
    }

    public synchronized boolean hasAccounts() {
        return !accounts.isEmpty();
    }

    /**
     * More than one account is signed in, so the user can switch between them.
     */
    public synchronized boolean isMultiAccountEnabled() {
        return accounts.size() > 1;
    }

    private static JSONObject accountJson(HCProfile profile) {
        JSONObject source = profile.getJson_data();
        JSONObject json = new JSONObject();
        try {
            for (String field : ACCOUNT_FIELDS) {
                // Only the listed fields are copied, and only when present, so no other profile
                // data reaches storage.
                if (source.has(field)) {
                    json.put(field, source.get(field));
                }
            }
            JSONObject sourceProfile = source.optJSONObject("profile");
            if (sourceProfile != null) {
                JSONObject accountProfile = new JSONObject();
                for (String field : ACCOUNT_PROFILE_FIELDS) {
                    if (sourceProfile.has(field)) {
                        accountProfile.put(field, sourceProfile.get(field));
                    }
                }
                // "profile" is written only when the source has one, even if none of its listed
                // fields were found.
                json.put("profile", accountProfile);
            }
        } catch (JSONException e) {
            // On error the partly filled object is still returned and used.
            LogHelper.logError(TAG, "error copying account fields", e);
        }
        return json;
    }

    private void save() {
        // Without init there are no preferences to write to.
        if (preferences == null) {
            return;
        }
        JSONArray array = new JSONArray();
        for (HCAccount account : accounts.values()) {
            // The array is written in map order, so the next init reads the accounts back in the
            // same order.
            array.put(account.getJson_data());
        }
        // apply() writes in the background; a null current id is stored as no value, which init
        // reads back as null.
        preferences.edit()
                .putString(KEY_ACCOUNTS, array.toString())
                .putString(KEY_CURRENT, currentAccountId)
                .apply();
    }
}
