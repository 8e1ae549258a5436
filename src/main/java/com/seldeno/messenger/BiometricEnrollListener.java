/*
 * Receives the outcome of a biometric enrollment and then continues with
 * application.handleSwitchResult, using the stored session and uiAction flag. A failed enrollment
 * with a current activity instead shows a non-cancelable alert, and the work passes to
 * BiometricEnrollClickListener, which is given this listener. A failed enrollment with no current
 * activity continues straight on.
 */
package com.seldeno.messenger;

import androidx.appcompat.app.AlertDialog;

import com.seldeno.messenger.util.BiometricHelper;
import com.amsconnectapp.messenger.R;

import unnamed.SessionManager;

class BiometricEnrollListener implements BiometricHelper.EnrollCallback {
    final SeldeNoApplication application;
    final SessionManager sessionManager;
    /**
     * Passed through unchanged to handleSwitchResult.
     */
    final boolean uiAction;

    BiometricEnrollListener(
            final SeldeNoApplication application,
            final SessionManager sessionManager,
            final boolean uiAction
    ) {
        this.application = application;
        this.sessionManager = sessionManager;
        this.uiAction = uiAction;
    }

    @Override
    public void onResult(boolean result) {
        if (!result) {
            final BaseActivity activity = SeldeNoApplication.getCurrentActivity();

            if (activity != null) {
                final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
                alertBuilder
                        .setTitle(R.string.biometrics_enroll_failed_title)
                        .setMessage(R.string.biometrics_enroll_failed_message)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new BiometricEnrollClickListener(this));
                alertBuilder.create().show();
                // This return skips handleSwitchResult here while the failure dialog is showing.
                return;
            }

        }
        application.handleSwitchResult(sessionManager, uiAction);
    }
}
