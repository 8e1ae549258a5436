package com.seldeno.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.hardware.biometrics.BiometricManager;
import android.widget.EditText;

import com.amsconnectapp.messenger.R;
import com.seldeno.messenger.util.BiometricUtils;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

public class BiometricsOfferTest extends AppTestBase {
    @Test
    public void acceptingTheOfferTurnsOnBiometricUnlock() {
        // a device with an enrolled fingerprint
        ShadowBiometricManager biometrics = Shadow.extract(app().getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(true);
        biometrics.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);

        Activity login = launch();
        ((EditText) login.findViewById(R.id.boot_login_email_field)).setText("alice.nguyen@mercy.example");
        ((EditText) login.findViewById(R.id.boot_login_password_field)).setText("Heart2024!");
        login.findViewById(R.id.boot_login_sign_in_button).performClick();
        Activity offer = settle(login);
        assertFalse(BiometricUtils.isEnabledForUser(app(), "u-alice"));

        offer.findViewById(R.id.boot_biometrics_enable_button).performClick();
        Activity main = settle(offer);

        assertEquals(MainActivity.class, main.getClass());
        assertTrue(BiometricUtils.isEnabledForUser(app(), "u-alice"));
    }
}
