package com.seldeno.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amsconnectapp.messenger.R;
import com.seldeno.messenger.fragments.SettingsPrefsFragment;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import unnamed.AccountManager;
import unnamed.SessionManager;

/** The accounts signed in on the device (Account tab, "Manage accounts"): adding a second one, and switching to it. */
public class ManageAccountsTest extends AccountScreens {

    @Test
    public void aSecondAccountIsAddedAndSwitchedTo() throws Exception {
        Activity main = signInAlice();
        SettingsPrefsFragment settings = openAccountTab(main);
        clickPreference(settings, "inbox_menu_manage_accounts");
        Activity manage = openOver(main);
        assertEquals(ManageAccountsActivity.class, manage.getClass());
        assertEquals("Alice Nguyen", ((TextView) manage.findViewById(R.id.manage_accounts_current_name)).getText().toString());
        assertEquals(ALICE, ((TextView) manage.findViewById(R.id.manage_accounts_current_email)).getText().toString());
        ListView others = manage.findViewById(R.id.manage_accounts_list);
        assertEquals(0, others.getAdapter().getCount());

        manage.findViewById(R.id.manage_accounts_add_button).performClick();
        Activity login = openOver(manage);
        assertEquals(BootRootActivity.class, login.getClass());
        ((EditText) login.findViewById(R.id.boot_login_email_field)).setText("bob.patel@mercy.example");
        ((EditText) login.findViewById(R.id.boot_login_password_field)).setText("Pulse2024!");
        login.findViewById(R.id.boot_login_sign_in_button).performClick();
        // the app offers biometric unlock to the added account, in place of the sign-in screen
        Activity offer = settle(login);
        offer.findViewById(R.id.boot_biometrics_skip_button).performClick();
        waitUntil("the offer to close", offer::isFinishing);
        returnTo(login, manage);

        // both accounts are signed in; the added one is listed to switch to
        assertEquals(List.of("u-alice", "u-bob"), AccountManager.getInstance().getUserIds());
        assertEquals(1, others.getAdapter().getCount());
        View bob = others.getAdapter().getView(0, null, others);
        assertEquals("Bob Patel", ((TextView) bob.findViewById(R.id.account_title)).getText().toString());

        // switching, once bob's passcode timeout has run out: his app passcode unlocks his account, then his main screen shows
        ShadowSystemClock.advanceBy(Duration.ofMinutes(15));
        bob.performClick();
        assertEquals("u-bob", SessionManager.getCurrentProfileId());
        Activity unlock = settle(manage);
        waitUntil("bob's passcode screen", () -> passcodeScreen(unlock) != null);
        typePasscode(unlock, "2468");
        Activity bobsMain = settle(unlock);
        assertEquals(MainActivity.class, bobsMain.getClass());
        SettingsPrefsFragment bobsSettings = openAccountTab(bobsMain);
        assertEquals("Bob Patel", ((TextView) preferenceRow(bobsSettings, "inbox_menu_profile").findViewById(R.id.profile_name_label)).getText().toString());
        // alice is the other account, a tap away
        assertTrue(hasText(preferenceRow(bobsSettings, "inbox_menu_accounts"), ALICE));
    }
}
