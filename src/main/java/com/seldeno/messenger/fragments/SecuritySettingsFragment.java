/*
 * Builds the security settings screen from a preference resource and wires its items to the
 * current SessionManager: password change, passcode setup, change and removal through passcode
 * activities, the lock timeout, and biometric re-authentication. onCreatePreferences, which
 * PreferenceFragmentCompat runs before onCreateView, finds the preferences, stores four of them in
 * fields and attaches listeners. updatePreferenceStates then reads those fields and shows either
 * the on switch, change item and timeout list or the off item, depending on whether a pin exists.
 * It runs again on every resume, so the screen follows the pin state after a passcode activity
 * returns.
 */
package com.seldeno.messenger.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import com.seldeno.messenger.BootRootActivity;
import com.seldeno.messenger.NewPasswordActivity;
import com.seldeno.messenger.ui.ConfirmDialogFragment;
import com.seldeno.messenger.ui.BaseDialogFragment;
import com.seldeno.messenger.ui.DialogUtils;
import com.seldeno.messenger.util.Analytics;
import com.seldeno.messenger.util.BiometricUtils;
import com.seldeno.messenger.util.LogHelper;
import com.seldeno.messenger.util.NetworkUtils;
import com.seldeno.messenger.util.UserSettings;
import com.amsconnectapp.messenger.R;

import java.util.concurrent.Executor;

import unnamed.PasscodeFragment;
import unnamed.SessionManager;

public class SecuritySettingsFragment extends PreferenceFragmentCompat {

    private static final String TAG = "SecuritySettingsFragment";
    /**
     * One request code for each passcode activity mode, passed to startActivityForResult so each
     * result can be told apart.
     */
    private static final int REQUEST_SETUP = 100;
    private static final int REQUEST_CHANGE = 101;
    private static final int REQUEST_DISABLE = 102;

    /**
     * May be null when the resource lacks it or when the pin is forced and the switch was removed.
     */
    private SwitchPreference passcodeEnabledPref;
    private Preference passcodeDisabledPref;
    private Preference passcodeChangePref;
    /**
     * Package-private because PasscodeTimeoutListener and PasscodeTimeoutCallback read and reset
     * it.
     */
    ListPreference timeoutPref;

    public static SecuritySettingsFragment newInstance() {
        LogHelper.logDebug(TAG, "newInstance");
        return new SecuritySettingsFragment();
    }

    /**
     * Opens the passcode activity built for SETUP; only reachable from the off item while no pin
     * exists.
     */
    private void launchSetupPasscode(SessionManager sessionManager) {
        Intent intent = BootRootActivity.Companion.createPasscodeIntent(requireContext(), sessionManager, PasscodeFragment.PasscodeUsage.SETUP);
        startActivityForResult(intent, REQUEST_SETUP);
    }

    private void launchChangePasscode(SessionManager sessionManager) {
        Intent intent = BootRootActivity.Companion.createPasscodeIntent(requireContext(), sessionManager, PasscodeFragment.PasscodeUsage.CHANGE);
        startActivityForResult(intent, REQUEST_CHANGE);
    }

    private void launchDisablePasscode(SessionManager sessionManager) {
        Intent intent = BootRootActivity.Companion.createPasscodeIntent(requireContext(), sessionManager, PasscodeFragment.PasscodeUsage.DISABLE);
        startActivityForResult(intent, REQUEST_DISABLE);
    }

    /**
     * Makes the two item groups mutually exclusive: with a pin, the switch (forced checked),
     * change item and timeout list show and the off item hides; without one, the reverse. Every
     * field is null-checked because each lookup can fail, and it returns early with no current
     * session, leaving the resource's default visibility.
     */
    private void updatePreferenceStates() {
        SessionManager sessionManager = SessionManager.getCurrent();
        if (sessionManager == null) {
            return;
        }

        if (sessionManager.hasAppPin()) {
            if (passcodeEnabledPref != null) {
                passcodeEnabledPref.setVisible(true);
                // Re-checking here undoes a switch left unchecked when the disable activity
                // returned with the pin still set.
                passcodeEnabledPref.setChecked(true);
            }
            if (passcodeDisabledPref != null) {
                passcodeDisabledPref.setVisible(false);
            }
            if (passcodeChangePref != null) {
                passcodeChangePref.setVisible(true);
            }
            if (timeoutPref != null) {
                timeoutPref.setVisible(true);
            }

        } else {
            if (passcodeEnabledPref != null) {
                passcodeEnabledPref.setVisible(false);
            }
            if (passcodeDisabledPref != null) {
                passcodeDisabledPref.setVisible(true);
            }
            if (passcodeChangePref != null) {
                passcodeChangePref.setVisible(false);
            }
            if (timeoutPref != null) {
                timeoutPref.setVisible(false);
            }
        }
    }

