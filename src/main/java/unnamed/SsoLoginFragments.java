/*
 * Shows a saved account's name and e-mail, a button that passes the account's institution to the
 * host's handleAccountLogin, and a biometrics button shown only when biometrics are on for this
 * account and the device can authenticate. A successful prompt runs signInWithKey, which reads the
 * secret key from the account's SessionManager and calls loginWithAuthKey, the reply going to
 * signInCallback. A missing key, or a prompt error that is not a cancellation, shows an error
 * instead.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.seldeno.messenger.data.models.HCAccount;
import com.seldeno.messenger.data.models.HCInstitution;
import com.seldeno.messenger.util.BiometricUtils;
import com.seldeno.messenger.util.LogHelper;
import com.amsconnectapp.messenger.R;

/**
 * Sign-in to an account of an institution with single sign-on: through the institution's sign-on, or,
 * when the user turned it on, with biometrics and the account's saved key.
 */
public final class SsoLoginFragments extends BaseFragment {

    public static final class Companion {
        private Companion() {
        }

        public SsoLoginFragments newInstance(HCAccount account) {
            SsoLoginFragments fragment = new SsoLoginFragments();
            Bundle args = new Bundle();
            // The account must not be null; its id is the only argument.
            args.putString(ARG_ACCOUNT_ID, account.get_id());
            fragment.setArguments(args);
            return fragment;
        }
    }

    public static final Companion Companion = new Companion();

    private static final String TAG = "SsoLoginFragments";
    private static final String ARG_ACCOUNT_ID = "ARG_ACCOUNT_ID";

    private String accountId;
    private HCAccount account;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountId = requireArguments().getString(ARG_ACCOUNT_ID);
        if (accountId != null) {
            account = AccountManager.getInstance().getAccount(accountId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.boot_sso_login, container, false);

        TextView nameText = view.findViewById(R.id.boot_sso_login_name_text);
        TextView emailText = view.findViewById(R.id.boot_sso_login_email_text);
        Button ssoButton = view.findViewById(R.id.boot_sso_login_button);
        Button biometricsButton = view.findViewById(R.id.boot_sso_login_biometrics_button);

        // Without an account or its institution the sign-on button is disabled, and without an
        // account the name and e-mail stay unset.
        final HCInstitution institution = account != null ? account.getInstitution() : null;
        if (account != null) {
            nameText.setText(account.getFullName());
            emailText.setText(account.getEmailAddress());
        }
        ssoButton.setEnabled(institution != null);
        ssoButton.setOnClickListener(v -> getNavigationHost().handleAccountLogin(null, institution, null));

        // The id check short-circuits, so BiometricUtils is not asked about a missing account.
        boolean biometrics = accountId != null && BiometricUtils.isEnabledForUser(requireContext(), accountId)
                && BiometricUtils.canAuthenticate(requireContext());
        biometricsButton.setVisibility(biometrics ? View.VISIBLE : View.GONE);
        biometricsButton.setOnClickListener(v -> showBiometricPrompt());
        return view;
    }

    private void showBiometricPrompt() {
        // The main executor runs the callbacks on the main thread, where showing errors and
        // starting sign-in is allowed.
        BiometricPrompt prompt = new BiometricPrompt(this, ContextCompat.getMainExecutor(requireContext()), new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // Errors that BiometricUtils treats as cancellation show nothing; any other shows
                // the prompt's own message.
                if (!BiometricUtils.isCancellationError(errorCode)) {
                    showErrorMessage(errString.toString(), true);
                }
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                signInWithKey();
            }
        });
        // BiometricPrompt needs a negative button text when device credentials are not allowed;
        // build() throws without it.
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.boot_sso_login_biometrics_title))
                .setNegativeButtonText(getString(R.string.cancel)).build();
        prompt.authenticate(promptInfo);
    }

    /**
     * Signs in with the key the server gave this account at its last sign-in.
     */
    private void signInWithKey() {
        // An unknown session store and a missing key both end in the same error, with no request
        // sent.
        SessionManager store = SessionManager.get(accountId);
        String secretKey = store != null ? store.getSecretKey() : null;
        if (secretKey == null) {
            LogHelper.logDebug(TAG, "no saved key for %s", accountId);
            showError(R.string.boot_sso_login_no_key_error, true);
            return;
        }
        showProgress();
        // Progress is shown first; null is passed to signInCallback since no e-mail is entered on
        // this screen.
        ServerApi.forUser(null).loginWithAuthKey(requireContext(), accountId, secretKey, getNavigationHost().getAddingAccount(), signInCallback(null));
    }
}
