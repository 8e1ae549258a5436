/*
 * Handles the answer to a pin-timeout request started by PasscodeTimeoutListener. On failure it
 * shows a long toast and, when the listener recorded a nonzero starting timeout, puts the
 * fragment's timeout list back to the value and label it had when the listener was built; success
 * changes nothing.
 */
package com.seldeno.messenger.fragments;

import android.widget.Toast;

import com.seldeno.messenger.ui.ToastHelper;
import com.amsconnectapp.messenger.R;

import unnamed.ApiRequestCallback;

class PasscodeTimeoutCallback implements ApiRequestCallback {

    final PasscodeTimeoutListener listener;

    PasscodeTimeoutCallback(PasscodeTimeoutListener listener) {
        this.listener = listener;
    }

    @Override
    public void apiRequestFailed(Exception ex) {
        ToastHelper.makeText(listener.fragment.requireContext(), R.string.api_failed_for_pin_timeout_property, Toast.LENGTH_LONG).show();

        // Restore the previous value unless no timeout was set before.
        if (listener.timeoutMillis != 0)
        {
            // setValue does not rewrite the explicit summary, so the label is found by the value's
            // index in the entry list.
            listener.fragment.timeoutPref.setValue(listener.initialValue);
            int index = listener.fragment.timeoutPref.findIndexOfValue(listener.initialValue);
            listener.fragment.timeoutPref.setSummary(listener.fragment.timeoutPref.getEntries()[index]);
        }
    }

    @Override
    public void apiRequestSucceeded(Object response) {
        // Nothing to do here.
    }
}
