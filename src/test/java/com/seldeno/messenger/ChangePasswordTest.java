/*
 * Signs in, goes from the Account tab to the security settings and on to NewPasswordActivity, and
 * drives its form. A weak new password raises a field error and keeps the button disabled. A
 * strong one with a wrong current password is sent, and the server's refusal shows in a dialog
 * fragment tagged "error-dialog" while the screen stays open. A correct current password then
 * closes the screen. Finally the test signs in directly against the server: the new password works
 * and the old one throws IOException.
 */
package com.seldeno.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.amsconnectapp.messenger.R;
import com.seldeno.messenger.fragments.SecuritySettingsFragment;
import com.seldeno.messenger.fragments.SettingsPrefsFragment;

import java.io.IOException;

import org.junit.Test;

/** Changing the password from the security settings: the current one is checked, and the new one signs in. */
public class ChangePasswordTest extends AccountScreens {

    @Test
    public void thePasswordIsChangedAfterTheCurrentOneIsChecked() throws Exception {
        Activity main = signInAlice();
        SettingsPrefsFragment settings = openAccountTab(main);
        clickPreference(settings, "inbox_menu_security_settings");
        Activity securityScreen = settle(main);
        SecuritySettingsFragment security = find(((FragmentActivity) securityScreen).getSupportFragmentManager(), SecuritySettingsFragment.class);
        clickPreference(security, "security_pref_change_password");
        Activity change = settle(securityScreen);
        assertEquals(NewPasswordActivity.class, change.getClass());

        EditText current = change.findViewById(R.id.current_password);
        EditText newPassword = change.findViewById(R.id.new_password);
        View button = change.findViewById(R.id.password_change_button);
        // The password rules are shown only after the screen has loaded, so the test waits for the
        // current-password field to appear first.
        waitUntil("the password rules", () -> current.getVisibility() == View.VISIBLE);
        assertEquals("At least 8 characters, with at least one letter and one digit.",
                ((TextView) change.findViewById(R.id.password_requirements_label)).getText().toString());

        // a weak password cannot be sent
        newPassword.setText("password");
        // The strength check runs after the text changes, so the test waits for the field error
        // instead of reading it at once.
        waitUntil("the strength check", () -> newPassword.getError() != null);
        assertFalse(button.isEnabled());

        // a wrong current password: the server's answer
        current.setText("Heart2023!");
        newPassword.setText("Valve2025x");
        // A strong new password with a current password filled in enables the button; only the
        // server can tell that this current password is wrong.
        waitUntil("the strength check", () -> button.isEnabled());
        button.performClick();
        DialogFragment[] error = new DialogFragment[1];
        // The one-element array lets the lambda keep the fragment it found, because a lambda can
        // only capture effectively final locals. The wait needs both the tagged fragment and its
        // dialog to exist.
        waitUntil("the error", () -> (error[0] = (DialogFragment) ((FragmentActivity) change).getSupportFragmentManager().findFragmentByTag("error-dialog")) != null
                && error[0].getDialog() != null);
        Dialog dialog = error[0].getDialog();
        assertTrue(hasText(dialog.getWindow().getDecorView(), "The current password is not correct."));
        dialog.dismiss();
        // Dismissing the error leaves the screen open, so the user can retry with the same new
        // password.
        assertFalse(change.isFinishing());

        // Only the current password changes; the new password entered earlier stays in its field
        // for this second attempt.
        current.setText(ALICE_PASSWORD);
        button.performClick();
        waitUntil("the screen to close", change::isFinishing);

        // ServerView signs in when it is constructed, so a constructor that returns normally means
        // the password is accepted.
        new ServerView(server.getUrl(), ALICE, "Valve2025x");
        try {
            new ServerView(server.getUrl(), ALICE, ALICE_PASSWORD);
            throw new AssertionError("the old password still signs in");
        } catch (IOException expected) {
            // sign-in failed
        }
    }
}
