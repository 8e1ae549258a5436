/*
 * Shows a loading screen naming the user of a session store, starts DataStoreService.loadCache for
 * that store and then asks the navigation host to open it. The store id comes in the arguments and
 * is looked up in SessionManager in onCreate. onCreateView uses the store's profile for the
 * message, and onResume starts the load once, guarded by the loading flag. The load's callback
 * navigates only while the fragment is still active.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seldeno.messenger.data.models.HCProfile;
import com.seldeno.messenger.services.DataStoreService;
import com.seldeno.messenger.util.Assertions;
import com.seldeno.messenger.util.LogHelper;
import com.amsconnectapp.messenger.R;

/**
 * Opens the signed-in user's store: loads its saved copy from the device, then goes on to the store
 * (with the security checks).
 */
public final class DataStoreFragments extends BaseFragment {

    /**
     * Static factory holder: newInstance puts the store id in the arguments, which onCreate reads
     * back, so a recreated fragment finds the same store.
     */
    public static final class Companion {
        private Companion() {
        }

        public DataStoreFragments newInstance(String dataStoreId) {
            DataStoreFragments fragment = new DataStoreFragments();
            Bundle args = new Bundle();
            args.putString(ARG_DATA_STORE_ID, dataStoreId);
            fragment.setArguments(args);
            return fragment;
        }
    }

    /**
     * The single factory instance, called as DataStoreFragments.Companion.newInstance(id).
     */
    public static final Companion Companion = new Companion();

    private static final String TAG = "DataStoreFragments";
    private static final String ARG_DATA_STORE_ID = "ARG_DATA_STORE_ID";

    private SessionManager store;
    /**
     * Set on the first onResume and never cleared, so a later resume starts neither a second cache
     * load nor a second openStore.
     */
    private boolean loading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing id leaves store null, which the assertion below reports; onCreateView and
        // onResume use store without a null check, so they rely on this.
        String storeId = requireArguments().getString(ARG_DATA_STORE_ID);
        if (storeId != null) {
            store = SessionManager.get(storeId);
        }
        Assertions.assertNotNull(store, "data store not set");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.boot_loading, container, false);
        TextView messageText = view.findViewById(R.id.boot_loading_message);
        HCProfile profile = store.getProfile();
        // A null profile puts an empty name into the message.
        messageText.setText(getString(R.string.boot_data_store_loading_message, profile != null ? profile.getFullName() : ""));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (loading) {
            return;
        }
        loading = true;
        DataStoreService.loadCache(requireContext(), store.getProfile(), store, new DataStoreService.CompletionListener() {
            @Override
            public void onCompleted(boolean status) {
                LogHelper.logDebug(TAG, "cache loaded: %b", status);
                // The listener can fire after the fragment has left the screen; then only the log
                // line above runs.
                if (!isFragmentActive()) {
                    return;
                }
                // Navigates whatever the status, so a failed cache load still opens the store.
                getNavigationHost().openStore(store, true);
            }
        });
    }
}
