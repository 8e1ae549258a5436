/*
 * Signs in with a temporary password and follows the app against the stub server. The new-password
 * screen blocks a weak password and accepts a valid one. The sign-in then passes the biometric
 * offer and the cell-phone check to the inbox. Finally the server is asked directly which password
 * it now takes.
 */
package com.seldeno.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.amsconnectapp.messenger.R;

import java.io.IOException;

import org.json.JSONException;
import org.junit.Test;

import unnamed.CellPhoneVerificationFragment;

public class TemporaryPasswordTest extends AppTestBase {
    @Test
    public void aTemporaryPasswordMustBeReplacedBeforeTheInbox() throws IOException, JSONException {
        Activity change = signIn("carol.diaz@mercy.example", "Temp1234");
        assertEquals(NewPasswordActivity.class, change.getClass());
        EditText current = change.findViewById(R.id.current_password);
        EditText fresh = change.findViewById(R.id.new_password);
        Button changeButton = change.findViewById(R.id.password_change_button);
        waitUntil("the password rules", () -> fresh.isShown());

        current.setText("Temp1234");
        // a password the server finds too weak cannot be sent
        fresh.setText("pharmacy");
        // Polled rather than read at once, because the error appears only after the check has run;
        // while it shows, the button must stay disabled.
        waitUntil("the strength check", () -> fresh.getError() != null);
        assertFalse(changeButton.isEnabled());
        // Twelve characters with letters and digits, so it meets the server's rule of at least 8
        // characters with one letter and one digit.
        fresh.setText("Compound2024");
        waitUntil("the strength check", () -> changeButton.isEnabled());
        changeButton.performClick();

        // then the sign-in goes on: the biometric offer, carol's cell-phone check (later), the inbox
        Activity offer = settle(change);
        assertTrue(change.isFinishing());
        offer.findViewById(R.id.boot_biometrics_skip_button).performClick();
        Activity check = settle(offer);
        assertTrue(((FragmentActivity) check).getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof CellPhoneVerificationFragment);
        check.findViewById(R.id.btn_later).performClick();
        Activity main = settle(check);
        assertEquals(MainActivity.class, main.getClass());

        // Asked of the server directly, not through the app: the new password signs in and the
        // temporary one no longer does.
        assertTrue(serverAccepts("carol.diaz@mercy.example", "Compound2024"));
        assertFalse(serverAccepts("carol.diaz@mercy.example", "Temp1234"));
    }
}
