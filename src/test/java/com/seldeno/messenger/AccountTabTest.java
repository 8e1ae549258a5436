/*
 * Tests drive the Account tab of the main screen through the settings fragment: they click its
 * status radios and preference rows, then check both the screen and the status object the stub
 * server returns for the signed-in user. Each test signs in and opens the tab afresh. Changes that
 * reach the server are polled with waitUntil, because the app sends them in the background. The
 * coverage and auto-response rows are used only after busy or off is chosen and the coverage
 * section has become visible, so every test that opens them picks one of those first.
 */
package com.seldeno.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.recyclerview.widget.RecyclerView;

import com.amsconnectapp.messenger.R;
import com.seldeno.messenger.fragments.CoverageFragment;
import com.seldeno.messenger.fragments.SettingsPrefsFragment;
import com.seldeno.messenger.ui.DirectoryCompletionView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The Account tab: who is signed in, and the status, auto-response and coverage the user sets there. */
public class AccountTabTest extends AccountScreens {

    /**
     * Reads the status from the stub server with a separate sign-in, so assertions see what the
     * app sent rather than what the screen shows; the tests read the status code under "s", the
     * coverage under "c" and the auto-response under the away_message keys.
     */
    private static JSONObject aliceStatus() throws Exception {
        ServerView alice = new ServerView(server.getUrl(), ALICE, ALICE_PASSWORD);
        return alice.get("profile/get/u-alice").getJSONObject("profile").getJSONObject("status");
    }

    /**
     * Finds the status row in the settings list and clicks one of its radios by id, so the radio's
     * own listener runs as it would for a tap.
     */
    private static void chooseStatus(SettingsPrefsFragment settings, int radio) {
        View row = preferenceRow(settings, "inbox_menu_status");
        ((RadioButton) row.findViewById(radio)).performClick();
    }

    @Test
    public void accountTabShowsTheSignedInUser() throws Exception {
        Activity main = signInAlice();
        SettingsPrefsFragment settings = openAccountTab(main);

        View profile = preferenceRow(settings, "inbox_menu_profile");
        assertEquals("Alice Nguyen", ((TextView) profile.findViewById(R.id.profile_name_label)).getText().toString());
        assertEquals("Mercy General Hospital", ((TextView) profile.findViewById(R.id.profile_institution_label)).getText().toString());
        // the status the server holds is the one chosen
        String status = aliceStatus().getString("s");
        // Maps the server's status code to the radio that should be checked: "busy" and "off" have
        // their own radios, and any other code expects the available radio.
        int radio = status.equals("busy") ? R.id.user_status_busy_radio : status.equals("off") ? R.id.user_status_off_radio : R.id.user_status_available_radio;
        assertTrue(((RadioButton) preferenceRow(settings, "inbox_menu_status").findViewById(radio)).isChecked());
    }

    @Test
    public void changingTheStatusReachesTheServer() throws Exception {
        Activity main = signInAlice();
        SettingsPrefsFragment settings = openAccountTab(main);

        chooseStatus(settings, R.id.user_status_busy_radio);
        // aliceStatus throws checked exceptions, which a BooleanSupplier cannot, so the poll goes
        // through quietly; it ends once the server reports busy.
        waitUntil("busy on the server", () -> "busy".equals(quietly(AccountTabTest::aliceStatus).optString("s")));
        // off the available status, the user can name coverage and an auto-response
        waitUntil("the coverage section", () -> settings.findPreference("settings_coverage_section").isVisible());

        // A second change in the same session, from busy to off, must also reach the server.
        chooseStatus(settings, R.id.user_status_off_radio);
        waitUntil("off service on the server", () -> "off".equals(quietly(AccountTabTest::aliceStatus).optString("s")));
    }

