/*
 * A Robolectric test that turns the app passcode on and then off from the security settings
 * screen, checking both the preferences shown and the PIN the server stores. Setup runs on a
 * passcode screen opened over the settings: a first entry, then a confirmation that must match, or
 * the flow returns to setup with an error. Turning the passcode off asks for it once. pinOnServer
 * reads the server's copy through a separate connection for the same user.
 */
package com.seldeno.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.SwitchPreference;

import com.amsconnectapp.messenger.R;
import com.seldeno.messenger.fragments.SecuritySettingsFragment;
import com.seldeno.messenger.fragments.SettingsPrefsFragment;

import org.junit.Test;


/** Security settings (Account tab, "Security"): the app passcode set up through the passcode screen, and turned off again. */
public class SecuritySettingsTest extends AccountScreens {

    private static String pinOnServer() throws Exception {
        // optString gives an empty string when the user has no pin value, which is what the test
        // expects once the passcode is off.
        return new ServerView(server.getUrl(), ALICE, ALICE_PASSWORD).get("users/config").optJSONObject("user").optString("pin");
    }

    @Test
    public void thePasscodeIsSetUpAndTurnedOff() throws Exception {
        Activity main = signInAlice();
        SettingsPrefsFragment settings = openAccountTab(main);
        clickPreference(settings, "inbox_menu_security_settings");
        Activity securityScreen = settle(main);
        assertEquals(SecuritySettingsActivity.class, securityScreen.getClass());
        SecuritySettingsFragment security = find(((FragmentActivity) securityScreen).getSupportFragmentManager(), SecuritySettingsFragment.class);
        // Before setup, only the disabled entry shows and the enabled switch is hidden.
        assertTrue(security.findPreference("security_pref_passcode_disabled").isVisible());
        assertFalse(security.findPreference("security_pref_passcode_enabled").isVisible());

        // set up: a new passcode, then the same again (a different one starts over)
        clickPreference(security, "security_pref_passcode_disabled");
        Activity boot = openOver(securityScreen);
        assertEquals(BootRootActivity.class, boot.getClass());
        waitUntil("the new passcode", () -> boot.getString(R.string.boot_passcode_setup_title).equals(passcodeTitle(boot)));
        typePasscode(boot, "1357");
        waitUntil("the confirmation", () -> boot.getString(R.string.boot_passcode_confirm_title).equals(passcodeTitle(boot)));
        // A confirmation that differs, 1358 against 1357, sends the flow back to the setup title
        // with the mismatch error.
        typePasscode(boot, "1358");
        waitUntil("a new passcode again", () -> boot.getString(R.string.boot_passcode_setup_title).equals(passcodeTitle(boot)));
        TextView error = passcodeScreen(boot).requireView().findViewById(R.id.boot_passcode_error_text);
        assertEquals(boot.getString(R.string.boot_passcode_mismatch_error), error.getText().toString());
        typePasscode(boot, "1357");
        waitUntil("the confirmation", () -> boot.getString(R.string.boot_passcode_confirm_title).equals(passcodeTitle(boot)));
        typePasscode(boot, "1357");
        returnTo(boot, securityScreen);

        // After a matching pair, the server holds the PIN, and the settings swap to the checked
        // enabled switch and the change entry.
        assertEquals("1357", pinOnServer());
        SwitchPreference enabled = security.findPreference("security_pref_passcode_enabled");
        assertTrue(enabled.isVisible() && enabled.isChecked());
        assertTrue(security.findPreference("security_pref_passcode_change").isVisible());
        assertFalse(security.findPreference("security_pref_passcode_disabled").isVisible());

        // off: the switch asks for the passcode, then clears it
        clickPreference(security, "security_pref_passcode_enabled");
        Activity disable = openOver(securityScreen);
        // Turning the switch off opens the passcode screen in its disable mode, which needs the
        // current passcode before the PIN is cleared.
        waitUntil("the passcode check", () -> disable.getString(R.string.boot_passcode_disable_title).equals(passcodeTitle(disable)));
        typePasscode(disable, "1357");
        returnTo(disable, securityScreen);

        assertEquals("", pinOnServer());
        assertTrue(security.findPreference("security_pref_passcode_disabled").isVisible());
        assertFalse(security.findPreference("security_pref_passcode_enabled").isVisible());
    }
}
