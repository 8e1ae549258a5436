/*
 * Shows one institution, looked up from the id given to Companion.newInstance, with a button that
 * hands it to the navigation host's handleAccountLogin and another that pops this screen off the
 * back stack. A missing or unknown id leaves the institution null: the view stays empty and
 * sign-in is disabled.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.seldeno.messenger.data.models.HCInstitution;
import com.seldeno.messenger.ui.InstitutionSelectionView;
import com.amsconnectapp.messenger.R;

/**
 * Sign-in through an institution's single sign-on, for an institution that is already known (from a
 * link): shows the institution and starts its sign-on.
 */
public final class SsoInstitutionFragments extends BaseFragment {

    public static final class Companion {
        private Companion() {
        }

        public SsoInstitutionFragments newInstance(String institutionId) {
            SsoInstitutionFragments fragment = new SsoInstitutionFragments();
            Bundle args = new Bundle();
            // The id is stored even when null; onCreate then skips the lookup and the institution
            // stays null.
            args.putString(ARG_INSTITUTION_ID, institutionId);
            fragment.setArguments(args);
            return fragment;
        }
    }

    public static final Companion Companion = new Companion();

    private static final String ARG_INSTITUTION_ID = "ARG_INSTITUTION_ID";

    private HCInstitution institution;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String institutionId = requireArguments().getString(ARG_INSTITUTION_ID);
        if (institutionId != null) {
            institution = HCInstitution.getInstitution(institutionId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.boot_sso_institution, container, false);

        InstitutionSelectionView institutionView = view.findViewById(R.id.boot_sso_institution_view);
        Button signInButton = view.findViewById(R.id.boot_sso_institution_sign_in_button);
        Button otherButton = view.findViewById(R.id.boot_sso_institution_other_button);

        if (institution != null) {
            institutionView.setInstitution(institution);
        }
        // Disabled without an institution, so no tap here sends a null institution to the host.
        signInButton.setEnabled(institution != null);
        // Only the institution is passed; the account and e-mail are null.
        signInButton.setOnClickListener(v -> getNavigationHost().handleAccountLogin(null, institution, null));
        // Back to the sign-in screen underneath
        otherButton.setOnClickListener(v -> getParentFragmentManager().popBackStack());
        return view;
    }
}
