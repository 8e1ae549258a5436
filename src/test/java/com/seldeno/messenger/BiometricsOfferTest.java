/*
 * Runs the biometric-unlock flow end to end on a device that a shadowed BiometricManager reports
 * as able to use a strong biometric. A sign-in leads to an offer screen. Accepting the offer
 * stores a per-user flag, read through BiometricUtils, and lands on MainActivity. The security
 * settings switch then shows that flag and clears it. openSecurity is the shared step that goes
 * from the Account tab's settings to SecuritySettingsActivity and returns its fragment, so the
 * settings fragment must already be on screen when it is called.
 */
package com.seldeno.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.hardware.biometrics.BiometricManager;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.SwitchPreference;

import com.amsconnectapp.messenger.R;
import com.seldeno.messenger.fragments.SecuritySettingsFragment;
import com.seldeno.messenger.fragments.SettingsPrefsFragment;
import com.seldeno.messenger.util.BiometricUtils;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

public class BiometricsOfferTest extends AccountScreens {
    /**
     * Preference key of the biometric switch on the security screen, used both to read its checked
     * state and to click it.
     */
    private static final String SWITCH = "security_pref_biometrics_reauth";

    /** Opens the security screen from the Account tab. */
    private static SecuritySettingsFragment openSecurity(Activity main, SettingsPrefsFragment settings) {
        clickPreference(settings, "inbox_menu_security_settings");
        // settle returns the activity that is in front once the click's navigation has run, so the
        // class check below proves the security screen actually opened.
        Activity securityScreen = settle(main);
        assertEquals(SecuritySettingsActivity.class, securityScreen.getClass());
        return find(((FragmentActivity) securityScreen).getSupportFragmentManager(), SecuritySettingsFragment.class);
    }

    @Test
    public void theOfferTurnsBiometricUnlockOnAndTheSecuritySwitchTurnsItOff() {
        // a device with an enrolled fingerprint
        ShadowBiometricManager biometrics = Shadow.extract(app().getSystemService(BiometricManager.class));
        // Set before launch, so the sign-in flow that follows sees a device that can authenticate
        // and reports the strong biometric class.
        biometrics.setCanAuthenticate(true);
        biometrics.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);

        Activity login = launch();
        ((EditText) login.findViewById(R.id.boot_login_email_field)).setText("alice.nguyen@mercy.example");
        ((EditText) login.findViewById(R.id.boot_login_password_field)).setText("Heart2024!");
        login.findViewById(R.id.boot_login_sign_in_button).performClick();
        Activity offer = settle(login);
        // The flag is still off while the offer is showing; only the enable button below turns it
        // on.
        assertFalse(BiometricUtils.isEnabledForUser(app(), "u-alice"));

        offer.findViewById(R.id.boot_biometrics_enable_button).performClick();
        Activity main = settle(offer);

        assertEquals(MainActivity.class, main.getClass());
        assertTrue(BiometricUtils.isEnabledForUser(app(), "u-alice"));
        SettingsPrefsFragment settings = openAccountTab(main);
        SecuritySettingsFragment security = openSecurity(main, settings);
        assertTrue(((SwitchPreference) security.findPreference(SWITCH)).isChecked());

        // off: the switch asks for a confirmation; the screen opened again shows it off
        confirm("the turn-off confirmation", () -> clickPreference(security, SWITCH));
        // The flag is cleared after the confirmation is answered, so the test polls for it instead
        // of asserting at once.
        waitUntil("biometric unlock off", () -> !BiometricUtils.isEnabledForUser(app(), "u-alice"));
        // Closing the screen and opening it again shows that the switch reads its state back from
        // storage rather than keeping the toggled state of the old fragment.
        security.requireActivity().finish();
        assertFalse(((SwitchPreference) openSecurity(main, settings).findPreference(SWITCH)).isChecked());
    }
}