    /**
     * Runs from the click listener after the switch has already flipped, so an unchecked state
     * means the user is turning the passcode off. Turning it on needs no work here. When online,
     * the disable activity opens directly; offline, a confirmation dialog comes first and
     * cancelling it re-checks the switch.
     */
    private void togglePasscodeLock(final SessionManager sessionManager, final SwitchPreference preference) {
        Analytics.logEvent("Toggle_Use_Passcode");

        if (!preference.isChecked()) { // is unchecked
            if (NetworkUtils.isConnected(getContext())) {
                launchDisablePasscode(sessionManager);
            }
            else {
                final DisablePasscodeDialog dialog = DisablePasscodeDialog.create(requireContext());
                dialog.setPositiveListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        launchDisablePasscode(sessionManager);
                    }
                });
                dialog.setNegativeListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        preference.setChecked(true);
                    }
                });
                dialog.show(getParentFragmentManager(), "disable-passcode-dialog");
            }
        }
    }

    /**
     * Also runs after the switch has flipped. Turning it on asks for a biometric match first and
     * then a confirmation; only the confirm button stores the setting. Turning it off asks for
     * confirmation only if UserSettings reports the setting as on; otherwise false is written
     * directly.
     */
    private void toggleBiometricsReauth(final SessionManager sessionManager, final SwitchPreference preference) {
        Analytics.logEvent("Toggle_Biometrics_Reauth");

        if (preference.isChecked()) { // is checked
            // The main executor runs the prompt callbacks on the UI thread, where the switch and
            // dialogs may be touched.
            Executor executor = ContextCompat.getMainExecutor(requireContext());
            BiometricPrompt prompt = new BiometricPrompt(this, executor,
                                                         new BiometricPrompt.AuthenticationCallback()
            {
                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString)
                {
                    // Any error, including the negative button that the prompt reports as an
                    // error, leaves the switch unchecked.
                    preference.setChecked(false);
                }

                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result)
                {
                    // Need to present a "Are you sure?" dialog.
                    final EnableBiometricsDialog dialog = EnableBiometricsDialog.create(requireContext());
                    dialog.setPositiveListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            BiometricUtils.setReauthEnabled(requireContext(), sessionManager, true);
                        }
                    });
                    dialog.show(getParentFragmentManager(), "enable-reauth-dialog");
                }
            });

            // The prompt builder needs negative button text when device credentials are not
            // allowed; this text supplies it.
            prompt.authenticate(new BiometricPrompt.PromptInfo.Builder().setTitle(getString(R.string.biometrics_confirm_message))
                                              .setNegativeButtonText(getString(R.string.cancel))
                                              .build());
        }
        else {
            if (UserSettings.isEnabled(requireContext(), sessionManager.getProfileId(), 0)) {
                final DisableBiometricsDialog dialog = DisableBiometricsDialog.create(requireContext());
                dialog.setPositiveListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BiometricUtils.setReauthEnabled(requireContext(), sessionManager, false);
                    }
                });
                dialog.setNegativeListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling the disable confirmation restores the switch, because the
                        // stored setting was not changed.
                        preference.setChecked(true);
                    }
                });
                dialog.show(getParentFragmentManager(), "disable-reauth-dialog");
            }
            else {
                // Nothing is on to confirm, so the stored value is just set to match the unchecked
                // switch.
                BiometricUtils.setReauthEnabled(requireContext(), sessionManager, false);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fields are already set by onCreatePreferences, so visibility is right before the
        // list first draws.
        updatePreferenceStates();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        LogHelper.logDebug(TAG, "onResume: %s", this);
        // Covers a return from any passcode activity, which may have added, changed or removed the
        // pin.
        updatePreferenceStates();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        LogHelper.logDebug(TAG, "onCreatePreferences: %s", this);

        // Every findPreference lookup below depends on this resource being added first.
        addPreferencesFromResource(R.xml.security_prefs);

        final SessionManager sessionManager = SessionManager.getCurrent();

        // With no current session, the screen keeps the resource's items but no listeners are
        // attached.
        if (sessionManager == null) {
            return;
        }

        Preference changePassword = findPreference("security_pref_change_password");
        if (changePassword != null)
        {
            changePassword.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Without a password, only a message appears; the click is logged to Analytics
                    // in both branches.
                    if (!sessionManager.hasPassword()) {
                        DialogUtils.MessageDialogFragment.newInstance(null, getString(R.string.security_settings_change_password_unavailable))
                                             .show(getParentFragmentManager(), "no-change-password");
                    }
                    else {
                        Intent intent = NewPasswordActivity.newIntent(requireContext());
                        startActivity(intent);
                    }

                    Analytics.logEvent("New_Password_Clicked");

                    return true;
                }
            });
        }

        PreferenceCategory pinSection = (PreferenceCategory) findPreference("settings_passcode_section");
        if (pinSection != null) {
            passcodeEnabledPref = (SwitchPreference) findPreference("security_pref_passcode_enabled");
            if (passcodeEnabledPref != null) {
                // When the pin is forced, the switch is removed and its field set to null so
                // updatePreferenceStates skips it, leaving no way to turn the passcode off.
                // Otherwise it starts checked and updatePreferenceStates corrects it.
                if (!sessionManager.isForceAppPin()) {
                    passcodeEnabledPref.setChecked(true);
                    passcodeEnabledPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            togglePasscodeLock(sessionManager, (SwitchPreference) preference);
                            return true;
                        }
                    });
                }
                else {
                    pinSection.removePreference(passcodeEnabledPref);
                    passcodeEnabledPref = null;
                }
            }

            passcodeDisabledPref = findPreference("security_pref_passcode_disabled");
            if (passcodeDisabledPref != null) {
                passcodeDisabledPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Guards against setup when a pin already exists, even though
                        // updatePreferenceStates hides this item in that case.
                        if (!sessionManager.hasAppPin()) {
                            launchSetupPasscode(sessionManager);
                        }
                        return true;
                    }
                });
            }

            passcodeChangePref = findPreference("security_pref_passcode_change");
            if (passcodeChangePref != null) {
                passcodeChangePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        launchChangePasscode(sessionManager);
                        return true;
                    }
                });
            }

            timeoutPref = (ListPreference) findPreference("security_pref_passcode_timeout");
            if (timeoutPref != null) {
                // The list's entry values must be millisecond strings, because the change listener
                // parses them with Long.parseLong.
                long timeoutMillis = sessionManager.getPinTimeoutMillis();
                String value = Long.toString(timeoutMillis);

                // A zero timeout selects the one-minute entry but is shown as immediate.
                if (timeoutMillis == 0) {
                    timeoutPref.setValue(getString(R.string.app_lock_timeout_value_1_minute));
                    timeoutPref.setSummary(getString(R.string.app_lock_timeout_immediately));
                }
                else {
                    // getEntry gives the label matching the value, or null when the value is not
                    // among the entries.
                    timeoutPref.setValue(value);
                    timeoutPref.setSummary(timeoutPref.getEntry());
                }

                // The starting timeout and value are captured once, for the failure callback. For
                // example, a start of 300000 gives "300000"; if a later choice fails, the list
                // returns to "300000". A start of 0 is never restored.
                timeoutPref.setOnPreferenceChangeListener(new PasscodeTimeoutListener(this, sessionManager, timeoutMillis, value));
            }
        }

        PreferenceCategory biometricsSection = (PreferenceCategory) findPreference("settings_biometrics_section");
        if (biometricsSection != null) {
            // On devices without biometric support, the whole biometrics section is removed from
            // the screen.
            if (BiometricUtils.isSupported(requireContext())) {
                SwitchPreference biometricsReauthPref = (SwitchPreference) findPreference("security_pref_biometrics_reauth");
                if (biometricsReauthPref !=  null) {
                    boolean enabled = UserSettings.isEnabled(requireContext(), sessionManager.getProfileId(), 0);
                    // Shown on only when UserSettings reports the profile's setting both enabled
                    // and available, with the same third argument as the toggle code.
                    biometricsReauthPref.setChecked(enabled && UserSettings.isAvailable(requireContext(), sessionManager.getProfileId(), 0));
                    biometricsReauthPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            toggleBiometricsReauth(sessionManager, (SwitchPreference) preference);
                            return true;
                        }
                    });
                }
            }
            else {
                PreferenceScreen settingsScreen = (PreferenceScreen) findPreference("security_settings_screen");
                if (settingsScreen != null) {
                    settingsScreen.removePreference(biometricsSection);
                }
            }
        }
    }

    /**
     * Offline confirmation for removing the passcode; the caller sets its positive and negative
     * listeners.
     */
    public static class DisablePasscodeDialog extends ConfirmDialogFragment {

        static DisablePasscodeDialog create(Context context) {
            DisablePasscodeDialog dialog = new DisablePasscodeDialog();
            dialog.setTitle(context.getString(R.string.security_disable_passcode_title));
            dialog.setMessage(context.getString(R.string.security_disable_passcode_message));
            dialog.setPositiveText(context.getString(R.string.security_disable_button));
            return dialog;
        }
    }

    /**
     * Asks for confirmation after a successful biometric match. It extends BaseDialogFragment and
     * sets no positive text of its own, only title and message.
     */
    public static class EnableBiometricsDialog extends BaseDialogFragment {

        static EnableBiometricsDialog create(Context context) {
            EnableBiometricsDialog dialog = new EnableBiometricsDialog();
            dialog.setTitle(context.getString(R.string.security_enable_biometrics_title));
            dialog.setMessage(context.getString(R.string.security_enable_biometrics_message));
            return dialog;
        }
    }

    /**
     * Confirmation for turning biometric re-authentication off; the caller's negative listener
     * re-checks the switch.
     */
    public static class DisableBiometricsDialog extends ConfirmDialogFragment {

        static DisableBiometricsDialog create(Context context) {
            DisableBiometricsDialog dialog = new DisableBiometricsDialog();
            dialog.setTitle(context.getString(R.string.security_disable_biometrics_title));
            dialog.setMessage(context.getString(R.string.security_disable_biometrics_message));
            dialog.setPositiveText(context.getString(R.string.security_disable_button));
            return dialog;
        }
    }
}
