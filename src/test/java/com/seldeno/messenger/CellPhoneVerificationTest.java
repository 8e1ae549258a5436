/*
 * Signs in as a user whose cell phone is unverified and checks that the verification fragment
 * fills the container and that the session asks for verification. It then walks the two-step flow:
 * ask for a code, enter a wrong one, then enter the right one. The right code is the last
 * space-separated word of the stub server's log line for that address. After success a
 * confirmation dialog appears. The activity is then recreated in a new process, to check that the
 * restored dialog keeps its title and that its positive button still leads to MainActivity, where
 * the session no longer asks for verification.
 */
package com.seldeno.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.amsconnectapp.messenger.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import unnamed.CellPhoneVerificationFragment;
import unnamed.SessionManager;

public class CellPhoneVerificationTest extends AppTestBase {
    @Test
    public void anUnverifiedCellPhoneIsVerifiedWithTheTextedCode() throws IllegalAccessException {
        Activity check = signIn("ivan.cruz@mercy.example", "Vital2024!");
        assertTrue(((FragmentActivity) check).getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof CellPhoneVerificationFragment);
        assertTrue(SessionManager.get("u-ivan").shouldPromptCellPhoneVerification());

        check.findViewById(R.id.btn_verify_now).performClick();
        View codeStep = check.findViewById(R.id.layout_verify_otp);
        waitUntil("the code step", () -> codeStep.getVisibility() == View.VISIBLE);
        // The stub server logs the code it would have texted; findFirst().get() throws if no such
        // line was logged yet, which the wait for the code step above makes unlikely.
        String sent = server.getLog().stream().filter(l -> l.startsWith("cell phone code for ivan.cruz@mercy.example")).findFirst().get();
        // The code is everything after the last space; for a line ending "... 482913" this yields
        // "482913".
        String code = sent.substring(sent.lastIndexOf(' ') + 1);

        EditText codeField = check.findViewById(R.id.et_otp);
        View verify = check.findViewById(R.id.btn_verify_now_otp);
        // Picks a wrong code that is sure to differ from the real one: six zeros, or six ones when
        // the real code happens to be six zeros.
        codeField.setText("000000".equals(code) ? "111111" : "000000");
        verify.performClick();
        waitUntil("the refusal", () -> "The code is not correct.".contentEquals(((TextView) check.findViewById(R.id.boot_error_text)).getText()));

        codeField.setText(code);
        // Typing the real code must leave the button usable before it is clicked again.
        assertTrue(verify.isEnabled());
        verify.performClick();
        waitUntil("the confirmation", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        String confirmation = ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
        assertFalse(confirmation.isEmpty());

        // the system restores the confirmation after it ended the app's process: the same text, and its button still goes on
        Dialog before = ShadowDialog.getLatestDialog();
        Activity restored = recreateInNewProcess(check, CellPhoneVerificationFragment.MessageDialogFragment.class);
        waitUntil("the restored confirmation", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        // Comparing the title text proves the restored dialog carries the same message and is not
        // a blank default.
        assertEquals(confirmation, ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button of the restored dialog finishes verification, and settle returns
        // whatever screen follows.
        Activity main = settle(restored);

        assertEquals(MainActivity.class, main.getClass());
        assertFalse(SessionManager.get("u-ivan").shouldPromptCellPhoneVerification());
    }
}
