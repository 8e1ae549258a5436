/*
 * Drives the e-mail step. onCreateView fills the field from the arguments or the last saved
 * address, and it may start a look-up at once. lookUpEmail checks the address, asks ServerApi for
 * its institutions and branches on how many come back. One institution goes straight to
 * continueWithInstitution; several fill the list built by showInstitutions, whose rows lead to the
 * same method. continueWithInstitution saves the address and hands the account found by
 * AccountManager to the navigation host. A separate button skips the look-up and goes to the
 * password sign-in with the typed text.
 */
package unnamed;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldeno.messenger.data.models.HCAccount;
import com.seldeno.messenger.data.models.HCInstitution;
import com.seldeno.messenger.ui.InstitutionSelectionView;
import com.seldeno.messenger.util.LogHelper;
import com.amsconnectapp.messenger.R;

import java.util.List;

/**
 * The e-mail step of the sign-in: finds the institutions of the e-mail address, lets the user pick one
 * when there are several, and goes on to its password or single sign-on.  An unknown address opens
 * the help screen.
 */
public final class EmailFragments extends BaseFragment {

    /**
     * Static factory holder; the arguments it sets are read only in onCreateView.
     */
    public static final class Companion {
        private Companion() {
        }

        /**
         * @param emailAddress The e-mail address to start with, or null.
         * @param lookUp Whether to look the address up at once.
         */
        public EmailFragments newInstance(String emailAddress, boolean lookUp) {
            EmailFragments fragment = new EmailFragments();
            Bundle args = new Bundle();
            // A null or empty address makes onCreateView fall back to the last address kept by
            // LoginScreens.
            args.putString(ARG_EMAIL_ADDRESS, emailAddress);
            args.putBoolean(ARG_LOOK_UP, lookUp);
            fragment.setArguments(args);
            return fragment;
        }
    }

    public static final Companion Companion = new Companion();

    private static final String TAG = "EmailFragments";
    private static final String ARG_EMAIL_ADDRESS = "ARG_EMAIL_ADDRESS";
    private static final String ARG_LOOK_UP = "ARG_LOOK_UP";

    /**
     * Views of the current layout, set in onCreateView and used later by the look-up and list
     * methods.
     */
    private EditText emailField;
    private TextView institutionsLabel;
    private LinearLayout institutionsList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.boot_email, container, false);

        emailField = view.findViewById(R.id.boot_email_field);
        Button nextButton = view.findViewById(R.id.boot_email_next_button);
        Button passwordButton = view.findViewById(R.id.boot_email_password_button);
        institutionsLabel = view.findViewById(R.id.boot_email_institutions_label);
        institutionsList = view.findViewById(R.id.boot_email_institutions_list);

        String emailAddress = requireArguments().getString(ARG_EMAIL_ADDRESS);
        // An empty or null argument is replaced by LoginScreens' last address, which
        // continueWithInstitution saves through saveLastEmailAddress.
        if (emailAddress == null || emailAddress.length() == 0) {
            emailAddress = LoginScreens.getLastEmailAddress(requireContext());
        }
        // Only on first creation: after recreation the field restores the text the user typed, and
        // setting it here would overwrite that.
        if (savedInstanceState == null) {
            emailField.setText(emailAddress);
        }
        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Both Done and Next on the keyboard start the look-up; returning false leaves the
                // event unconsumed, so the keyboard's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    lookUpEmail();
                }
                return false;
            }
        });
        nextButton.setOnClickListener(v -> lookUpEmail());
        // Bypasses the look-up: the trimmed text goes to loginWithAccount with the nulls and true
        // as they stand, even when it is not a valid address.
        passwordButton.setOnClickListener(v -> getNavigationHost().loginWithAccount(null, emailField.getText().toString().trim(), null, true));
        // Starts with the label and list hidden; after recreation they stay hidden until the user
        // looks the address up again.
        showInstitutions(null, null);

        // The automatic look-up runs only on first creation, when the arguments ask for it and the
        // starting address (after the fallback) is valid, so recreating the view doesn't repeat
        // the server call.
        if (savedInstanceState == null && requireArguments().getBoolean(ARG_LOOK_UP) && LoginScreens.isValidEmail(emailAddress)) {
            lookUpEmail();
        }
        return view;
    }

    private void lookUpEmail() {
        final String email = emailField.getText().toString().trim();
        // Invalid or empty text shows an error and sends no request.
        if (!LoginScreens.isValidEmail(email)) {
            showError(R.string.boot_email_address_missing_error, true);
            return;
        }
        resetErrorState(false);
        hideKeyboard();
        showProgress();
        // Both callbacks hide the progress first and then stop if the fragment is no longer
        // active, so a late answer never touches views that are gone.
        ServerApi.forUser(null).fetchInstitutionsForEmail(requireContext(), email, new ApiRequestCallback() {
            @Override
            public void apiRequestSucceeded(Object result) {
                hideProgress();
                if (!isFragmentActive()) {
                    return;
                }
                // The result is cast to InstitutionsResponse and its list is used without a null
                // check.
                List<HCInstitution> institutions = ((ServerApi.InstitutionsResponse) result).institutions;
                LogHelper.logDebug(TAG, "institutions for e-mail: %d", institutions.size());
                if (institutions.size() == 0) {
                    // Nobody with this address: offer help
                    showHelpScreen(email, null);
                } else if (institutions.size() == 1) {
                    // A single match skips the choice and goes straight on with that institution.
                    continueWithInstitution(email, institutions.get(0));
                } else {
                    // Two or more: the user picks one from the list, and each row leads to
                    // continueWithInstitution as well.
                    showInstitutions(email, institutions);
                }
            }

            @Override
            public void apiRequestFailed(Exception error) {
                hideProgress();
                if (!isFragmentActive()) {
                    return;
                }
                // The error's localized message is shown when there is one; otherwise the generic
                // look-up error is shown.
                if (error != null && error.getLocalizedMessage() != null) {
                    showErrorMessage(error.getLocalizedMessage(), true);
                } else {
                    showError(R.string.boot_email_lookup_failed_error, true);
                }
            }
        });
    }

    /**
     * Lists the institutions to choose from (none hides the list).
     */
    private void showInstitutions(final String email, List<HCInstitution> institutions) {
        // Old rows are removed first, so a second look-up replaces the list instead of adding to
        // it; null or empty input just hides the label and the list.
        institutionsList.removeAllViews();
        boolean visible = institutions != null && institutions.size() > 0;
        institutionsLabel.setVisibility(visible ? View.VISIBLE : View.GONE);
        institutionsList.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        for (final HCInstitution institution : institutions) {
            InstitutionSelectionView row = (InstitutionSelectionView) inflater.inflate(R.layout.boot_institution_row, institutionsList, false);
            row.setInstitution(institution);
            // Each row keeps the institution and the address that was looked up, not whatever the
            // field holds when the row is tapped.
            row.setOnClickListener(v -> continueWithInstitution(email, institution));
            institutionsList.addView(row);
        }
    }

    private void continueWithInstitution(String email, HCInstitution institution) {
        // The address is saved before navigating, so a later start of this screen can prefill it.
        LoginScreens.saveLastEmailAddress(requireContext(), email);
        // Looks up a stored account by address and institution id; the result is passed on as is,
        // together with the institution and the address.
        HCAccount account = AccountManager.getInstance().findAccount(email, institution.get_id());
        getNavigationHost().handleAccountLogin(account, institution, email);
    }
}
