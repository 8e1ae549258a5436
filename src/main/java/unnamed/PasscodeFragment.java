/*
 * Runs a numeric keypad screen for setting up, unlocking with, changing or removing a passcode.
 * Each instance is built through Companion, which packs the data store id, usage, state, first
 * entry and error text into a Bundle. onCreate reads them back and picks a starting state if none
 * was given. Digit buttons feed appendDigit, which, once the entry is full, locks the keypad and
 * after a delay calls dispatchStateAction. That routes by state to checking the stored pin, to
 * pushing a CONFIRM instance that carries the first entry, or to comparing that entry with the
 * confirmation. Multi-step flows move forward by pushing fresh instances rather than changing this
 * one, and they end through the navigation host's onPasscodeFinished, either directly or after the
 * server call in submitPasscode.
 */
package unnamed;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewGroupKt;
import androidx.gridlayout.widget.GridLayout;

import com.seldeno.messenger.data.models.HCProfile;
import com.seldeno.messenger.ui.ConfirmDialogFragment;
import com.seldeno.messenger.util.Analytics;
import com.seldeno.messenger.util.Assertions;
import com.seldeno.messenger.util.BiometricUtils;
import com.seldeno.messenger.util.LogHelper;
import com.seldeno.messenger.util.MainController;
import com.seldeno.messenger.util.SpanUtils;
import com.amsconnectapp.messenger.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;

import kotlin.sequences.Sequence;

/**
 * A passcode fragment is used for a set of passcode management screens.  These tasks include:
 * <ul><li>Creating a new passcode</li><li>Unlocking when first opening the app</li><li>Changing the passcode (includes old and new)</li><li>Deleting the passcode for the current user</li></ul>
 */
public final class PasscodeFragment extends BaseFragment {
    /**
     * A companion for the fragment.
     */
    public static final class Companion {
        private Companion() {
        }

        /**
         * Static entry point that only forwards to createInstance on the given companion, so that
         * argument must be non-null; callers in this class pass PasscodeFragment.Companion.
         */
        public static PasscodeFragment newInstance(Companion companion, String dataStoreId, PasscodeUsage usage, PasscodeState state, String otherPasscode, String errorMessage) {
            return companion.createInstance(dataStoreId, usage, state, otherPasscode, errorMessage);
        }

        /**
         * usage and state must be non-null because their name() is stored, and onCreate turns it
         * back into the enum with valueOf. Null optional values are left out of the Bundle, so
         * onCreate keeps its defaults: "" for otherPasscode and null for errorMessage.
         */
        private PasscodeFragment createInstance(String dataStoreId, PasscodeUsage usage, PasscodeState state, String otherPasscode, String errorMessage) {
            LogHelper.logDebug(TAG, "newInstance");
            PasscodeFragment fragment = new PasscodeFragment();

            Bundle args = new Bundle();
            args.putString(ARG_DATA_STORE_ID, dataStoreId);
            args.putString(ARG_USAGE, usage.name());
            args.putString(ARG_STATE, state.name());
            if (otherPasscode != null) {
                args.putString(ARG_OTHER_PASSCODE, otherPasscode);
            }
            if (errorMessage != null) {
                args.putString(ARG_ERROR_MESSAGE, errorMessage);
            }
            fragment.setArguments(args);

            return fragment;
        }

        /**
         * Creates a new instance.  Can be used if no state is required.
         *
         * @param dataStoreId The data store id.
         * @param usage       The usage.
         * @return The fragment.
         */
        public PasscodeFragment newSimpleInstance(String dataStoreId, PasscodeUsage usage) {
            LogHelper.logDebug(TAG, "newInstance");
            PasscodeFragment fragment = new PasscodeFragment();

            // No state is stored here, so onCreate starts from UNKNOWN and derives NEW for SETUP
            // or EXISTING for any other usage.
            Bundle args = new Bundle();
            args.putString(ARG_DATA_STORE_ID, dataStoreId);
            args.putString(ARG_USAGE, usage.name());
            fragment.setArguments(args);

            return fragment;
        }
    }

    /**
     * A usage to indicate why the fragment is being displayed.
     */
    public enum PasscodeUsage {
        /**
         * When no state argument is given, SETUP starts in NEW and every other usage starts in
         * EXISTING.
         */
        SETUP,
        UNLOCK,
        CHANGE,
        DISABLE
    }

    /**
     * A passcode state indicates which passcode action needs to
     * be taken once the given number or string has most recently been entered.
     */
    enum PasscodeState {
        /**
         * Only a placeholder before onCreate picks a real state; dispatchStateAction does nothing
         * for it.
         */
        UNKNOWN,
        EXISTING,
        NEW,
        CONFIRM
    }

