package com.seldeno.messenger.fragments;

import androidx.preference.Preference;

import unnamed.SessionManager;

class PasscodeTimeoutListener implements Preference.OnPreferenceChangeListener {

    final SecuritySettingsFragment fragment;
    final SessionManager sessionManager;
    final long timeoutMillis;
    final String initialValue;

    PasscodeTimeoutListener(SecuritySettingsFragment fragment, SessionManager sessionManager, long timeoutMillis, String initialValue) {
        this.fragment = fragment;
        this.sessionManager = sessionManager;
        this.timeoutMillis = timeoutMillis;
        this.initialValue = initialValue;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        int index = fragment.timeoutPref.U0((String) newValue);
        fragment.timeoutPref.E0(fragment.timeoutPref.V0()[index]);

        sessionManager.setPinTimeout(fragment.M1(), Long.parseLong((String) newValue), new PasscodeTimeoutCallback(this));

        return true;
    }
}
