/*
 * Reacts to a new choice in the security screen's timeout list by setting the summary to the
 * chosen label and sending the value, parsed as milliseconds, to SessionManager.setPinTimeout. The
 * PasscodeTimeoutCallback it passes reads this object's fragment, starting timeout and starting
 * value to undo the change if the request fails.
 */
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
        int index = fragment.timeoutPref.findIndexOfValue((String) newValue);
        fragment.timeoutPref.setSummary(fragment.timeoutPref.getEntries()[index]);

        sessionManager.setPinTimeout(fragment.requireContext(), Long.parseLong((String) newValue), new PasscodeTimeoutCallback(this));

        // Returning true lets the list store the new value at once, before the request has
        // answered.
        return true;
    }
}
