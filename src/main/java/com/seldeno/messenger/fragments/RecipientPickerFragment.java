/*
 * A recipient picker built around a token-entry directory search field, with a results list below
 * it and a toggle button that opens or closes that list. The integer completionState (0 hidden, 1
 * contact search, 2 group search) is shared by the toggle button, the search callbacks, the text
 * watcher and onResume, which replays it after the view is recreated. Adding a profile token can
 * raise a one-time provisioning alert or a coverage dialog. The coverage dialog reports back
 * through the RecipientCoverageListener callbacks, which act on pendingProfile. Views are bound in
 * onCreateView and listeners wired in onActivityCreated, so those must run before onResume or any
 * callback. alertedIds, the first-load flag, the state and the list scroll position are kept
 * across recreation through the saved-instance Bundle.
 */
package com.seldeno.messenger.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.seldeno.messenger.data.models.HCBase;
import com.seldeno.messenger.data.models.HCProfile;
import com.seldeno.messenger.data.models.HCRecipient;
import com.seldeno.messenger.data.models.HCRecipientGroup;
import com.seldeno.messenger.data.models.HCRole;
import com.seldeno.messenger.ui.DirectoryCompletionView;
import com.seldeno.messenger.util.LogHelper;
import com.amsconnectapp.messenger.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.CoverageDialogFragment;
import unnamed.DirectorySearchCallbacks;
import unnamed.RecipientCoverageListener;
import unnamed.SessionManager;
import unnamed.TokenEventListeners;

/**
 * Subclasses adjust behaviour through the overridable hooks isReplaceOnSelect,
 * isTokenClickEnabled, isPickerEnabled, onSearchReset and showProfileDetail.
 */
public class RecipientPickerFragment extends BaseActivityFragment implements RecipientCoverageListener {
    private static final String LOG_TAG = "RecipientsFragment";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onActivityCreated.
     */
    private static final String SAVED_IS_FIRST_LOAD = "SAVED_IS_FIRST_LOAD";
    private static final String SAVED_RECIPIENT_COMPLETION_STATE = "SAVED_RECIPIENT_COMPLETION_STATE";
    private static final String SAVED_DROPDOWN_LIST_STATE = "SAVED_DROPDOWN_LIST_STATE";
    private static final String SAVED_ALERTED_IDS = "SAVED_ALERTED_IDS";

    protected DirectoryCompletionView completionView;
    protected SessionManager userSession;

    // 0: results hidden, 1: contact search, 2: group search
    private int completionState;
    private Button toggleButton;
    private ProgressBar progressBar;
    private View noResultsFooter;
    /**
     * Scroll state of resultsList taken from the saved Bundle; the delayed runnable in onResume
     * applies it once and then clears it.
     */
    private Parcelable dropdownListState;
    private ListView resultsList;
    /**
     * The covered profile whose coverage dialog is open; the four coverage callbacks at the end of
     * the class read it.
     */
    private HCProfile pendingProfile;
    /**
     * Ids of profiles the user has already been alerted about. It is null until onActivityCreated
     * creates or restores it, so the token callbacks that use it rely on that having run.
     */
    private ArrayList<String> alertedIds;
    /**
     * True only until the first onResume. It is saved so that a recreated fragment does not force
     * focus and contact search again.
     */
    private boolean isFirstLoad = true;

