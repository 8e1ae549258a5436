/*
 * Covers sign-in paths that fail or detour, all against the test server: a wrong password on the
 * sign-in screen, a wrong password after the e-mail step for a password account, a reset link with
 * no token, and a full password reset through the link the server logs. Failure cases check the
 * error text, that settle leaves the same activity in front, and which fragment fills the
 * container. The reset test also recreates the reset screen as if in a new process before
 * completing it and signing in.
 */
package com.seldeno.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.amsconnectapp.messenger.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import unnamed.CreatePasswordFragment;
import unnamed.LoginScreens;
import unnamed.SsoAccountFragments;

public class SignInErrorsTest extends AppTestBase {
    /**
     * Returns whatever fragment fills the boot screen's container, which is how each test tells
     * which sign-in step is showing.
     */
    private static Fragment fragmentOf(Activity boot) {
        return ((FragmentActivity) boot).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void aWrongPasswordShowsAnErrorAndStaysOnTheSignInScreen() {
        Activity login = launch();
        ((EditText) login.findViewById(R.id.boot_login_email_field)).setText("alice.nguyen@mercy.example");
        ((EditText) login.findViewById(R.id.boot_login_password_field)).setText("Heart2023!");
        login.findViewById(R.id.boot_login_sign_in_button).performClick();
        TextView error = login.findViewById(R.id.boot_error_text);
        // The server's answer comes back asynchronously, so the test polls until the error view
        // has any text.
        waitUntil("the error", () -> error.getText().length() > 0);

        assertEquals("The e-mail address or password is not correct.", error.getText().toString());
        // settle returning the same activity shows the failed attempt did not navigate away; the
        // log check shows the server recorded no sign-in.
        assertEquals(login, settle(login));
        assertTrue(fragmentOf(login) instanceof LoginScreens);
        assertTrue(!server.getLog().contains("signed in alice.nguyen@mercy.example"));
    }

    @Test
    public void theEmailStepAsksAPasswordUserForThePasswordAndRefusesAWrongOne() {
        Activity login = launch();
        login.findViewById(R.id.boot_login_sso_button).performClick();
        // Idling the main looper lets the switch to the e-mail step finish before its field is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) login.findViewById(R.id.boot_email_field)).setText("dan.okafor@mercy.example");
        login.findViewById(R.id.boot_email_next_button).performClick();
        // For an account that signs in by password, the e-mail step moves on to a password step
        // inside the app, and that step repeats the address.
        waitUntil("the password screen", () -> fragmentOf(login) instanceof SsoAccountFragments);

        assertEquals("dan.okafor@mercy.example", ((TextView) login.findViewById(R.id.boot_account_email_text)).getText().toString());
        ((EditText) login.findViewById(R.id.boot_account_password_field)).setText("Scalpel2024!");
        login.findViewById(R.id.boot_account_sign_in_button).performClick();
        TextView error = login.findViewById(R.id.boot_error_text);
        waitUntil("the error", () -> error.getText().length() > 0);

        assertEquals("The e-mail address or password is not correct.", error.getText().toString());
        assertEquals(login, settle(login));
        assertTrue(fragmentOf(login) instanceof SsoAccountFragments);
    }

    @Test
    public void aLinkWithoutItsTokenOpensTheSignInScreen() {
        Activity boot = Robolectric.buildActivity(BootStartActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(server.getUrl() + "users/reset"))).setup().get();
        Activity login = settle(boot);
        // The fragment is passed as the failure message, so a wrong screen reports which fragment
        // was there.
        assertTrue(String.valueOf(fragmentOf(login)), fragmentOf(login) instanceof LoginScreens);
    }

    @Test
    public void forgotPasswordSetsANewPasswordThroughTheEmailedLink() throws Exception {
        Activity login = launch();
        login.findViewById(R.id.boot_login_forgot_password_button).performClick();
        Activity reset = settle(login);
        assertEquals(ResetPasswordActivity.class, reset.getClass());

        EditText email = reset.findViewById(R.id.reset_email_field);
        email.setText("dan.okafor@mercy.example");
        reset.findViewById(R.id.reset_password_send_button).performClick();
        waitUntil("the confirmation", () -> ((FragmentActivity) reset).getSupportFragmentManager()
                .findFragmentByTag("reset-password-confirm-dialog") != null);
        // After the request the field is cleared and the confirmation is shown; the absent no-user
        // dialog shows the address was known.
        assertEquals("", email.getText().toString());
        assertNull(((FragmentActivity) reset).getSupportFragmentManager().findFragmentByTag("reset-password-no-user-dialog"));

        // the e-mailed link, opened as the app's link
        String prefix = "password reset link for dan.okafor@mercy.example: ";
        // The server logs each reset link after a fixed prefix; the first such line is taken and
        // the part after the prefix kept, and orElseThrow fails the test if no link was logged.
        String link = server.getLog().stream().filter(l -> l.startsWith(prefix)).findFirst().orElseThrow().substring(prefix.length());
        Activity boot = Robolectric.buildActivity(BootStartActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        Activity shown = settle(boot);
        waitUntil("the reset screen", () -> fragmentOf(shown) instanceof CreatePasswordFragment
                && "dan.okafor@mercy.example".contentEquals(((Button) shown.findViewById(R.id.create_password_email)).getText()));
        assertEquals("Reset password", ((TextView) shown.findViewById(R.id.tv_title)).getText().toString());

        // the system restores the screen after it ended the app's process: still the reset of a password
        Activity create = recreateInNewProcess(shown, CreatePasswordFragment.class);
        assertEquals("Reset password", ((TextView) create.findViewById(R.id.tv_title)).getText().toString());
        waitUntil("the restored reset screen", () -> "dan.okafor@mercy.example".contentEquals(((Button) create.findViewById(R.id.create_password_email)).getText()));
        EditText fresh = create.findViewById(R.id.et_new_password);
        fresh.setText("Suture2025!");
        ((EditText) create.findViewById(R.id.et_confirm_password)).setText("Suture2025!");
        int good = create.getColor(R.color.password_good);
        // The button is pressed only once the strength check has coloured the new password as
        // good.
        waitUntil("the strength check", () -> fresh.getCurrentTextColor() == good);
        create.findViewById(R.id.btn_create_password).performClick();

        // the e-mail step looks dan's address up at once and asks for the password
        waitUntil("the password screen", () -> fragmentOf(create) instanceof SsoAccountFragments);
        ((EditText) create.findViewById(R.id.boot_account_password_field)).setText("Suture2025!");
        create.findViewById(R.id.boot_account_sign_in_button).performClick();
        waitUntil("the sign-in", () -> server.getLog().contains("signed in dan.okafor@mercy.example"));
        // Besides the sign-in in the log, the server is asked directly and must refuse a different
        // password for the account.
        assertFalse(serverAccepts("dan.okafor@mercy.example", "Scrub2024!"));
    }
}
