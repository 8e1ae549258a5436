/*
 * Password sign-in screen for an optional account, institution and e-mail address, passed as ids
 * and text through Companion.newInstance. onCreate resolves them, falling back to the account's
 * own institution and address, and onCreateView shows what was found. The sign-in button or the
 * keyboard's Done action runs signIn, which refuses an empty password and otherwise calls
 * ServerApi login, with the reply going to signInCallback. The forgot-password button opens
 * ResetPasswordActivity.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.seldeno.messenger.ResetPasswordActivity;
import com.seldeno.messenger.data.models.HCAccount;
import com.seldeno.messenger.data.models.HCInstitution;
import com.seldeno.messenger.ui.InstitutionSelectionView;
import com.seldeno.messenger.util.LogHelper;
import com.amsconnectapp.messenger.R;

/**
 * The password step for an account, or for an e-mail address at an institution that signs in
 * without single sign-on.  The server's answer goes to the host's processLoginJson.
 */
public final class SsoAccountFragments extends BaseFragment {

    public static final class Companion {
        private Companion() {
        }

        /**
         * Only non-null values go into the bundle, so each missing one reads back as null in
         * onCreate.
         */
        public SsoAccountFragments newInstance(HCAccount account, HCInstitution institution, String emailAddress) {
            SsoAccountFragments fragment = new SsoAccountFragments();
            Bundle args = new Bundle();
            if (account != null) {
                args.putString(ARG_ACCOUNT_ID, account.get_id());
            }
            if (institution != null) {
                args.putString(ARG_INSTITUTION_ID, institution.get_id());
            }
            if (emailAddress != null) {
                args.putString(ARG_EMAIL_ADDRESS, emailAddress);
            }
            fragment.setArguments(args);
            return fragment;
        }
    }

    public static final Companion Companion = new Companion();

    private static final String TAG = "SsoAccountFragments";
    private static final String ARG_ACCOUNT_ID = "ARG_ACCOUNT_ID";
    private static final String ARG_INSTITUTION_ID = "ARG_INSTITUTION_ID";
    private static final String ARG_EMAIL_ADDRESS = "ARG_EMAIL_ADDRESS";

    private HCAccount account;
    private HCInstitution institution;
    private String emailAddress;

    private EditText passwordField;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.logDebug(TAG, "onCreate: %s", this);

        // requireArguments throws when no arguments were set, so the fragment must be made through
        // newInstance or be given arguments.
        Bundle args = requireArguments();
        String accountId = args.getString(ARG_ACCOUNT_ID);
        if (accountId != null) {
            account = AccountManager.getInstance().getAccount(accountId);
        }
        String institutionId = args.getString(ARG_INSTITUTION_ID);
        if (institutionId != null) {
            institution = HCInstitution.getInstitution(institutionId);
        }
        // An institution id that is given and found wins; otherwise the account's institution is
        // used, so no id plus an account gives that account's institution.
        if (institution == null && account != null) {
            institution = account.getInstitution();
        }
        emailAddress = args.getString(ARG_EMAIL_ADDRESS);
        // Likewise, an e-mail argument takes precedence over the account's address.
        if (emailAddress == null && account != null) {
            emailAddress = account.getEmailAddress();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.boot_account, container, false);

        TextView nameText = view.findViewById(R.id.boot_account_name_text);
        TextView emailText = view.findViewById(R.id.boot_account_email_text);
        InstitutionSelectionView institutionView = view.findViewById(R.id.boot_account_institution);
        passwordField = view.findViewById(R.id.boot_account_password_field);
        Button signInButton = view.findViewById(R.id.boot_account_sign_in_button);
        Button forgotButton = view.findViewById(R.id.boot_account_forgot_password_button);

        // Without an account the name line is hidden; the e-mail is shown even when it is null, as
        // empty text.
        if (account != null) {
            nameText.setText(account.getFullName());
        } else {
            nameText.setVisibility(View.GONE);
        }
        emailText.setText(emailAddress);
        if (institution != null) {
            institutionView.setInstitution(institution);
        } else {
            institutionView.setVisibility(View.GONE);
        }
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the keyboard signs in too; returning false leaves the event unconsumed.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    signIn();
                }
                return false;
            }
        });
        signInButton.setOnClickListener(v -> signIn());
        forgotButton.setOnClickListener(v -> startActivity(new Intent(requireContext(), ResetPasswordActivity.class)));
        return view;
    }

    private void signIn() {
        String password = passwordField.getText().toString();
        // An empty password shows an error and sends nothing.
        if (password.length() == 0) {
            showError(R.string.boot_password_missing_error, true);
            return;
        }
        // The old error is cleared, the keyboard hidden and progress shown before the request goes
        // out.
        resetErrorState(false);
        hideKeyboard();
        showProgress();

        String institutionId = institution != null ? institution.get_id() : null;
        // The reply goes to signInCallback with the e-mail that was used; a null institution id is
        // passed when none was resolved.
        ServerApi.forUser(null).login(requireContext(), emailAddress, password, institutionId, getNavigationHost().getAddingAccount(), signInCallback(emailAddress));
    }
}
