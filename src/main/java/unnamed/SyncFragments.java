/*
 * Built by Companion.newInstance with a store id, the fragment looks that store up in onCreate,
 * inflates a loading layout whose retry button calls sync, and runs sync on resume unless one has
 * already started. sync shows the profile's name beside a spinner and asks the store to load
 * messages; success hands over to the navigation host's main screen, and failure swaps the spinner
 * for the retry button.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.seldeno.messenger.data.models.HCProfile;
import com.seldeno.messenger.util.Assertions;
import com.seldeno.messenger.util.LogHelper;
import com.amsconnectapp.messenger.R;

/**
 * Brings the signed-in user's store up to date with the server (conversations, people, counters),
 * then goes on to the main screen.  A failed load can be tried again.
 */
public final class SyncFragments extends BaseFragment {

    public static final class Companion {
        private Companion() {
        }

        /**
         * Puts the id in the arguments bundle, which onCreate reads back, also after the system
         * recreates the fragment.
         */
        public SyncFragments newInstance(String dataStoreId) {
            SyncFragments fragment = new SyncFragments();
            Bundle args = new Bundle();
            args.putString(ARG_DATA_STORE_ID, dataStoreId);
            fragment.setArguments(args);
            return fragment;
        }
    }

    public static final Companion Companion = new Companion();

    private static final String TAG = "SyncFragments";
    private static final String ARG_DATA_STORE_ID = "ARG_DATA_STORE_ID";

    private SessionManager store;
    private boolean loading;

    private TextView messageText;
    private ProgressBar progressBar;
    private Button retryButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing id leaves store null for the assertion below to catch.
        String storeId = requireArguments().getString(ARG_DATA_STORE_ID);
        if (storeId != null) {
            store = SessionManager.get(storeId);
        }
        Assertions.assertNotNull(store, "data store not set");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.boot_loading, container, false);
        messageText = view.findViewById(R.id.boot_loading_message);
        progressBar = view.findViewById(R.id.boot_loading_progress);
        retryButton = view.findViewById(R.id.boot_loading_retry_button);
        retryButton.setOnClickListener(v -> sync());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // loading is set by sync and never cleared, so only the first resume syncs; later attempts
        // come from the retry button.
        if (!loading) {
            sync();
        }
    }

    private void sync() {
        loading = true;
        HCProfile profile = store.getProfile();
        // With no profile the message gets an empty name.
        messageText.setText(getString(R.string.boot_sync_message, profile != null ? profile.getFullName() : ""));
        progressBar.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);
        store.loadMessages(requireContext(), false, new ApiRequestCallback() {
            @Override
            public void apiRequestSucceeded(Object result) {
                // A reply that arrives after the fragment stopped being active is dropped, so its
                // views and host are not touched.
                if (!isFragmentActive()) {
                    return;
                }
                getNavigationHost().goToMain();
            }

            @Override
            public void apiRequestFailed(Exception error) {
                // Logged before the active check, so failures are recorded even when no screen
                // shows them.
                LogHelper.logDebug(TAG, "sync failed: %s", error);
                if (!isFragmentActive()) {
                    return;
                }
                messageText.setText(R.string.boot_sync_failed_message);
                progressBar.setVisibility(View.GONE);
                retryButton.setVisibility(View.VISIBLE);
            }
        });
    }
}
