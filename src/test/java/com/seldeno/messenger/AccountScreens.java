package com.seldeno.messenger;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import com.amsconnectapp.messenger.R;
import com.seldeno.messenger.fragments.SettingsPrefsFragment;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import unnamed.PasscodeFragment;

/** What the Account tab's tests share: reaching the tabs and preferences, handing results back, and the server's view. */
abstract class AccountScreens extends AppTestBase {

    /** Opens the Account tab and returns its settings list once it shows. */
    static SettingsPrefsFragment openAccountTab(Activity main) {
        openTab(main, R.string.menu_account);
        SettingsPrefsFragment[] found = new SettingsPrefsFragment[1];
        waitUntil("the Account tab", () -> (found[0] = find(((FragmentActivity) main).getSupportFragmentManager(), SettingsPrefsFragment.class)) != null
                && found[0].getListView() != null && found[0].getListView().getAdapter() != null);
        return found[0];
    }

    /** The fragment of that class anywhere in the activity's fragments, or null. */
    static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f) && f.isAdded()) return type.cast(f);
            T inner = f.isAdded() ? find(f.getChildFragmentManager(), type) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    /** The shown row of a preference, laid out in its list. */
    static View preferenceRow(PreferenceFragmentCompat fragment, String key) {
        Preference pref = fragment.findPreference(key);
        assertNotNull("no preference " + key, pref);
        RecyclerView list = fragment.getListView();
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(pref);
        if (position < 0) fail("preference " + key + " is not shown");
        list.scrollToPosition(position);
        layout(list);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no row for " + key, holder);
        return holder.itemView;
    }

    /** Clicks a preference's row as a user would. */
    static void clickPreference(PreferenceFragmentCompat fragment, String key) {
        preferenceRow(fragment, key).performClick();
        shadowOf(fragment.requireActivity().getMainLooper()).idle();
    }

    /** The passcode screen that shows on the boot screen, or null. */
    static PasscodeFragment passcodeScreen(Activity boot) {
        Fragment f = ((FragmentActivity) boot).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return f instanceof PasscodeFragment && f.isResumed() ? (PasscodeFragment) f : null;
    }

    /** The passcode screen's title. */
    static String passcodeTitle(Activity boot) {
        PasscodeFragment f = passcodeScreen(boot);
        return f == null ? null : ((TextView) f.requireView().findViewById(R.id.boot_passcode_title_text)).getText().toString();
    }

    /** Taps the digits on the passcode screen's keypad. */
    static void typePasscode(Activity boot, String digits) {
        ViewGroup keys = passcodeScreen(boot).requireView().findViewById(R.id.boot_passcode_buttons_container);
        for (char digit : digits.toCharArray()) {
            View key = keys.findViewWithTag(String.valueOf(digit));
            key.performClick();
        }
    }

    /** Lays a list out at a phone's size so that its rows exist. */
    static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /**
     * Starts, as the system would, the screen that the opener asked for (with startActivity or startActivityForResult):
     * a screen opened for a result knows its caller, and the opener pauses and stops under it.
     */
    static Activity openOver(Activity opener) {
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        waitUntil("a screen opened for a result", () -> (next[0] = shadowOf(opener).getNextStartedActivityForResult()) != null);
        while (shadowOf(opener).getNextStartedActivityForResult() != null) {
            // older requests were answered already
        }
        shadowOf(app()).clearNextStartedActivities();
        try {
            Class<? extends Activity> type = Class.forName(next[0].intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next[0].intent);
            if (next[0].requestCode >= 0) {
                shadowOf(controller.get()).setCallingActivity(opener.getComponentName());
            }
            controllerOf(opener).pause();
            controller.setup();
            controllerOf(opener).stop();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Once the screen opened by openOver closes: the opener restarts, receives any result and resumes, as the system does. */
    static void returnTo(Activity opened, Activity opener) {
        waitUntil("the screen to close", opened::isFinishing);
        controllerOf(opened).pause();
        controllerOf(opener).restart();
        if (opened.getCallingActivity() != null) {
            shadowOf(opener).receiveResult(opened.getIntent(), shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
        }
        controllerOf(opener).resume();
        controllerOf(opened).stop().destroy();
        shadowOf(opener.getMainLooper()).idle();
    }

    /** Presses back on a screen opened for a result and returns to the screen that opened it. */
    static void backWithResult(Activity opened, Activity opener) {
        opened.onBackPressed();
        returnTo(opened, opener);
    }

    /** The row of a list that shows that text, laid out. */
    static View rowWithText(RecyclerView list, String text) {
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (hasText(row, text)) return row;
        }
        fail("no row \"" + text + "\"");
        return null;
    }

    static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    interface Call<T> {
        T call() throws Exception;
    }

    /** The call's answer; its failure fails the test. */
    static <T> T quietly(Call<T> call) {
        try {
            return call.call();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A user's own session on the server, apart from the app (its own HTTP client, not the app's cookie store): what
     * the server holds, as that user sees it.
     */
    static final class ServerView {
        private final HttpClient http = HttpClient.newHttpClient();
        private final String url;
        private final String cookie;
        private final String userId;

        ServerView(String url, String email, String password) throws IOException {
            this.url = url;
            HttpResponse<String> res = send(HttpRequest.newBuilder(URI.create(url + "2015-09-01/users/login"))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString("email=" + enc(email) + "&password=" + enc(password))));
            JSONObject json = parse(res);
            if (!"ok".equals(json.optString("status"))) throw new IOException("sign-in failed: " + json);
            String a = null;
            for (String h : res.headers().allValues("Set-Cookie")) {
                if (h.startsWith("a=")) a = h.substring(0, h.indexOf(';'));
            }
            this.cookie = a;
            this.userId = json.optJSONObject("user").optString("_id");
        }

        JSONObject get(String path) throws IOException {
            return parse(send(signedIn(path).GET()));
        }

        JSONObject post(String path, String form) throws IOException {
            return parse(send(signedIn(path).header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form))));
        }

        private HttpRequest.Builder signedIn(String path) {
            return HttpRequest.newBuilder(URI.create(url + path)).header("Cookie", cookie).header("X-cureatr-user", userId);
        }

        private HttpResponse<String> send(HttpRequest.Builder request) throws IOException {
            try {
                return http.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }

        private static JSONObject parse(HttpResponse<String> res) throws IOException {
            try {
                return new JSONObject(res.body());
            } catch (org.json.JSONException e) {
                throw new IOException(e);
            }
        }

        private static String enc(String s) {
            return URLEncoder.encode(s, StandardCharsets.UTF_8);
        }
    }
}
