/*
 * Persists each user's serialized session data to disk as a JSON envelope and reads it back only
 * while it is still valid. flush wraps SessionManager.serialize output with the app version code
 * and a write timestamp before handing it to CachedFileManager. load unwraps that same envelope
 * and rejects it when the version differs or it is older than MAX_AGE. Any rejected or unreadable
 * cache is deleted, so the next load starts fresh.
 */
package com.seldeno.messenger.util;

import android.content.Context;

import com.seldeno.messenger.data.models.HCProfile;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AccountManager;
import unnamed.SessionManager;

public class DataStoreCache {
    private static final String TAG = "DataStoreCache";
    /**
     * Thirty days in milliseconds: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000.
     */
    private static final long MAX_AGE = 30L * 24 * 60 * 60 * 1000;

    public static JSONObject load(Context context, HCProfile profile) {
        final CachedFileManager fileManager = new CachedFileManager(context, profile);
        final JSONObject cacheData = fileManager.readDataStore();
        if (cacheData == null) {
            LogHelper.logDebug(TAG, "error reading data store from disk");
        } else {
            // A missing version reads as 0 and so mismatches any real version code; a missing
            // timestamp likewise reads as 0 and so always exceeds MAX_AGE.
            int version = cacheData.optInt("version");
            int localVersion = AppInfo.getVersionCode(context);
            if (version != localVersion) {
                LogHelper.logEncoded(TAG, "cache version mismatch (cache: %s != current: %s)", version, localVersion);
            } else {
                long timestamp = cacheData.optLong("timestamp");
                long delta = System.currentTimeMillis() - timestamp;
                if (delta > MAX_AGE) {
                    LogHelper.logEncoded(TAG, "cache version too old (delta: %s > MAX_AGE: %s)", delta, MAX_AGE);
                } else {
                    JSONObject payload = cacheData.optJSONObject("payload");
                    if (payload != null)
                        return payload;
                    LogHelper.logEncoded(TAG, "payload was null!");
                }
            }
        }

        // Every failure branch above ends here: the stale or broken file is removed before
        // returning null.
        fileManager.deleteDataStore();
        return null;
    }

    public static void delete(Context context, HCProfile profile) {
        final CachedFileManager fileManager = new CachedFileManager(context, profile);
        fileManager.deleteDataStore();
    }

    public static void flushAll(final Context context) {
        // Iterates a copy of the store list, so changes to SessionManager.getAll during flushing
        // do not disturb the loop.
        final List<SessionManager> dataStores = new java.util.ArrayList<>(SessionManager.getAll());
        for (final SessionManager store : dataStores) {
            flush(context, store);
        }
    }

    public static boolean flush(final Context context, final SessionManager dataStore) {
        final HCProfile profile = dataStore.getProfile();
        LogHelper.logDebug(TAG, "Flushing cache for user %s...", profile.get_id());

        final CachedFileManager fileManager = new CachedFileManager(context, profile);
        try {
            final JSONObject json = dataStore.serialize();
            if (json == null) {
                LogHelper.logEncoded(TAG, "could not serialize datastore!");
                return false;
            }

            final JSONObject cacheData = new JSONObject();
            cacheData.put("payload", json);
            cacheData.put("version", AppInfo.getVersionCode(context));
            // load compares these two fields on the next read, so a file written by a different
            // app build, or written too long ago, is discarded.
            cacheData.put("timestamp", System.currentTimeMillis());
            fileManager.writeDataStore(cacheData);

            LogHelper.logDebug(TAG, "cache flushed!");
        } catch (OutOfMemoryError | JSONException e) {
            LogHelper.logError(TAG, "Error flushing cache", e);
            return false;
        }

        return true;
    }

    public static void removeObsolete(Context context, Runnable cleanupComplete) {
        List<String> accountIds = AccountManager.getInstance().getUserIds();
        // No profile is given here; cleanOldFiles receives the ids of the current accounts, and
        // the cleanupComplete callback is passed through to it.
        CachedFileManager fileManager = new CachedFileManager(context, null);
        fileManager.cleanOldFiles(accountIds, cleanupComplete);
    }
}