    protected final TokenEventListeners.TokenListener tokenListener = new TokenEventListeners.TokenListener() {
        @Override
        public void onTokenRemoved(final Object token) {

            if (completionView != null) {
                // The text cleanup is posted to the view's queue, so it runs after the removal
                // callback returns rather than inside it.
                completionView.post(new Runnable() {
                    @Override
                    public void run() {
                        completionView.clearCompletionText();
                        // Once the last token is gone, all remaining text is cleared, including
                        // any separator spaces.
                        if (completionView.isTokenListEmpty()) {
                            completionView.getText().clear();
                        }
                        updateCompletionState();
                    }
                });
            }

            // Forgetting the id means the alerts show again if the same profile is added later.
            if (token instanceof HCProfile) {
                alertedIds.remove(((HCProfile) token).get_id());
            }
        }

        @Override
        public void onTokenAdded(Object token) {

            if (completionView == null) {
                return;
            }

            // Placeholder items are removed as soon as they are added, so they never end up among
            // the recipients.
            if (token instanceof DirectoryCompletionView.PlaceholderItem) {
                completionView.removeToken(token);
                return;
            }

            // if the user hasn't been provisioned only see the dialog once
            if (token instanceof HCProfile) {
                final HCProfile profile = (HCProfile) token;
                // An inactive user's alert shows at most once per id, because the id is recorded
                // on dismiss, whether by OK or by back. The coverage check below runs right away,
                // before this dialog is dismissed.
                if (!profile.isActiveUser()) {
                    if (!(alertedIds.contains(profile.get_id()))) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                        builder.setTitle(getString(R.string.profile_provisioned_dialog_title, profile.getFullName()));
                        builder.setMessage(R.string.profile_provisioned_text);
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                alertedIds.add(profile.get_id());
                            }
                        });
                        builder.create().show();
                    }
                }
            }

            // if the profile is covered, display alert
            if (token instanceof HCProfile) {
                final HCProfile profile = (HCProfile) token;

                // A covered profile that has a coverage profile and has not been alerted yet
                // becomes pendingProfile, and the method returns without a separator; the coverage
                // callbacks append it later. An already-alerted covered profile, or one without a
                // coverage profile, gets the separator at once. Uncovered profiles get none here.
                if (profile.isCovered()) {
                    // lookup the coverage profile
                    HCProfile coverageProfile = profile.getCoverageProfile(userSession);
                    if (coverageProfile != null) {
                        if (!(alertedIds.contains(profile.get_id()))) {
                            pendingProfile = profile;
                            CoverageDialogFragment coverageDialog =
                                    CoverageDialogFragment.newInstance(RecipientPickerFragment.this, getActivity(),
                                            profile, coverageProfile);
                            coverageDialog.show(getActivity().getSupportFragmentManager(), CoverageDialogFragment.class.getCanonicalName());
                            return;
                        }
                    }
                    appendTokenSeparator();
                }
            }
        }
    };

    /**
     * Only HCBase tokens open the options dialog, and only while the view allows token clicks and
     * the subclass hook agrees.
     */
    private final TokenEventListeners.TokenClickListener tokenClickListener = new TokenEventListeners.TokenClickListener() {
        @Override
        public void onTokenClicked(Object token) {
            if (token instanceof HCBase) {
                if (completionView != null && completionView.isTokenClickable() && isTokenClickEnabled()) {
                    showRecipientOptions((HCBase) token);
                }
            }
        }
    };

    private final DirectorySearchCallbacks.SearchListener searchListener = new DirectorySearchCallbacks.SearchListener() {
        @Override
        public void onSearchFinished(int resultsCount) {
            // The footer is removed before the attachment check, so even a detached fragment does
            // not keep a stale footer.
            removeNoResultsFooter();

            if (!isAttachedAndActive()) {
                return;
            }

            if ((completionView != null) && completionView.hasFocus()) {
                progressBar.setVisibility(View.INVISIBLE);
                toggleButton.setVisibility(View.VISIBLE);

                // With the picker disabled and no query typed, the toggle button has nothing to do
                // and stays hidden.
                if (!isPickerEnabled() && !completionView.hasCompletionText()) {
                    toggleButton.setVisibility(View.INVISIBLE);
                }

                // An empty result in contact search closes the list, which also resets the state
                // to 0. In any other state the "no results" footer appears instead.
                if (completionView.getAdapter().getCount() == 0) {
                    if (completionState == 1) {
                        hideResultsList();
                    } else {
                        showNoResultsFooter();
                    }
                }
            }
        }

        @Override
        public void onSearchStarted() {
            if (completionView != null && completionView.hasFocus()) {
                // The progress and toggle visibility changes are posted to the view's queue rather
                // than applied inside the callback.
                completionView.post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.VISIBLE);
                        toggleButton.setVisibility(View.INVISIBLE);
                    }
                });

            }
        }
    };

    private final DirectorySearchCallbacks.ResultsListener resultsListener = new DirectorySearchCallbacks.ResultsListener() {
        @Override
        public void onResultSelected(HCBase profile) {
            showProfileDetail(profile);
        }

        @Override
        public void onResultAdded(final HCBase item) {
            // In replace mode the existing tokens are cleared first, so a selection leaves exactly
            // that one token.
            if (isReplaceOnSelect()) {
                completionView.clearTokens();
            }

            // The typed query is cleared before the token is added, and the dropdown is dismissed
            // afterwards.
            completionView.post(new Runnable() {
                @Override
                public void run() {
                    completionView.clearCompletionText();
                    completionView.addToken(item);
                    completionView.dismissDropDown();
                }
            });
        }
    };

    private final TextWatcher textWatcher = new TextWatcher() {
        // Text captured just before each change. onTextChanged compares against it, so a change
        // that leaves the same string (for example "ab" replaced by "ab") does not recompute the
        // state.
        private String previousText;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            previousText = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String inputText = s.toString();
            if (previousText == null || !previousText.equals(inputText)) {
                previousText = inputText;
                updateCompletionState();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Returns the live list itself, so callers' changes affect which profiles are alerted again.
     */
    protected List<String> getAlertedIds() {
        return alertedIds;
    }

    /**
     * Default hooks: selection adds to the tokens, tokens are clickable, the picker is enabled,
     * and a search reset does nothing extra.
     */
    protected boolean isReplaceOnSelect() {
        return false;
    }

    protected boolean isTokenClickEnabled() {
        return true;
    }

    protected boolean isPickerEnabled() {
        return true;
    }

    protected void onSearchReset() {
    }

    /**
     * Opening a profile is delegated to the hosting activity.
     */
    protected void showProfileDetail(HCBase profile) {
        getActivityHost().showProfile(profile, true, null);
    }

    /**
     * Each object is passed through HCRecipient.from, and objects for which it returns null are
     * dropped, so the result can be shorter than the token list.
     */
    public List<HCRecipient> getRecipients() {
        List<HCRecipient> recipients = new ArrayList<>();
        for (Object recipient : completionView.getObjects()) {
            HCRecipient cleanedRecipient = HCRecipient.from(recipient);
            if (cleanedRecipient != null) {
                recipients.add(cleanedRecipient);
            }
        }
        return recipients;
    }

    /**
     * Only acts while the field has focus. Any typed text switches to group search (state 2), and
     * empty text hides the list and resets the state to 0.
     */
    protected void updateCompletionState() {
        if ((completionView != null) && completionView.hasFocus()) {
            if (completionView.hasCompletionText()) {
                showGroupSearch();
            } else {
                hideResultsList();
            }
        }
    }

    /**
     * The state is refreshed first, and then, if the field still has focus, a space is appended
     * through a posted runnable.
     */
    private void appendTokenSeparator() {
        if (completionView != null) {
            updateCompletionState();
            if ((completionView != null) && completionView.hasFocus()) {
                completionView.post(new Runnable() {
                    @Override
                    public void run() {
                        completionView.getText().append(" ");
                    }
                });
            }
        }
    }

    private void removeNoResultsFooter() {
        if (noResultsFooter != null) {
            resultsList.removeFooterView(noResultsFooter);
        }
    }

    /**
     * The tag records which completion view's adapter is bound, so repeated calls skip the
     * rebinding. hideResultsList clears the tag so that the next call binds again.
     */
    private void showResultsList() {
        // the list already shows this completion view's adapter
        if (resultsList.getTag() == completionView) {
            return;
        }

        // The footer must be removed before the adapter is swapped.
        removeNoResultsFooter();
        resultsList.setAdapter(completionView.getAdapter());
        resultsList.setTag(completionView);
        resultsList.setVisibility(View.VISIBLE);
        toggleButton.setBackgroundResource(R.drawable.filter_region_selector);
    }

    private void showNoResultsFooter() {
        // The footer is inflated once and reused. Its message embeds the current query, and it is
        // added as a non-selectable footer.
        if (noResultsFooter == null) {
            noResultsFooter = requireActivity().getLayoutInflater().inflate(R.layout.no_results_footer, resultsList, false);
        }
        if (noResultsFooter != null) {
            String contactMessage = getString(R.string.directory_search_no_results_short_msg, completionView.getCompletionText());
            TextView textView = (TextView) noResultsFooter.findViewById(R.id.no_results_message);
            textView.setText(contactMessage);
            resultsList.addFooterView(noResultsFooter, null, false);
        }
    }

    /**
     * The title comes from the profile's full name, the group name or the role name. Roles get the
     * service option array, and all other items get the profile options, where choice 0 views the
     * item and choice 1 removes it. An item of any other type gets an empty title.
     */
    private void showRecipientOptions(final HCBase item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());

        String title = "";
        int dialogOptions = 0;
        if (item instanceof HCProfile) {
            title = ((HCProfile) item).getFullName();
        } else if (item instanceof HCRecipientGroup) {
            title = ((HCRecipientGroup) item).getName();
        } else if (item instanceof HCRole) {
            title = ((HCRole) item).getName();
            dialogOptions = 1;
        }
        builder.setTitle(title);

        builder.setItems((dialogOptions == 1) ? R.array.recipient_service_dialog_options : R.array.recipient_profile_dialog_options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // View
                    case 0:
                        closeCompletionDropdown();
                        showProfileDetail(item);
                        break;
                    // Remove
                    case 1:
                        completionView.removeToken(item);
                        completionView.getObjects().remove(item);
                        break;
                    default:
                        break;
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                closeCompletionDropdown();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
        // The keyboard is hidden after the dialog is shown, so it does not cover the options.
        hideKeyboard();
    }

    private void closeCompletionDropdown() {
        if (completionView != null) {
            completionView.clearTokenSelection();
        }
    }

    /**
     * Resets to state 0. The toggle button changes look when the picker is enabled and is hidden
     * otherwise. The adapter and tag are detached so that showResultsList rebinds next time, and
     * the typed query is cleared.
     */
    private void hideResultsList() {
        removeNoResultsFooter();

        if (isPickerEnabled()) {
            toggleButton.setBackgroundResource(R.drawable.filter_unselected_selector);
        } else {
            toggleButton.setVisibility(View.INVISIBLE);
        }

        resultsList.setAdapter(null);
        resultsList.setTag(null);
        resultsList.setVisibility(View.GONE);

        completionView.clearCompletionText();
        completionState = 0;
    }

    /**
     * The button look changes at once, but the list, the state change to 1 and the directory
     * search start happen only when the posted runnable runs.
     */
    private void showContactSearch() {
        toggleButton.setBackgroundResource(R.drawable.filter_region_selector);
        completionView.post(new Runnable() {
            @Override
            public void run() {
                showResultsList();

                completionState = 1;
                completionView.startDirectorySearch();
                completionView.dismissDropDown();
            }
        });
    }

    /**
     * Unlike contact search, the list is shown and the state set to 2 right away; only the reset
     * hook and the dropdown dismissal are posted. The results appear in resultsList, which uses
     * the same adapter, so the view's own dropdown is dismissed.
     */
    private void showGroupSearch() {
        toggleButton.setBackgroundResource(R.drawable.filter_region_selector);
        showResultsList();
        completionView.post(new Runnable() {
            @Override
            public void run() {
                onSearchReset();
                completionView.dismissDropDown();
            }
        });
        completionState = 2;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        LogHelper.logDebug(LOG_TAG, "onActivityCreated: %s", this);
        // Returning early here leaves the listeners unwired and alertedIds null.
        if (!isAttachedAndActive()) {
            return;
        }

        if (savedInstanceState != null) {
            isFirstLoad = savedInstanceState.getBoolean(SAVED_IS_FIRST_LOAD);
            completionState = savedInstanceState.getInt(SAVED_RECIPIENT_COMPLETION_STATE);
            dropdownListState = savedInstanceState.getParcelable(SAVED_DROPDOWN_LIST_STATE);
            alertedIds = savedInstanceState.getStringArrayList(SAVED_ALERTED_IDS);
        }

        // The list is null on a first creation, or when the saved Bundle holds no list under that
        // key.
        if (alertedIds == null) {
            alertedIds = new ArrayList<>();
        }

        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In state 1 or 2 a press closes the list. In state 0 it focuses the field and
                // opens contact search only when the picker is enabled.
                switch (completionState) {
                    // hide results
                    case 1:
                        // contact search
                    case 2:
                        // group search
                        hideResultsList();
                        break;

                    case 0:
                        if (completionView != null) {
                            completionView.requestFocus();
                            if (isPickerEnabled()) {
                                showContactSearch();
                            }
                        }
                        break;
                }
            }
        });

        if (!isPickerEnabled()) {
            toggleButton.setVisibility(View.INVISIBLE);
        }

        completionView.setTokenListener(tokenListener);
        completionView.setTokenClickListener(tokenClickListener);
        completionView.setSearchListener(searchListener);
        completionView.setResultsListener(resultsListener);
        completionView.addTextChangedListener(textWatcher);
        completionView.setDisplayStatusTypeText(true);
        completionView.setIncludeAPIUsers(true);
        completionView.initializeSearch();
        // Gaining focus notifies the host listener so it can react to recipient entry.
        completionView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    getListener().onRecipientsFocused();
                }
            }
        });
        // The Done key acts as a back press and consumes the event; other actions pass through.
        completionView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    getActivity().onBackPressed();
                    return true;
                }
                return false;
            }
        });

        // The list starts hidden, and onResume reopens it if the current state calls for it.
        resultsList.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogHelper.logDebug(LOG_TAG, "onCreate: %s", this);
        // The session is used later to look up coverage profiles.
        userSession = SessionManager.getCurrent();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogHelper.logDebug(LOG_TAG, "onCreateView: %s", this);
        View rootView = inflater.inflate(R.layout.recipients_fragment, container, false);
        toggleButton = (Button) rootView.findViewById(R.id.recipients_button);
        progressBar = (ProgressBar) rootView.findViewById(R.id.recipients_progress);
        completionView = (DirectoryCompletionView) rootView.findViewById(R.id.recipients_completion_view);
        resultsList = (ListView) rootView.findViewById(R.id.recipients_list);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        LogHelper.logDebug(LOG_TAG, "onResume: %s", this);

        // On the first load the field takes focus, and when the picker is enabled the state is set
        // to 1, so the runnable below opens contact search.
        if (isFirstLoad) {
            if (completionView != null) {
                completionView.requestFocus();
                if (isPickerEnabled()) {
                    completionState = 1;
                }
            }
        }
        isFirstLoad = false;

        if ((completionView != null) && completionView.hasFocus()) {
            // After a 20 ms delay the saved or forced state is replayed: 1 opens contact search, 2
            // opens group search, and 0 leaves the list closed. Any non-zero state also notifies
            // the host.
            completionView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    switch (completionState) {
                        case 0:
                            break;
                        case 1:
                            // contact  search
                            showContactSearch();
                            break;
                        case 2:
                            // group search
                            showGroupSearch();
                            break;
                        default:
                            break;
                    }

                    if (completionState != 0) {
                        getListener().onRecipientsFocused();
                    }

                    if (dropdownListState != null) {
                        resultsList.onRestoreInstanceState(dropdownListState);
                        dropdownListState = null;
                    }
                }
            }, 20);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogHelper.logDebug(LOG_TAG, "onSaveInstanceState: %s", this);
        outState.putBoolean(SAVED_IS_FIRST_LOAD, isFirstLoad);
        // The list scroll position is saved here and restored once in onResume.
        outState.putParcelable(SAVED_DROPDOWN_LIST_STATE, resultsList.onSaveInstanceState());
        outState.putInt(SAVED_RECIPIENT_COMPLETION_STATE, completionState);
        outState.putStringArrayList(SAVED_ALERTED_IDS, alertedIds);
    }

    @Override
    public void onKeepOriginal(androidx.fragment.app.DialogFragment dialog) {
        appendTokenSeparator();
        alertedIds.add(pendingProfile.get_id());
    }

    @Override
    public void onCoverageRemoved(androidx.fragment.app.DialogFragment dialog) {
        completionView.removeToken(pendingProfile);
    }

    @Override
    public void onAddCoverage(androidx.fragment.app.DialogFragment dialog) {
        completionView.addToken((pendingProfile.getCoverageProfile(userSession)));
        appendTokenSeparator();
        alertedIds.add(pendingProfile.get_id());
    }

    @Override
    public void onReplaceWithCoverage(androidx.fragment.app.DialogFragment dialog) {
        // Remove the original non-covered contact
        completionView.removeToken(pendingProfile);

        // Insert the covering profile
        completionView.addToken((pendingProfile.getCoverageProfile(userSession)));
        appendTokenSeparator();
        alertedIds.add(pendingProfile.get_id());
    }
}