    /**
     * Single shared companion through which callers and this class's own transitions build new
     * instances.
     */
    public static final Companion Companion = new Companion();

    private static final String TAG = "BootPasscodeFragment";

    private static final String ARG_USAGE = "ARG_USAGE";
    private static final String ARG_STATE = "ARG_STATE";
    private static final String ARG_DATA_STORE_ID = "ARG_DATA_STORE_ID";
    /**
     * Carries the first entry into a CONFIRM instance so the second entry can be compared with it.
     */
    private static final String ARG_OTHER_PASSCODE = "ARG_OTHER_PASSCODE";
    private static final String ARG_ERROR_MESSAGE = "ARG_ERROR_MESSAGE";

    /**
     * Defaults used when the Bundle lacks these keys; onCreate replaces UNKNOWN before any UI is
     * drawn.
     */
    private PasscodeUsage usage = PasscodeUsage.UNLOCK;
    private PasscodeState state = PasscodeState.UNKNOWN;
    /**
     * Looked up by id in onCreate and checked there with an assertion; most later uses still test
     * it for null before calling it.
     */
    private SessionManager dataStore;

    /**
     * Stays empty unless this instance was built in CONFIRM with the first entry.
     */
    private String otherPasscode = "";
    /**
     * One-shot text that refreshUi shows and then clears, such as the mismatch message handed to a
     * fresh NEW instance.
     */
    private String errorMessage;
    /**
     * Seeded from the profile's bad pin count in onCreate and written back through
     * updateBadPinCount, so the count carries over between instances.
     */
    private int failedAttempts;
    /**
     * Set in onCreateView on first creation for UNLOCK when the biometrics button is visible, and
     * consumed once in onResume.
     */
    private boolean biometricsPending;

    // UI State
    private TextView titleText;
    private TextView messageText;
    /**
     * Filled in onCreateView in the order digit_1 to digit_4, so index pos in appendDigit maps to
     * the dot for that position; barViews follows the same order.
     */
    private List<TextView> digitViews = new ArrayList<>();
    private List<View> barViews = new ArrayList<>();
    private TextView errorText;
    private GridLayout buttonsContainer;
    private Button logoutButton;
    private ImageButton biometricsButton;
    /**
     * Digits typed so far; its length picks the next dot to fill and tells when the entry is
     * complete.
     */
    private String enteredPasscode = "";

