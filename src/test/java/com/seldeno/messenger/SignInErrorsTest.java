package com.seldeno.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.amsconnectapp.messenger.R;

import org.junit.Test;

import unnamed.LoginScreens;

public class SignInErrorsTest extends AppTestBase {
    @Test
    public void aWrongPasswordShowsAnErrorAndStaysOnTheSignInScreen() {
        Activity login = launch();
        ((EditText) login.findViewById(R.id.boot_login_email_field)).setText("alice.nguyen@mercy.example");
        ((EditText) login.findViewById(R.id.boot_login_password_field)).setText("Heart2023!");
        login.findViewById(R.id.boot_login_sign_in_button).performClick();
        TextView error = login.findViewById(R.id.boot_error_text);
        waitUntil("the error", () -> error.getText().length() > 0);

        assertEquals("The e-mail address or password is not correct.", error.getText().toString());
        assertEquals(login, settle(login));
        assertTrue(((FragmentActivity) login).getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof LoginScreens);
        assertTrue(!server.getLog().contains("signed in alice.nguyen@mercy.example"));
    }

    @Test
    public void forgotPasswordSendsAResetEmail() {
        Activity login = launch();
        login.findViewById(R.id.boot_login_forgot_password_button).performClick();
        Activity reset = settle(login);
        assertEquals(ResetPasswordActivity.class, reset.getClass());

        EditText email = reset.findViewById(R.id.reset_email_field);
        email.setText("bob.patel@mercy.example");
        reset.findViewById(R.id.reset_password_send_button).performClick();
        waitUntil("the confirmation", () -> ((FragmentActivity) reset).getSupportFragmentManager()
                .findFragmentByTag("reset-password-confirm-dialog") != null);

        assertTrue(server.getLog().stream().anyMatch(l -> l.startsWith("password reset link for bob.patel@mercy.example: ")));
        assertEquals("", email.getText().toString());
        assertNull(((FragmentActivity) reset).getSupportFragmentManager().findFragmentByTag("reset-password-no-user-dialog"));
    }
}
