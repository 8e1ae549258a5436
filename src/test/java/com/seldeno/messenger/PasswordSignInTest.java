/*
 * Drives a first sign-in with email and password through the boot screen: the fields are filled
 * and the sign-in button tapped, then the biometric-unlock offer that follows is skipped, and the
 * test checks that the activity settled on next is the main screen.
 */
package com.seldeno.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.amsconnectapp.messenger.R;

import org.junit.Test;

public class PasswordSignInTest extends AppTestBase {
    @Test
    public void signingInWithPasswordOpensTheInbox() {
        Activity login = launch();
        assertTrue(login instanceof BootRootActivity);
        ((EditText) login.findViewById(R.id.boot_login_email_field)).setText("alice.nguyen@mercy.example");
        ((EditText) login.findViewById(R.id.boot_login_password_field)).setText("Heart2024!");
        login.findViewById(R.id.boot_login_sign_in_button).performClick();
        Activity offer = settle(login);
        // the app offers biometric unlock once, after the first sign-in
        offer.findViewById(R.id.boot_biometrics_skip_button).performClick();
        Activity main = settle(offer);
        assertEquals(MainActivity.class, main.getClass());
    }
}