    @Test
    public void customAutoResponseIsSaved() throws Exception {
        Activity main = signInAlice();
        SettingsPrefsFragment settings = openAccountTab(main);
        // The auto-response row is clicked only after busy has made the coverage section visible.
        chooseStatus(settings, R.id.user_status_busy_radio);
        waitUntil("the coverage section", () -> settings.findPreference("settings_coverage_section").isVisible());

        clickPreference(settings, "inbox_menu_auto_response");
        // The class is checked so that a wrong screen fails here rather than later on a missing
        // view id.
        Activity autoResponse = openOver(main);
        assertEquals(AutoResponseActivity.class, autoResponse.getClass());
        RecyclerView modes = autoResponse.findViewById(R.id.auto_response_mode_list);
        // The mode list is laid out first so that its rows have view holders to click.
        layout(modes);
        modes.findViewHolderForAdapterPosition(1).itemView.performClick(); // custom
        EditText text = autoResponse.findViewById(R.id.auto_response_custom_text_view);
        // Choosing the custom mode is what reveals the text field, so its visibility is checked
        // before typing.
        assertEquals(View.VISIBLE, text.getVisibility());
        text.setText("In theatre until 3pm");
        // The result goes back to the main screen; the save is then awaited on the server.
        backWithResult(autoResponse, main);

        // The mode is polled first; once it reads custom, a second fetch must hold the typed text.
        waitUntil("the custom auto-response on the server", () -> "custom".equals(quietly(AccountTabTest::aliceStatus).optString("away_message_mode")));
        assertEquals("In theatre until 3pm", aliceStatus().getString("away_message"));
        Preference pref = settings.findPreference("inbox_menu_auto_response");
        // String.valueOf turns a null summary into the text "null", so the comparison fails until
        // the summary is set.
        waitUntil("the auto-response summary", () -> "In theatre until 3pm".contentEquals(String.valueOf(pref.getSummary())));
    }

    @Test
    public void theChosenAutoResponseStaysWhenTheScreenTurns() {
        Activity main = signInAlice();
        SettingsPrefsFragment settings = openAccountTab(main);
        chooseStatus(settings, R.id.user_status_busy_radio);
        waitUntil("the coverage section", () -> settings.findPreference("settings_coverage_section").isVisible());
        clickPreference(settings, "inbox_menu_auto_response");
        Activity opened = openOver(main);
        // The controller is taken before any change so that recreate below runs this same screen
        // through a configuration change.
        ActivityController<Activity> controller = controllerOf(opened);

        // no auto-response
        RecyclerView modes = opened.findViewById(R.id.auto_response_mode_list);
        layout(modes);
        modes.findViewHolderForAdapterPosition(2).itemView.performClick();
        // recreate builds a new activity from the saved state, so the screen must be read again
        // from controller.get() instead of reusing opened.
        controller.recreate();
        Activity autoResponse = controller.get();
        // For the chosen mode, neither the default container nor the custom text is shown after
        // the recreation.
        assertEquals(View.GONE, autoResponse.findViewById(R.id.auto_response_default_container).getVisibility());
        assertEquals(View.GONE, autoResponse.findViewById(R.id.auto_response_custom_text_view).getVisibility());
        autoResponse.onBackPressed();
        // Back sets the screen's result; the mode read out of that result intent must be
        // "disable".
        assertEquals("disable", AutoResponseActivity.getAutoResponseMode(shadowOf(autoResponse).getResultIntent()));
    }

    @Test
    public void pickingACoveringColleagueIsSaved() throws Exception {
        Activity main = signInAlice();
        SettingsPrefsFragment settings = openAccountTab(main);
        // Off is picked here instead of busy; the coverage section appears for it in the same way.
        chooseStatus(settings, R.id.user_status_off_radio);
        waitUntil("the coverage section", () -> settings.findPreference("settings_coverage_section").isVisible());

        clickPreference(settings, "inbox_menu_coverage");
        Activity coverage = openOver(main);
        assertEquals(CoverageActivity.class, coverage.getClass());
        DirectoryCompletionView field = coverage.findViewById(R.id.recipients_completion_view);
        // The field gets focus and its cursor goes to the end, so the appended name is typed where
        // a user's cursor would be.
        field.requestFocus();
        field.setSelection(field.length());
        field.append("Bob"); // typed at the cursor
        ListAdapter results = field.getAdapter();
        // The search answers from the server, so the adapter is polled until it has at least one
        // row.
        waitUntil("Bob in the results", () -> results.getCount() > 0);
        // Builds the first result's row and clicks it to pick that colleague; the recipients list
        // is passed only as the row's parent.
        results.getView(0, null, coverage.findViewById(R.id.recipients_list)).performClick();
        CoverageFragment picker = find(((FragmentActivity) coverage).getSupportFragmentManager(), CoverageFragment.class);
        // The coverage fragment must hold exactly one recipient before the result is sent back.
        waitUntil("Bob picked", () -> picker.getRecipients().size() == 1);
        backWithResult(coverage, main);

        // "c" is polled for presence because coverage is absent from the status until it is saved;
        // its ref must then be the picked user's id.
        waitUntil("the coverage on the server", () -> quietly(AccountTabTest::aliceStatus).has("c"));
        assertEquals("u-bob", aliceStatus().getJSONObject("c").getString("ref"));
        Preference pref = settings.findPreference("inbox_menu_coverage");
        // The row's summary must name the colleague once the main screen has the result.
        waitUntil("the coverage summary", () -> String.valueOf(pref.getSummary()).contains("Bob Patel"));
    }

}
