/*
 * Shows the terms page at the address passed in the arguments and lets the user accept or decline
 * it. onCreate finds the signed-in store whose agreement address matches, and the view enables
 * accepting only when one was found. Accepting sends that store's agreement to the server and, on
 * success, asks the navigation host to open the store. Declining switches away from the store's
 * profile through the main controller, or closes the activity when no store matched.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.seldeno.messenger.util.LogHelper;
import com.seldeno.messenger.util.MainController;
import com.amsconnectapp.messenger.R;

/**
 * The terms of service that the signed-in user has to accept: shows them, and accepts them (then the
 * user's store opens) or declines them (then the user is signed out).
 */
public final class TosFragments extends BaseFragment {

    public static final class Companion {
        private Companion() {
        }

        /**
         * The address goes into the arguments, where onCreate reads it back, so it survives the
         * fragment being recreated.
         */
        public TosFragments newInstance(String tosUrl) {
            TosFragments fragment = new TosFragments();
            Bundle args = new Bundle();
            args.putString(ARG_TOS_URL, tosUrl);
            fragment.setArguments(args);
            return fragment;
        }
    }

    public static final Companion Companion = new Companion();

    private static final String TAG = "TosFragments";
    private static final String ARG_TOS_URL = "ARG_TOS_URL";

    private String tosUrl;
    private SessionManager store;

    private ProgressBar progressBar;

    /**
     * The signed-in store whose agreement is at the given address.
     */
    private static SessionManager findStore(String tosUrl) {
        // The current store is checked first, so it wins when several stores share the address;
        // otherwise the first match in getAll's order is returned, or null.
        SessionManager current = SessionManager.getCurrent();
        if (current != null && tosUrl.equals(current.getAgreementUrl())) {
            return current;
        }
        for (SessionManager store : SessionManager.getAll()) {
            if (tosUrl.equals(store.getAgreementUrl())) {
                return store;
            }
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tosUrl = requireArguments().getString(ARG_TOS_URL);
        store = findStore(tosUrl);
        LogHelper.logDebug(TAG, "terms %s for %s", tosUrl, store != null ? store.getProfileId() : null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.boot_tos, container, false);

        WebView webView = view.findViewById(R.id.boot_tos_web_view);
        progressBar = view.findViewById(R.id.boot_tos_progress);
        Button acceptButton = view.findViewById(R.id.boot_tos_accept_button);
        Button declineButton = view.findViewById(R.id.boot_tos_decline_button);

        webView.getSettings().setJavaScriptEnabled(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The spinner that shows while the page loads is hidden once loading finishes.
                progressBar.setVisibility(View.GONE);
            }
        });
        webView.loadUrl(tosUrl);

        // accept dereferences store, so the button is enabled only when a matching store was
        // found.
        acceptButton.setEnabled(store != null);
        acceptButton.setOnClickListener(v -> accept());
        declineButton.setOnClickListener(v -> decline());
        return view;
    }

    private void accept() {
        showProgress();
        ServerApi.forUser(store.getProfileId()).acceptAgreement(requireContext(), store.getDoAgreement(), new ApiCallback() {
            @Override
            public void onResponse(ServerApi.ApiResponse response, Exception error) {
                hideProgress();
                // The answer can arrive after the fragment has gone; in that case nothing is shown
                // or opened.
                if (!isFragmentActive()) {
                    return;
                }
                // The outcome is chosen in order: success opens the store, otherwise the server's
                // message is shown, then the exception's text, then a generic string.
                if (response != null && response.isOk()) {
                    getNavigationHost().openStore(store, true);
                } else if (response != null && response.getMessage() != null) {
                    // refused (the terms changed meanwhile): the server says why
                    showErrorMessage(response.getMessage(), true);
                } else if (error != null && error.getLocalizedMessage() != null) {
                    showErrorMessage(error.getLocalizedMessage(), true);
                } else {
                    showError(R.string.boot_tos_accept_error, true);
                }
            }
        });
    }

    private void decline() {
        // The terms are required: sign the user out
        if (store != null) {
            MainController.getInstance().switchUser(requireContext(), store.getProfileId(), false, 0);
        } else {
            // With no matching store there is no profile to switch away from, so the screen just
            // closes.
            requireActivity().finish();
        }
    }
}
