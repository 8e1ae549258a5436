/*
 * Shows the sign-in form and sends the typed credentials to the server. onCreate chooses the
 * e-mail to prefill: the argument first, then the chosen account's address, then the address
 * stored under PREF_LAST_EMAIL_ADDRESS. signIn checks the e-mail and password locally. If the
 * typed address is not the account's, it first asks the server for that address's institutions and
 * logs in with the first one's id. The login answer goes to the callback from signInCallback, and
 * the SSO button hands the trimmed typed e-mail to the navigation host's e-mail step.
 */
package unnamed;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.seldeno.messenger.ResetPasswordActivity;
import com.seldeno.messenger.data.models.HCAccount;
import com.seldeno.messenger.data.models.HCInstitution;
import com.seldeno.messenger.util.LogHelper;
import com.amsconnectapp.messenger.R;

import java.util.List;

/**
 * The sign-in screen: an e-mail address (or a known account's) and a password.  The server's answer
 * goes to the host's processLoginJson.  Single sign-on starts from the e-mail step.
 */
public final class LoginScreens extends BaseFragment {

    /**
     * Holds the factory method; its one instance is the static Companion field below.
     */
    public static final class Companion {
        private Companion() {
        }

        /**
         * Puts only non-null values into the bundle. The account goes in by id and is looked up
         * again through AccountManager in onCreate, so the bundle holds plain strings.
         */
        public LoginScreens newInstance(HCAccount account, String emailAddress) {
            LoginScreens fragment = new LoginScreens();
            Bundle args = new Bundle();
            if (account != null) {
                args.putString(ARG_ACCOUNT_ID, account.get_id());
            }
            if (emailAddress != null) {
                args.putString(ARG_EMAIL_ADDRESS, emailAddress);
            }
            fragment.setArguments(args);
            return fragment;
        }
    }

    public static final Companion Companion = new Companion();

    /**
     * Key in the default shared preferences, shared by the getter and the setter below.
     */
    static final String PREF_LAST_EMAIL_ADDRESS = "last_email_address";

    private static final String TAG = "LoginScreens";
    private static final String ARG_ACCOUNT_ID = "ARG_ACCOUNT_ID";
    private static final String ARG_EMAIL_ADDRESS = "ARG_EMAIL_ADDRESS";

    /**
     * Set only when the account id argument resolves to a known account. While it stays null,
     * signIn always looks up the institution first.
     */
    private HCAccount account;
    /**
     * Fallback order: the argument, then the account's address, then the stored address.
     */
    private String emailAddress;

    private EditText emailField;
    private EditText passwordField;

    /**
     * The e-mail address the user last signed in with, or "".
     */
    static String getLastEmailAddress(android.content.Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_LAST_EMAIL_ADDRESS, "");
    }

    static void saveLastEmailAddress(android.content.Context context, String emailAddress) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(PREF_LAST_EMAIL_ADDRESS, emailAddress);
        // apply writes to disk asynchronously, but reads of the same preferences in this process
        // see the new value at once.
        editor.apply();
    }

    static boolean isValidEmail(CharSequence emailAddress) {
        return !TextUtils.isEmpty(emailAddress) && Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.logDebug(TAG, "onCreate: %s", this);

        // requireArguments throws when no bundle was set, so the fragment has to be built through
        // newInstance or otherwise given arguments.
        Bundle args = requireArguments();
        String accountId = args.getString(ARG_ACCOUNT_ID);
        if (accountId != null) {
            account = AccountManager.getInstance().getAccount(accountId);
        }
        emailAddress = args.getString(ARG_EMAIL_ADDRESS);
        if (emailAddress == null && account != null) {
            emailAddress = account.getEmailAddress();
        }
        if (emailAddress == null) {
            emailAddress = getLastEmailAddress(requireContext());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.boot_login, container, false);

        emailField = view.findViewById(R.id.boot_login_email_field);
        passwordField = view.findViewById(R.id.boot_login_password_field);
        Button signInButton = view.findViewById(R.id.boot_login_sign_in_button);
        Button forgotButton = view.findViewById(R.id.boot_login_forgot_password_button);
        Button ssoButton = view.findViewById(R.id.boot_login_sso_button);

        // Prefills only on first creation. After a recreation the field keeps its restored text,
        // so edits the user typed are not overwritten.
        if (savedInstanceState == null) {
            emailField.setText(emailAddress);
        }
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    signIn();
                }
                // Returning false does not consume the action, so the keyboard's own Done handling
                // still runs after signIn.
                return false;
            }
        });
        signInButton.setOnClickListener(v -> signIn());
        forgotButton.setOnClickListener(v -> startActivity(new Intent(requireContext(), ResetPasswordActivity.class)));
        // Passes what is typed now, not the prefilled address, together with true to the host's
        // e-mail step.
        ssoButton.setOnClickListener(v -> getNavigationHost().showEmailEntry(emailField.getText().toString().trim(), true));
        return view;
    }

    /**
     * Each failed check shows its error and returns before any progress is shown. Earlier errors
     * are cleared only once both checks pass.
     */
    private void signIn() {
        final String email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString();
        if (!isValidEmail(email)) {
            showError(R.string.boot_email_address_missing_error, true);
            return;
        }
        if (password.length() == 0) {
            showError(R.string.boot_password_missing_error, true);
            return;
        }
        resetErrorState(false);
        hideKeyboard();
        showProgress();

        if (account != null && email.equalsIgnoreCase(account.getEmailAddress())) {
            signIn(email, password, account.getMasterInstitutionID());
            return;
        }
        // an e-mail without an account: its institution first, as the e-mail step finds it
        ServerApi.forUser(null).fetchInstitutionsForEmail(requireContext(), email, new ApiRequestCallback() {
            @Override
            public void apiRequestSucceeded(Object result) {
                // The success result is cast to InstitutionsResponse without a type check.
                List<HCInstitution> institutions = ((ServerApi.InstitutionsResponse) result).institutions;
                // Only the first institution is used when several come back. With none, no login
                // is sent, and the error is shown only if the fragment is still active.
                if (institutions.size() > 0) {
                    signIn(email, password, institutions.get(0).get_id());
                } else if (isFragmentActive()) {
                    hideProgress();
                    showError(R.string.boot_login_failed_error, true);
                }
            }

            @Override
            public void apiRequestFailed(Exception error) {
                // A failed lookup still attempts the login, with an empty institution id.
                signIn(email, password, "");
            }
        });
    }

    private void signIn(String email, String password, String institutionId) {
        // Uses forUser(null), as the lookup does. The host's getAddingAccount value goes along
        // with the request, and signInCallback(email) receives the answer.
        ServerApi.forUser(null).login(requireContext(), email, password, institutionId, getNavigationHost().getAddingAccount(), signInCallback(email));
    }
}
