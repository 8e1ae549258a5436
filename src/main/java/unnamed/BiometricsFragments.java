/*
 * Shows the offer of biometric unlock for the account of one data store, with face or fingerprint
 * artwork and title chosen for the device. Enabling and skipping both first record the prompt as
 * seen for the store's profile, then hand the store to the host's onStoreSelected so the sign-in
 * continues. The store is looked up in onCreate from the id placed in the arguments by
 * newInstance, so the fragment must be built through the Companion.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldeno.messenger.util.Assertions;
import com.seldeno.messenger.util.BiometricHelper;
import com.seldeno.messenger.util.BiometricUtils;
import com.seldeno.messenger.util.UserSettings;
import com.amsconnectapp.messenger.R;

/**
 * Offers the signed-in user biometric unlock (once per user); then the sign-in goes on.
 */
public final class BiometricsFragments extends BaseFragment {

    /**
     * Builds the fragment with its data store id in the arguments bundle, which Android keeps when
     * it re-creates the fragment.
     */
    public static final class Companion {
        private Companion() {
        }

        public BiometricsFragments newInstance(String dataStoreId) {
            BiometricsFragments fragment = new BiometricsFragments();
            Bundle args = new Bundle();
            args.putString(ARG_DATA_STORE_ID, dataStoreId);
            fragment.setArguments(args);
            return fragment;
        }
    }

    public static final Companion Companion = new Companion();

    private static final String ARG_DATA_STORE_ID = "ARG_DATA_STORE_ID";

    /**
     * Null until onCreate resolves it; enable and skip use it without a null check.
     */
    private SessionManager store;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing id leaves store null, which the assertion below reports.
        String storeId = requireArguments().getString(ARG_DATA_STORE_ID);
        if (storeId != null) {
            store = SessionManager.get(storeId);
        }
        Assertions.assertNotNull(store, "data store not set");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.boot_biometrics, container, false);

        ImageView icon = view.findViewById(R.id.boot_biometrics_icon);
        TextView titleText = view.findViewById(R.id.boot_biometrics_title_text);
        Button enableButton = view.findViewById(R.id.boot_biometrics_enable_button);
        Button skipButton = view.findViewById(R.id.boot_biometrics_skip_button);

        boolean face = BiometricUtils.isFaceAuthentication(requireContext());
        icon.setImageResource(face ? R.drawable.boot_biometrics_face : R.drawable.boot_biometrics_touch);
        titleText.setText(face ? R.string.boot_biometrics_face_title : R.string.boot_biometrics_touch_title);
        enableButton.setOnClickListener(v -> enable());
        skipButton.setOnClickListener(v -> skip());
        return view;
    }

    private void enable() {
        // The prompt is recorded as seen before enrollment begins, whatever the enrollment's
        // outcome.
        UserSettings.markPromptSeen(requireContext(), store.getProfileId(), 0);
        BiometricUtils.requestEnrollment(requireActivity(), store, new BiometricHelper.EnrollCallback() {
            @Override
            public void onResult(boolean enrolled) {
                // When enrollment fails and the screen is still shown, the user stays here with an
                // error and can retry or skip.
                if (!enrolled && isFragmentActive()) {
                    showError(R.string.biometrics_enroll_failed_message, true);
                    return;
                }
                getNavigationHost().onStoreSelected(store);
            }
        });
    }

    private void skip() {
        UserSettings.markPromptSeen(requireContext(), store.getProfileId(), 0);
        getNavigationHost().onStoreSelected(store);
    }
}
