/*
 * Covers ending a session: signing out from the Account tab, and the cache flushes scheduled when
 * a session ends while the app is in the background. The first test finds the Account tab in the
 * bottom bar, confirms with a raw HTTP call that the session cookie is live, signs out through the
 * confirmation dialog, then checks the screen, the local session state and that the server now
 * rejects the cookie. The second pauses the process lifecycle and reads the pending jobs from
 * JobScheduler.
 */
package com.seldeno.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.amsconnectapp.messenger.R;
import com.seldeno.messenger.fragments.SettingsPrefsFragment;
import com.seldeno.messenger.services.DataStoreService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import unnamed.LoginScreens;
import unnamed.ServerApi;
import unnamed.SessionManager;

public class SignOutTest extends AppTestBase {
    /** The Account tab's settings list, which the main screen holds inside its tab fragment. */
    private static SettingsPrefsFragment settingsIn(FragmentManager fm) {
        // Searches depth first through each fragment and the children of every added one,
        // returning the first resumed settings fragment; null means the tab is not showing yet,
        // which the caller polls past.
        for (Fragment f : fm.getFragments()) {
            if (f instanceof SettingsPrefsFragment && f.isResumed()) return (SettingsPrefsFragment) f;
            SettingsPrefsFragment inner = f.isAdded() ? settingsIn(f.getChildFragmentManager()) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    private static SettingsPrefsFragment settingsOf(Activity main) {
        return settingsIn(((FragmentActivity) main).getSupportFragmentManager());
    }

    /** Whether the server still takes this auth cookie value for alice. */
    private static boolean sessionIsLive(String authCookie) throws IOException, JSONException {
        // The request carries only the given cookie value, under the name a, and the user id
        // header, so its status of ok reflects whether the server still honours that cookie.
        Request request = new Request.Builder().url(server.getUrl() + "2015-09-01/users/session")
                .header("Cookie", "a=" + authCookie).header("X-cureatr-user", "u-alice")
                .post(new FormBody.Builder().add("app_platform", "android").build()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new JSONObject(response.body().string()).getString("status").equals("ok");
        }
    }

    @Test
    public void signingOutFromTheAccountTabReturnsToTheSignInScreen() throws IOException, JSONException {
        Activity main = signInAlice();
        ViewGroup bar = main.findViewById(R.id.main_bottom_bar);
        // Bar items are matched by label rather than position, and only visible ones are clicked,
        // so the tab is found whichever slot holds it.
        for (int id : new int[]{R.id.bar_item_0, R.id.bar_item_1, R.id.bar_item_2, R.id.bar_item_3}) {
            View item = bar.findViewById(id);
            if (item.getVisibility() == View.VISIBLE
                    && main.getString(R.string.menu_account).contentEquals(((TextView) item.findViewById(R.id.bar_item_label)).getText())) {
                item.performClick();
            }
        }
        waitUntil("the account tab", () -> settingsOf(main) != null);
        // The cookie value is captured before sign-out so that the same value can be tried against
        // the server afterwards.
        String session = ServerApi.getAuthCookieValue();
        assertTrue(sessionIsLive(session));

        settingsOf(main).findPreference("inbox_menu_logout").performClick();
        waitUntil("the confirmation", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity login = settle(main);

        // Sign-out must land on the sign-in fragment with the e-mail field still filled, finish
        // the main screen, and clear the current session and its user id.
        assertEquals(BootRootActivity.class, login.getClass());
        assertTrue(((FragmentActivity) login).getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof LoginScreens);
        assertEquals("alice.nguyen@mercy.example", ((EditText) login.findViewById(R.id.boot_login_email_field)).getText().toString());
        assertTrue(main.isFinishing());
        assertNull(SessionManager.getCurrent());
        assertFalse(ServerApi.getAuthUserIds().contains("u-alice"));
        assertFalse(sessionIsLive(session));
    }

    /** A user's session ends while the app is away: the flush of her cache waits beside the flush of all caches that leaving the app asked for. */
    @Test
    public void aSignedOutUsersCacheFlushWaitsBesideTheFlushOfAllCaches() {
        signInAlice();
        // the app is left: the process pauses
        ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        // With the process paused, scheduling this user's flush with no delay must add a job
        // beside the pending all-caches job rather than replace it.
        DataStoreService.scheduleForProfile(app(), SessionManager.getCurrent(), 0L);

        List<String> flushes = new ArrayList<>();
        for (JobInfo job : app().getSystemService(JobScheduler.class).getAllPendingJobs()) {
            if (job.getService().getClassName().equals(DataStoreService.class.getName())) {
                // The all-caches job has no profile id, which String.valueOf turns into the text
                // null, so the list should hold null and the user's id in either order.
                flushes.add(String.valueOf(job.getExtras().getString("EXTRA_PROFILE_ID")));
            }
        }
        assertEquals(2, flushes.size());
        assertTrue(flushes.toString(), flushes.contains("null") && flushes.contains("u-alice"));
    }
}
