/*
 * Publishes in-process data-change events through a single LocalBroadcastManager and lets
 * components subscribe to them by action string. initialize must run once with a Context before
 * any getInstance call. After that, every notify method builds an Intent whose action names the
 * event and whose extras carry the affected ids, then hands it to sendIntent. Receivers register
 * for one or more of those action strings and must unregister with the same receiver object.
 */
package com.seldeno.messenger.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.seldeno.messenger.data.models.HCAccount;
import com.seldeno.messenger.data.models.HCMessage;
import com.seldeno.messenger.data.models.HCProfile;
import com.seldeno.messenger.data.models.HCThread;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import unnamed.SessionManager;

public class DataStoreBroadcastManager {
    /**
     * Set only by initialize; it stays null until then, which is what getInstance checks.
     */
    private static DataStoreBroadcastManager instance;
    private final LocalBroadcastManager localBroadcastManager;

    private DataStoreBroadcastManager(Context context) {
        // The application context is taken so the singleton, which lives for the process, does not
        // keep the passed Activity or Service reachable.
        localBroadcastManager = LocalBroadcastManager.getInstance(context.getApplicationContext());
    }

    private void sendIntent(Intent intent) {
        localBroadcastManager.sendBroadcast(intent);
    }

    public static DataStoreBroadcastManager getInstance() {
        // Calling this before initialize throws IllegalStateException rather than returning null,
        // so a missing startup call fails at its first use.
        if (instance == null)
            throw new IllegalStateException("DataStoreBroadcastManager not initialized!");

        return instance;
    }

    public static DataStoreBroadcastManager initialize(Context context) {
        // Later calls ignore their Context and return the existing instance, so the first caller's
        // application context is the one kept.
        if (instance == null)
            instance = new DataStoreBroadcastManager(context);
        return instance;
    }

    public void notifyDataStoreRemoved(SessionManager dataStore) {
        final Intent intent = new Intent(
                "com.seldeno.messenger.intent.action.DATA_STORE_REMOVED");
        // The id comes from the SessionManager's profile, and receivers of this action read it
        // under the key data_store_id, not profile_id.
        intent.putExtra("data_store_id", dataStore.getProfileId());
        sendIntent(intent);
    }

    public void notifyDisplayArchivedUpdated(HCProfile profile) {
        final Intent intent = new Intent(
                "com.seldeno.messenger.intent.action.DISPLAY_ARCHIVED_UPDATED");
        intent.putExtra("profile_id", profile.get_id());
        sendIntent(intent);
    }

    public void notifyInboxUpdated(HCProfile profile) {
        final Intent intent = new Intent("com.seldeno.messenger.intent.action.INBOX_UPDATED");
        // Unlike the other notify methods, this one accepts a null profile and then sends the
        // action with a null profile_id extra.
        intent.putExtra("profile_id", profile != null ? profile.get_id() : null);
        sendIntent(intent);
    }

    public void notifyMessageAdded(HCMessage message) {
        final Intent intent = new Intent("com.seldeno.messenger.intent.action.MESSAGE_ADDED");
        intent.putExtra("thread_id", message.getThreadId());
        intent.putExtra("message_id", message.get_id());
        sendIntent(intent);
    }


    public void notifyRecipientsUpdated(String threadId) {
        final Intent intent = new Intent("com.seldeno.messenger.intent.action.RECIPIENTS_UPDATED");
        intent.putExtra("thread_id", threadId);
        sendIntent(intent);
    }

    public void registerReceiver(BroadcastReceiver receiver, String... actions) {
        final IntentFilter filter = new IntentFilter();
        // Each action is added to one filter, so the receiver gets every listed event; with no
        // actions the filter matches nothing.
        for (String action : actions) {
            filter.addAction(action);
        }
        localBroadcastManager.registerReceiver(receiver, filter);
    }

    public void notifyCoachMarksReset() {
        sendIntent(new Intent("com.seldeno.messenger.intent.action.RESET_COACH_MARKS"));
    }

    public void notifyServerCountersUpdated() {
        sendIntent(new Intent("com.seldeno.messenger.intent.action.SERVER_COUNTERS_UPDATED"));
    }

    public void notifyThreadUpdated(HCThread thread) {
        // Delegates so both entry points emit the same THREAD_UPDATED action with a thread_id
        // extra.
        notifyThreadIdUpdated(thread.get_id());
    }

    public void notifyThreadIdUpdated(final String threadId) {
        final Intent intent = new Intent("com.seldeno.messenger.intent.action.THREAD_UPDATED");
        intent.putExtra("thread_id", threadId);
        sendIntent(intent);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        try {
            // An IllegalArgumentException from the unregister call is logged and not rethrown to
            // the caller.
            localBroadcastManager.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            LogHelper.logError("DataStoreBroadcastManager", "error unregistering receiver", e);
        }
    }

    public void notifyUserLoggedOut(HCAccount account) {
        final Intent intent = new Intent("com.seldeno.messenger.intent.action.USER_LOGGED_OUT");
        intent.putExtra("account_id", account.get_id());
        sendIntent(intent);
    }

    public void notifyUserProfileUpdated(String profileId) {
        final Intent intent = new Intent("com.seldeno.messenger.intent.action.USER_PROFILE_UPDATED");
        intent.putExtra("profile_id", profileId);
        sendIntent(intent);
    }

    public void notifyUserStatusUpdated(String profileId) {
        final Intent intent = new Intent("com.seldeno.messenger.intent.action.USER_STATUS_UPDATED");
        intent.putExtra("profile_id", profileId);
        sendIntent(intent);
    }
}