    /**
     * First clears any shown error. A prompt is built only when BiometricUtils reports that the
     * device can authenticate; otherwise the call has no further effect. Callbacks run on the main
     * executor, so they can touch views directly.
     */
    private void showBiometricPrompt() {
        // Clear the error message
        showMessage(null, true);

        if (BiometricUtils.canAuthenticate(requireContext())) {
            Executor executor = ContextCompat.getMainExecutor(requireContext());

            BiometricPrompt biometricPrompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    // Cancellation errors are skipped so that closing the prompt leaves no error
                    // text; any other error is shown with the red bars.
                    if (!BiometricUtils.isCancellationError(errorCode)) {
                        PasscodeFragment.this.showMessage(errString, true);
                    }
                }

                // Success ends the screen through onPasscodeFinished with a null error, without
                // resetting the bad pin count the way a correct typed pin does.
                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    // Unlock the passcode screen so the user can see the main screen again.
                    getNavigationHost().onPasscodeFinished(PasscodeFragment.this, PasscodeFragment.this.dataStore, null);
                }
            });

            BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(getString(R.string.boot_passcode_biometrics_attempt_message))
                    .setNegativeButtonText(getString(R.string.boot_passcode_biometrics_attempt_cancel)).build();

            biometricPrompt.authenticate(promptInfo);
        }
    }

    /**
     * Sets the title and message for the current state and usage pair, hides the dots, shows any
     * pending error without animation, then shows or hides the buttons parent and logout button.
     * Pairs not listed, such as EXISTING with SETUP or NEW with UNLOCK, leave the title and
     * message as the layout set them.
     */
    private void refreshUi() {
        // Set the title and message for the current state
        switch (state) {
            case EXISTING:
                switch (usage) {
                    case UNLOCK:
                        // UNLOCK needs both the email address and the institution name from the
                        // profile; if either is missing it throws IllegalStateException instead of
                        // drawing a partial title.
                        HCProfile emailProfile = dataStore != null ? dataStore.getProfile() : null;
                        String emailAddress = emailProfile != null ? emailProfile.getEmailAddress() : null;
                        if (emailAddress == null) {
                            throw new IllegalStateException("Profile email not found");
                        }
                        HCProfile institutionProfile = dataStore != null ? dataStore.getProfile() : null;
                        String institutionName = institutionProfile != null ? institutionProfile.getInstitutionName() : null;
                        if (institutionName == null) {
                            throw new IllegalStateException("Profile institution not found");
                        }

                        String title = getString(R.string.boot_passcode_unlock_title, emailAddress);
                        SpannableString styledTitle = new SpannableString(title);
                        styledTitle.setSpan(SpanUtils.createStyleSpan(requireContext(), Typeface.BOLD, 22, R.color.blue_0), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        String message = getString(R.string.boot_passcode_unlock_message, institutionName);
                        SpannableString styledMessage = new SpannableString(message);
                        styledMessage.setSpan(SpanUtils.createStyleSpan(requireContext(), Typeface.NORMAL, 17, R.color.boot_light_gray), 0, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // The institution name is then restyled bold in blue over the gray base,
                        // found by its first occurrence. With the message "Welcome to Oak Hall"
                        // and the name "Oak Hall", index is 11 and the span covers 11 to 19. If
                        // the formatted text lacks the name, index is -1 and only the base style
                        // stays.
                        int index = message.indexOf(institutionName);
                        if (index != -1) {
                            styledMessage.setSpan(SpanUtils.createStyleSpan(requireContext(), Typeface.BOLD, 17, R.color.blue_0), index, index + institutionName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        if (titleText != null) {
                            titleText.setText(styledTitle);
                        }
                        if (messageText != null) {
                            messageText.setText(styledMessage);
                        }

                        break;

                    // DISABLE has its own title but shows the same message text as CHANGE.
                    case DISABLE:
                        if (titleText != null) {
                            titleText.setText(getString(R.string.boot_passcode_disable_title));
                        }
                        if (messageText != null) {
                            messageText.setText(getString(R.string.boot_passcode_change_message));
                        }
                        break;

                    case CHANGE:
                        if (titleText != null) {
                            titleText.setText(getString(R.string.boot_passcode_change_title));
                        }
                        if (messageText != null) {
                            messageText.setText(getString(R.string.boot_passcode_change_message));
                        }
                        break;
                }
                break;
            case NEW:
                switch (usage) {
                    case CHANGE:
                        if (titleText != null) {
                            titleText.setText(getString(R.string.boot_passcode_new_title));
                        }
                        if (messageText != null) {
                            messageText.setText(getString(R.string.boot_passcode_new_message));
                        }
                        break;

                    case SETUP:
                        if (titleText != null) {
                            titleText.setText(getString(R.string.boot_passcode_setup_title));
                        }
                        // The required-pin message appears only when the data store reports
                        // isForceAppPin; otherwise the message is set to null.
                        if (dataStore != null && dataStore.isForceAppPin()) {
                            if (messageText != null) {
                                messageText.setText(getString(R.string.boot_passcode_required_message));
                            }
                        } else if (messageText != null) {
                            messageText.setText((CharSequence) null);
                        }
                        break;
                }
                break;
            // CONFIRM uses the same title for every usage and clears the message.
            case CONFIRM:
                if (titleText != null) {
                    titleText.setText(getString(R.string.boot_passcode_confirm_title));
                }
                if (messageText != null) {
                    messageText.setText((CharSequence) null);
                }
                break;
        }

        // Reset for the next entry
        Iterator<TextView> it = digitViews.iterator();
        // Each dot is made transparent right away, in contrast to handleFailedAttempt, which fades
        // the dots out with an animation.
        while (it.hasNext()) {
            // Clear the dot by setting alpha to 0.0
            it.next().setAlpha(0.0f);
        }

        // If there was an error, show it here
        showMessage(errorMessage, false);
        // Cleared after it is shown so a later refreshUi does not bring the same error back.
        errorMessage = null;

        // Adjust the view based on the type
        if (usage == PasscodeUsage.SETUP) {
            // Only SETUP shows the view from getButtonsParentView; every other usage hides it with
            // GONE, and a null view is skipped.
            View view = getButtonsParentView();
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
        } else {
            View view = getButtonsParentView();
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }

        // The logout button shows only for UNLOCK; INVISIBLE rather than GONE keeps its space, so
        // the layout does not shift between usages.
        if (usage == PasscodeUsage.UNLOCK) {
            if (logoutButton != null) {
                logoutButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (logoutButton != null) {
                logoutButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    public final PasscodeUsage getUsage() {
        return usage;
    }

    /**
     * Runs after a wrong pin. It turns the keypad back on after appendDigit disabled it, empties
     * the entry, raises and stores the count, fades the dots and shows the plural count message.
     * One attempt below MAX_APP_PIN_ATTEMPTS it adds a warning dialog with no listener. At or
     * above the limit it logs an event and shows a dialog whose button logs out. If the limit were
     * 5, the fourth failure would warn and the fifth would force a log out.
     */
    private void handleFailedAttempt() {
        Sequence<View> children;
        if (buttonsContainer != null && (children = ViewGroupKt.getChildren(buttonsContainer)) != null) {
            Iterator<View> childIterator = children.iterator();
            while (childIterator.hasNext()) {
                View child = childIterator.next();
                if (child instanceof Button) {
                    child.setClickable(true);
                }
            }
        }
        this.enteredPasscode = "";
        // Raised before updateBadPinCount so the stored count includes this attempt.
        ++this.failedAttempts;
        final Iterator<TextView> dotIterator = this.digitViews.iterator();
        while (dotIterator.hasNext()) {
            final TextView digit = dotIterator.next();
            digit.animate().alpha(0.0f);
        }
        if (this.dataStore != null) {
            this.dataStore.updateBadPinCount(this.requireContext(), this.failedAttempts);
        }
        // failedAttempts is passed twice: once to pick the plural form and once as the format
        // argument for the number in the text.
        String message = this.getResources().getQuantityString(R.plurals.boot_passcode_failed_attempts, failedAttempts, failedAttempts);
        this.showMessage(message, true);
        int titleId;
        int messageId;
        DialogInterface.OnClickListener listener;
        if (failedAttempts == HCProfile.MAX_APP_PIN_ATTEMPTS - 1) {
            titleId = R.string.boot_passcode_last_attempt_title;
            messageId = R.string.boot_passcode_last_attempt_message;
            listener = null;
        } else {
            // Counts below the warning point stop here, leaving only the inline message.
            if (failedAttempts < HCProfile.MAX_APP_PIN_ATTEMPTS) {
                return;
            }
            Analytics.logEvent("User_Reached_Max_Failed_Attempts_Passcode");
            titleId = R.string.boot_passcode_max_attempt_title;
            messageId = R.string.boot_passcode_max_attempt_message;
            listener = (dialog, which) -> resetOrLogOut(false);
        }
        showErrorDialog(titleId, messageId, listener);
    }

    /**
     * Input arriving after the entry is full is ignored, because pos is no longer below
     * APP_PIN_LENGTH.
     */
    private void appendDigit(String digit) {
        int pos = this.enteredPasscode.length();
        if (pos < HCProfile.APP_PIN_LENGTH) {
            // The first digit after a failure clears the error text and turns the bars back to
            // gray.
            showMessage(null, true);

            // Animate to fill the dot for this number
            final TextView digitView = this.digitViews.get(pos);
            // The dot index is the length before appending, so the first digit lights
            // digitViews[0]; this needs digitViews to hold at least APP_PIN_LENGTH views.
            digitView.animate().alpha(1.0f);

            // Increase the size of the number
            this.enteredPasscode += digit;

            if (this.enteredPasscode.length() != HCProfile.APP_PIN_LENGTH) {
                return;
            }

            Sequence<View> children;
            // Locks every Button child so no more taps land during the delay and the check.
            // handleFailedAttempt unlocks them; the other paths leave this screen.
            if (this.buttonsContainer != null && (children = ViewGroupKt.getChildren(this.buttonsContainer)) != null) {
                Iterator<View> childIterator = children.iterator();
                while (childIterator.hasNext()) {
                    View child = childIterator.next();
                    if (child instanceof Button) {
                        child.setClickable(false);
                    }
                }
            }

            // Dispatch the action associated with the new state after a short delay
            new Handler().postDelayed(() -> this.dispatchStateAction(), 333L);

            return;
        }

        // Don't allow more than 4 characters
    }

    /**
     * Runs in CONFIRM. otherPasscode holds the first entry passed in through the arguments.
     */
    private void handleConfirmEntry() {
        // make sure the passcodes match
        if (!this.otherPasscode.equals(this.enteredPasscode)) {
            // On a mismatch it pushes a fresh NEW instance with the same usage and the mismatch
            // text as its error, which that screen's refreshUi shows. The first entry is dropped,
            // so the user starts over.
            PasscodeFragment next = PasscodeFragment.Companion.newInstance(PasscodeFragment.Companion, this.dataStore.getProfileId(), this.usage, PasscodeState.NEW, null, getString(R.string.boot_passcode_mismatch_error));
            this.getNavigationHost().pushFragment(next, 1, false);
            return;
        }

        // The passcodes match, so go to the main screen
        String eventName;
        // Only CHANGE resets the bad pin count here; any other usage, such as SETUP, is logged as
        // enabling a passcode.
        if (this.usage == PasscodeUsage.CHANGE) {
            if (this.dataStore != null) {
                this.dataStore.updateBadPinCount(this.requireContext(), 0);
            }
            eventName = "User_Changed_Passcode";
        } else {
            eventName = "User_Enabled_Passcode";
        }
        Analytics.logEvent(eventName);

        // Sends the confirmed entry as the new pin; submitPasscode supplies the old pin from the
        // profile.
        this.submitPasscode(this.enteredPasscode);
    }

    /**
     * Runs in EXISTING. It compares the entry with the pin stored on the profile and throws if the
     * profile has none. On a match it branches by usage: CHANGE moves on to a new entry, DISABLE
     * clears the pin on the server, and anything else finishes right away.
     */
    private void verifyExistingPasscode() {
        // Verify the passcode
        HCProfile profile = this.dataStore != null ? this.dataStore.getProfile() : null;
        String existingPin = profile != null ? profile.getAppPin() : null;

        if (existingPin == null) throw new IllegalStateException("Profile does not have existing passcode");

        if (!existingPin.equals(this.enteredPasscode)) {
            // Passcodes do not match!  Give 'em another try.
            this.handleFailedAttempt();
        } else if (this.usage == PasscodeUsage.CHANGE) {
            // The passcodes match.  Go to enter a new passcode.
            if (this.dataStore != null) {
                this.dataStore.updateBadPinCount(this.requireContext(), 0);
            }
            // The count is reset before a NEW instance is pushed with no first entry and no error,
            // starting the new passcode entry.
            PasscodeFragment next = PasscodeFragment.Companion.newInstance(PasscodeFragment.Companion, this.dataStore.getProfileId(), this.usage, PasscodeState.NEW, null, null);
            this.getNavigationHost().pushFragment(next, 1, false);
        } else if (this.usage == PasscodeUsage.DISABLE) {
            // The empty string becomes the new pin in submitPasscode, with the current pin sent as
            // the old one.
            Analytics.logEvent("User_Disabled_Passcode");
            // Clear the passcode on the server.
            this.submitPasscode("");
        } else {
            // UNLOCK, and any other usage that reaches this branch, resets the count and finishes
            // without a server call.
            if (this.dataStore != null) {
                this.dataStore.updateBadPinCount(this.requireContext(), 0);
            }

            // For an unlock, that would be the entire usage.
            this.getNavigationHost().onPasscodeFinished(this, this.dataStore, null);
        }
    }

    private void advanceToConfirm() {
        // Moves from NEW to CONFIRM by pushing an instance that carries this entry as
        // otherPasscode; this screen's own entry is not kept.
        PasscodeFragment next = PasscodeFragment.Companion.newInstance(Companion, this.dataStore.getProfileId(), this.usage, PasscodeState.CONFIRM, this.enteredPasscode, null);
        this.getNavigationHost().pushFragment(next, 1, false);
    }

    /**
     * Opened from the logout button. The positive choice resets the pin on the server and then
     * logs out; the negative choice only logs out.
     */
    private void showResetDialog() {
        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        dialog.setTitle(getString(R.string.boot_passcode_reset_title));
        dialog.setMessage(getString(R.string.boot_passcode_reset_message));
        dialog.setPositiveText(getString(R.string.boot_passcode_reset_reset_button));
        dialog.setPositiveListener((dialogInterface, which) -> PasscodeFragment.this.resetOrLogOut(true));
        dialog.setNegativeText(getString(R.string.boot_passcode_reset_log_out_button));
        dialog.setNegativeListener((dialogInterface, which) -> PasscodeFragment.this.resetOrLogOut(false));
        dialog.show(PasscodeFragment.this.getParentFragmentManager(), "error-dialog");
    }

    /**
     * Needs the profile id and throws IllegalStateException without it. Both branches end in the
     * same switchUser call with that id.
     */
    private void resetOrLogOut(boolean resetting) {
        String userId = this.dataStore != null ? this.dataStore.getProfileId() : null;

        if (userId == null) throw new IllegalStateException("User id not available");

        // When resetting, switchUser runs inside onResponse whatever the response or error turned
        // out to be, so the log out happens once the reset call answers.
        if (resetting) {
            // User clicked reset.  Call the reset api first and then log out.
            ServerApi.getInstance().resetAppPin(requireContext(), new ApiCallback() {
                @Override
                public void apiRequestFailed(Exception error) {
                    // The failure and success hooks hand this callback to the ApiCallbacks
                    // helpers; the work for this screen is done in onResponse.
                    ApiCallbacks.apiRequestFailed(this, error);
                }

                @Override
                public void apiRequestSucceeded(Object result) {
                    ApiCallbacks.apiRequestSucceeded(this, result);
                }

                @Override
                public void onResponse(ServerApi.ApiResponse response, Exception error) {
                    PasscodeFragment.this.hideProgress();

                    MainController.getInstance().switchUser(requireContext(), userId, false, 0);
                }
            });
        } else {
            // User clicked log out.  Log out now.
            MainController.getInstance().switchUser(requireContext(), userId, false, 0);
        }
    }

    /**
     * Called by the delayed runnable from appendDigit; it routes the full entry by state.
     */
    private void dispatchStateAction() {
        switch (state) {
            case NEW:
                this.advanceToConfirm();
                break;
            case EXISTING:
                this.verifyExistingPasscode();
                break;
            case CONFIRM:
                this.handleConfirmEntry();
                break;
            // onCreate replaces UNKNOWN, so no action exists for it here.
            case UNKNOWN:
                break;
        }
    }

    /**
     * A null or empty error counts as a clear: the bars turn gray and the text is hidden.
     * Otherwise the bars turn red and the text shows. animate chooses a fade through
     * ViewPropertyAnimator or an instant alpha change. refreshUi passes false, so the first draw
     * does not fade, while user actions pass true.
     */
    private void showMessage(CharSequence error, boolean animate) {
        boolean explicitClear = error == null || error.length() == 0;
        // Color the bars to match an error (red) or as normal (gray)
        if (explicitClear) {
            Iterator<View> it = this.barViews.iterator();
            while (it.hasNext()) {
                it.next().setBackgroundColor(ContextCompat.getColor(this.requireContext(), R.color.boot_light_gray));
            }
        } else {
            Iterator<View> it = this.barViews.iterator();
            while (it.hasNext()) {
                it.next().setBackgroundColor(ContextCompat.getColor(this.requireContext(), R.color.boot_error));
            }
        }

        // Set or clear the text as appropriate
        if (this.errorText != null) {
            // The text is set even when clearing, so a cleared error leaves no old text behind
            // once the fade ends.
            this.errorText.setText(error);
        }

        // show/hide the text as appropriate
        if (animate) {
            if (this.errorText != null) {
                ViewPropertyAnimator animator = this.errorText.animate();
                if (animator != null) {
                    animator.alpha(explicitClear ? 0.0f : 1.0f);
                }
            }
        } else {
            if (this.errorText != null) {
                this.errorText.setAlpha(explicitClear ? 0.0f : 1.0f);
            }
        }
    }

    /**
     * Picks dialog strings by usage: CHANGE and DISABLE have their own, and anything else gets the
     * create strings. Dismissing the dialog still ends the flow through onPasscodeFinished, this
     * time passing the error along.
     */
    private void showSubmitError(Exception error) {
        int titleId;
        int messageId;
        if (this.usage == PasscodeUsage.CHANGE) {
            titleId = R.string.boot_passcode_change_error_title;
            messageId = R.string.boot_passcode_change_error_message;
        } else if (this.usage == PasscodeUsage.DISABLE) {
            titleId = R.string.boot_passcode_delete_error_title;
            messageId = R.string.boot_passcode_delete_error_message;
        } else {
            titleId = R.string.boot_passcode_create_error_title;
            messageId = R.string.boot_passcode_create_error_message;
        }

        showErrorDialog(titleId, messageId, (dialog, which) -> getNavigationHost().onPasscodeFinished(this, dataStore, error));
    }

    /**
     * Shows progress and then calls changePin with the current pin and the new one. A non-null
     * response means success and finishes the screen; a null response goes to showSubmitError with
     * the error.
     */
    private void submitPasscode(String newPasscode) {
        // Setting the passcode involves API calls.  Don't allow the user to tinker while in progress.
        this.showProgress();

        HCProfile profile = this.dataStore != null ? this.dataStore.getProfile() : null;
        // A profile with no pin yet, as in SETUP, sends "" as the old pin.
        String password = profile != null ? profile.getAppPin() : null;
        if (password == null) {
            password = "";
        }
        ServerApi.getInstance().changePin(this.requireContext(), password, newPasscode, new ApiCallback() {
            @Override
            public void apiRequestFailed(Exception error) {
                ApiCallbacks.apiRequestFailed(this, error);
            }

            @Override
            public void apiRequestSucceeded(Object result) {
                ApiCallbacks.apiRequestSucceeded(this, result);
            }

            @Override
            public void onResponse(ServerApi.ApiResponse response, Exception error) {
                PasscodeFragment.this.hideProgress();

                if (response != null) {
                    // Everything succeeded.
                    PasscodeFragment.this.getNavigationHost().onPasscodeFinished(PasscodeFragment.this, PasscodeFragment.this.dataStore, null);
                } else {
                    // An error occurred.  Let the user know how to proceed.
                    PasscodeFragment.this.showSubmitError(error);
                }
            }
        });
    }

    /**
     * The button shows only for UNLOCK when a profile id exists, biometrics are enabled for that
     * user and the device can authenticate. The icon picks face or touch art. In every other case
     * the button is INVISIBLE.
     */
    private void updateBiometricIcon() {
        boolean visible = false;
        if (usage == PasscodeUsage.UNLOCK) {
            String profileId = this.dataStore != null ? this.dataStore.getProfileId() : null;
            if (profileId != null) {
                // Need to check for profile enabled and supported and ready on the hardware.
                if (BiometricUtils.isEnabledForUser(this.requireContext(), profileId) && BiometricUtils.canAuthenticate(this.requireContext())) {
                    visible = true;

                    if (BiometricUtils.isFaceAuthentication(this.requireContext())) {
                        if (this.biometricsButton != null) {
                            this.biometricsButton.setImageDrawable(this.getContext() != null ? this.getContext().getDrawable(R.drawable.boot_biometrics_face) : null);
                        }
                    } else {
                        if (this.biometricsButton != null) {
                            this.biometricsButton.setImageDrawable(this.getContext() != null ? this.getContext().getDrawable(R.drawable.boot_biometrics_touch) : null);
                        }
                    }
                }
            }
        }

        if (this.biometricsButton != null) {
            this.biometricsButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so the views are bound before refreshUi writes into them.
        super.onActivityCreated(savedInstanceState);
        refreshUi();
    }

    /**
     * Invoked when the fragment is being created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogHelper.logDebug(TAG, "onCreate: %s", this);

        // requireArguments throws when no Bundle was set, so instances need to come from
        // Companion.
        Bundle args = requireArguments();

        // Snag the data store
        String strId = args.getString(ARG_DATA_STORE_ID);
        if (strId != null) {
            dataStore = SessionManager.get(strId);
        }
        // An unknown or missing id leaves dataStore null, which this assertion checks.
        Assertions.assertNotNull(dataStore, "data store not set");

        // Snag the usage
        String strUsage = args.getString(ARG_USAGE);
        if (strUsage != null) {
            // valueOf throws IllegalArgumentException for a name that matches no constant.
            usage = PasscodeUsage.valueOf(strUsage);
        }
        // If state was provided, grab it
        String strState = args.getString(ARG_STATE);
        if (strState != null) {
            state = PasscodeState.valueOf(strState);
        }
        // Was there any other passcode info provided?
        String tmp = args.getString(ARG_OTHER_PASSCODE);
        if (tmp != null) {
            otherPasscode = tmp;
        }
        // Was there an error message?
        tmp = args.getString(ARG_ERROR_MESSAGE);
        if (tmp != null) {
            errorMessage = tmp;
        }

        // Determine the appropriate initial state if not specified
        if (state == PasscodeState.UNKNOWN) {
            if (usage == PasscodeUsage.SETUP) {
                state = PasscodeState.NEW;
            } else {
                state = PasscodeState.EXISTING;
            }
        }

        // determine the failed attempts
        failedAttempts = dataStore != null && dataStore.getProfile() != null ? dataStore.getProfile().getNumBadPins() : 0;
    }

    /**
     * Invoked when we need to create our view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogHelper.logDebug(TAG, "onCreateView: %s", this);

        // Inflated without attaching to container; the framework adds the returned view.
        View view = inflater.inflate(R.layout.boot_passcode, container, false);

        titleText = view.findViewById(R.id.boot_passcode_title_text);
        messageText = view.findViewById(R.id.boot_passcode_message_text);
        // Both lists are cleared before refilling because onCreateView can run again on the same
        // instance, and stale views would shift every index.
        this.digitViews.clear();
        this.barViews.clear();
        this.digitViews.add(view.findViewById(R.id.boot_passcode_digit_1));
        this.digitViews.add(view.findViewById(R.id.boot_passcode_digit_2));
        this.digitViews.add(view.findViewById(R.id.boot_passcode_digit_3));
        this.digitViews.add(view.findViewById(R.id.boot_passcode_digit_4));
        this.barViews.add(view.findViewById(R.id.boot_passcode_bar_1));
        this.barViews.add(view.findViewById(R.id.boot_passcode_bar_2));
        this.barViews.add(view.findViewById(R.id.boot_passcode_bar_3));
        this.barViews.add(view.findViewById(R.id.boot_passcode_bar_4));
        errorText = view.findViewById(R.id.boot_passcode_error_text);
        buttonsContainer = view.findViewById(R.id.boot_passcode_buttons_container);
        logoutButton = view.findViewById(R.id.boot_passcode_button_logout);
        biometricsButton = view.findViewById(R.id.boot_passcode_button_biometrics);

        final GridLayout buttonsGrid = buttonsContainer;
        if (buttonsGrid != null) {
            Iterator<View> childIterator = ViewGroupKt.getChildren(buttonsGrid).iterator();
            while (childIterator.hasNext()) {
                View child = childIterator.next();
                if (child instanceof Button) {
                    Button button = (Button) child;
                    // Only buttons tagged with a non-empty String become digit keys, and that tag
                    // text is what appendDigit adds to the entry.
                    final String digit = button.getTag() instanceof String ? (String) button.getTag() : null;

                    boolean explicitClear = digit == null || digit.length() == 0;

                    if (!explicitClear) {
                        button.setOnClickListener((v) -> PasscodeFragment.onDigitClicked(PasscodeFragment.this, digit));
                    }
                }
            }

            ViewGroup parentView = view.findViewById(R.id.boot_passcode_buttons_parent);

            // Sizing waits for layout so the parent has a real size, and the listener removes
            // itself at the end so it runs only once.
            buttonsGrid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Gaps between keys: two horizontal gaps for three columns and three vertical
                    // gaps for four rows.
                    int horizontalSpace = getResources().getDimensionPixelSize(R.dimen.boot_passcode_horizontal_button_space) * 2;
                    int verticalSpace = getResources().getDimensionPixelSize(R.dimen.boot_passcode_vertical_button_space) * 3;

                    // The grid is 3 columns by 4 rows, and the smaller of width/3 and height/4
                    // keeps the keys square. A 900 px wide parent minus 60 px of gaps gives 280; a
                    // 1300 px tall one minus 90 gives 302; size is 280.
                    int width = parentView.getWidth() - horizontalSpace;
                    // Leave a little space at the bottom.
                    int height = parentView.getHeight() - verticalSpace;

                    // Whichever is smaller, use that
                    int size = Math.min(width / 3, height / 4);

                    // Also determine a proportional text size.  Use the default dimensions as the reference with the reference set at 25% font size
                    float buttonTextSize = (float) Math.rint(((float) size / getResources().getDimensionPixelSize(R.dimen.boot_passcode_default_button_size)) * 25f);

                    // The text size scales the 25 sp reference by size over the default button
                    // size and rounds it: a 280 px key against a 200 px default gives 35 sp.
                    Iterator<View> layoutIterator = ViewGroupKt.getChildren(buttonsGrid).iterator();
                    while (layoutIterator.hasNext()) {
                        View child = layoutIterator.next();
                        ViewGroup.LayoutParams params = child.getLayoutParams();
                        // Every child, button or not, is resized to the same square.
                        params.width = size;
                        params.height = size;
                        child.setLayoutParams(params);

                        if (child instanceof Button) {
                            Button button = (Button) child;
                            final String digit = button.getTag() instanceof String ? (String) button.getTag() : null;

                            boolean explicitClear = digit == null || digit.length() == 0;

                            if (!explicitClear) {
                                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonTextSize);
                            }
                        }
                    }

                    buttonsGrid.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }

        if (logoutButton != null) {
            logoutButton.setOnClickListener((v) -> PasscodeFragment.onResetPressed(PasscodeFragment.this));
        }

        if (biometricsButton != null) {
            biometricsButton.setOnClickListener((v) -> PasscodeFragment.onBiometricButtonClicked(PasscodeFragment.this));
        }

        updateBiometricIcon();

        // Check whether to do a biometrics prompt when resuming.
        if (savedInstanceState == null && usage == PasscodeUsage.UNLOCK) {
            // The automatic prompt is armed only on a fresh creation, not on a restore, and it
            // relies on updateBiometricIcon having just set the visibility.
            biometricsPending = biometricsButton != null && biometricsButton.getVisibility() == View.VISIBLE;
        }

        return view;
    }

    /**
     * Called while the activity is running.  Show a pending biometrics prompt if there is one.
     */
    @Override
    public void onResume() {
        super.onResume();

        LogHelper.logDebug(TAG, "onResume: %s", this);

        // Checked again on each resume, so the button follows any change to biometric availability
        // made while the screen was paused.
        updateBiometricIcon();

        if (biometricsPending) {
            // Cleared before showing, so the automatic prompt fires only once per creation.
            biometricsPending = false;
            showBiometricPrompt();
        }
    }

    @Override
    public boolean onBackPressed() {
        // The user can press back as long as they aren't currently unlocking the screen.
        return this.usage != PasscodeUsage.UNLOCK;
    }

    /**
     * Static bridges used by the click lambdas set up in onCreateView; each forwards to the
     * matching instance method.
     */
    private static void onDigitClicked(PasscodeFragment fragment, String digit) {
        fragment.appendDigit(digit);
    }

    private static void onResetPressed(PasscodeFragment fragment) {
        fragment.showResetDialog();
    }

    private static void onBiometricButtonClicked(PasscodeFragment fragment) {
        fragment.showBiometricPrompt();
    }

}
