/*
 * Runs the screen for starting a new conversation. It has two modes: an internal tab where
 * recipients, an optional patient and a subject come from directory completion views, and an
 * external tab (tab position 1) for a mobile number, a name and a department. The recipient and
 * patient views share one dropdown list, and the list's tag records which of them it serves;
 * updateViews reads that tag to choose between the dropdown layout and the composer layout. When
 * MessageComposer asks to send, sendMessage checks the fields, calls ServerApi and hands the reply
 * to SendMessageCallback. Text watchers are attached in onResume and detached in onPause, and the
 * search and dialog state is kept in the saved bundle so it survives recreation.
 */
package com.seldeno.messenger;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.seldeno.messenger.data.models.HCAttachment;
import com.seldeno.messenger.data.models.HCBase;
import com.seldeno.messenger.data.models.HCPatient;
import com.seldeno.messenger.data.models.HCProfile;
import com.seldeno.messenger.data.models.HCRecipient;
import com.seldeno.messenger.data.models.HCRecipientGroup;
import com.seldeno.messenger.data.models.HCRole;
import com.seldeno.messenger.data.models.HCThread;
import com.seldeno.messenger.fragments.ThreadFragment;
import com.seldeno.messenger.ui.CoachMarkPopup;
import com.seldeno.messenger.ui.DirectoryCompletionView;
import com.seldeno.messenger.ui.HCMonitorEditText;
import com.seldeno.messenger.ui.HCScrollView;
import com.seldeno.messenger.ui.MessageComposer;
import com.seldeno.messenger.ui.PatientCompletionView;
import com.seldeno.messenger.util.Analytics;
import com.seldeno.messenger.util.CoachMarkManager;
import com.seldeno.messenger.util.LogHelper;
import com.amsconnectapp.messenger.R;
import com.google.android.material.tabs.TabLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import unnamed.ApiRequestCallback;
import unnamed.CompletionAdapter;
import unnamed.CoverageDialogFragment;
import unnamed.SessionManager;
import unnamed.DirectorySearchCallbacks;
import unnamed.RecipientCoverageListener;
import unnamed.ServerApi;
import unnamed.TokenEventListeners;

/**
 * The activity registers itself as the composer's send, keyboard, touch and visibility listener.
 * It is also the coverage dialog's listener, and those callbacks act on pendingProfile.
 */
public class NewThreadActivity extends BaseActivity implements MessageComposer.SendListener, MessageComposer.KeyboardListener,
        MessageComposer.TouchListener, MessageComposer.VisibilityListener, RecipientCoverageListener {

    /**
     * Receives the user's answer from confirmDiscard: true after OK, false after Cancel.
     */
    interface DiscardConfirmListener {
        void onResult(boolean confirmed);
    }

    private static final String TAG = "NewThreadActivity";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     * SAVED_HAS_PATIENT_TOKEN is only written when a patient token exists, so an absent key reads
     * as false.
     */
    private static final String SAVED_IS_FIRST_LOAD = "SAVED_IS_FIRST_LOAD";
    private static final String SAVED_DROPDOWN_LIST_STATE = "SAVED_DROPDOWN_LIST_STATE";
    private static final String SAVED_RECIPIENT_COMPLETION_STATE = "SAVED_RECIPIENT_COMPLETION_STATE";
    private static final String SAVED_ALERTED_IDS = "SAVED_ALERTED_IDS";
    private static final String SAVED_TAB_SELECTION = "SAVED_TAB_SELECTION";
    private static final String SAVED_HAS_PATIENT_TOKEN = "SAVED_HAS_PATIENT_TOKEN";

    /**
     * The profile, role and patient extras hold JSON strings written by the put*Extra helpers.
     * EXTRA_RECIPIENT_LIST holds a string list, and each entry is parsed as an HCProfile.
     */
    private static final String EXTRA_PROFILE_CUREATR = "EXTRA_PROFILE_CUREATR";
    private static final String EXTRA_ROLE = "EXTRA_ROLE";
    private static final String EXTRA_PROFILE_PATIENT = "EXTRA_PROFILE_PATIENT";
    private static final String EXTRA_RECIPIENT_LIST = "EXTRA_RECIPIENT_LIST";

    /**
     * The recipient search has three states. NONE means no directory dropdown, LOADING means a
     * directory search was started, and RESULTS means completion text is being matched. The state
     * is saved across recreation, picks the directory button background and decides what
     * onClickRecipientButton toggles to.
     */
    private static final int RECIPIENT_COMPLETION_NONE = 0;
    private static final int RECIPIENT_COMPLETION_LOADING = 1;
    private static final int RECIPIENT_COMPLETION_RESULTS = 2;

    private TabLayout tabLayout;
    private HCScrollView scrollView;
    private LinearLayout recipientsLayout;
    private DirectoryCompletionView recipientsView;
    private TextView recipientsInput;
    private Button directoryButton;
    private Button contactsButton;
    private ProgressBar directoryProgress;
    private LinearLayout nameLayout;
    private HCMonitorEditText nameInput;
    private LinearLayout departmentLayout;
    private HCMonitorEditText departmentInput;
    private LinearLayout patientLayout;
    private PatientCompletionView patientView;
    private TextView patientInput;
    private Button patientButton;
    private ProgressBar patientProgress;
    private LinearLayout subjectLayout;
    private HCMonitorEditText subjectInput;
    private LinearLayout externalLayout;
    private MessageComposer composer;
    private HCMonitorEditText messageInput;
    /**
     * A single list shows completion results for both token views. Its tag holds the view whose
     * adapter is attached, or null when no search is open.
     */
    private ListView dropdownList;

    /**
     * Inflated once, on the first no-results case, then added to or removed from the dropdown list
     * as a footer.
     */
    private View noResultsFooter;
    private NewThreadViewModel viewModel;

    /**
     * Scroll state restored from the bundle. It is applied once by the delayed runnable in
     * onResume and then set back to null.
     */
    private Parcelable dropdownListState;
    private int recipientCompletionState;
    /**
     * A one-shot flag. resetPatientSearch sets it before clearing the completion text, so the next
     * patientTextWatcher callback resets it instead of starting another search.
     */
    private boolean suppressPatientWatch = false;

    /**
     * Ids of profiles whose inactive-user or coverage dialog has already been handled, so adding
     * them again does not repeat the dialog. The list is saved across recreation, and an id is
     * dropped when its token is removed.
     */
    private ArrayList<String> alertedIds;

    /**
     * True until the first onResume. It gates intent extras and the initial focus, and because it
     * is restored from the bundle, a recreated activity does not add the extras a second time.
     */
    private boolean firstLoad = true;

    /**
     * The covered profile whose coverage dialog is open. The RecipientCoverageListener callbacks
     * read it to know which token to replace or keep.
     */
    private HCProfile pendingProfile;

    /**
     * Held weakly and checked in the search-finished callbacks, which can arrive after the
     * activity is no longer active.
     */
    private WeakReference<NewThreadActivity> activityRef;

    /**
     * Both marks are created through CoachMarkManager and set to null by clearCoachMarks. Only the
     * external mark is created again later, lazily, in updateCoachMark.
     */
    private CoachMarkPopup recipientCoachMark;
    private CoachMarkPopup externalCoachMark;

    /**
     * Attached to the external number, name and department fields in onResume. Every edit clears
     * the composer's send lock so it can re-evaluate isSendEnabled.
     */
    private final TextWatcher recipientWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            composer.setSendLocked(false);
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    };

    /**
     * Re-runs updateViews on each subject change.
     */
    private final TextWatcher subjectWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {

        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateViews();
        }
    };

    /**
     * Reacts to recipient tokens being added or removed, keeping the search state, the alert
     * bookkeeping and the composer's send lock in step.
     */
    private final TokenEventListeners.TokenListener recipientTokenListener = new TokenEventListeners.TokenListener() {

        @Override
        public void onTokenRemoved(final Object token) {
            if (recipientsView != null) {
                // The cleanup is posted so it runs after the view has finished removing the token.
                // When no tokens remain, any leftover text is cleared before the search is
                // refreshed.
                recipientsView.post(new Runnable() {

                    @Override
                    public void run() {
                        recipientsView.clearCompletionText();

                        if (recipientsView.isTokenListEmpty()) {
                            recipientsView.getText().clear();
                        }

                        refreshRecipientSearch();
                        composer.setSendLocked(false);
                    }
                });
            }

            // Forgetting the id means the dialogs for this profile appear again if it is added
            // back later.
            if (token instanceof HCProfile) {
                alertedIds.remove(((HCProfile) token).get_id());
            }
        }

        @Override
        public void onTokenAdded(Object token) {
            if (recipientsView != null) {
                // Placeholder items are never kept as recipients. The return also skips the send
                // unlock at the end of the method.
                if (token instanceof DirectoryCompletionView.PlaceholderItem) {
                    recipientsView.removeToken(token);
                    return;
                } else {
                    if (token instanceof HCProfile) {
                        final HCProfile provisioned = (HCProfile) token;
                        // An inactive profile is announced once. Its id is recorded only when the
                        // dialog is dismissed, so for a profile that is both inactive and covered,
                        // the coverage check below still finds no id and shows both dialogs.
                        if (!provisioned.isActiveUser() && !alertedIds.contains(provisioned.get_id())) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(NewThreadActivity.this);
                            builder.setTitle(getString(R.string.profile_provisioned_dialog_title, provisioned.getFullName()));
                            builder.setMessage(R.string.profile_provisioned_text);
                            builder.setPositiveButton(android.R.string.ok, null);
                            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    alertedIds.add(provisioned.get_id());
                                }
                            });
                            builder.create().show();
                        }
                    }

                    updateViews();

                    // For a covered profile that has a coverage profile and no prior alert, the
                    // profile is parked in pendingProfile and the coverage dialog answers through
                    // onReplaceWithCoverage, onAddCoverage, onCoverageRemoved or onKeepOriginal.
                    // Otherwise entry finishes at once. Profiles that are not covered skip both
                    // paths.
                    if (token instanceof HCProfile && ((HCProfile) token).isCovered()) {
                        final HCProfile profile = (HCProfile)token;

                        final HCProfile coverageProfile = profile.getCoverageProfile(viewModel.session);
                        if (coverageProfile != null && !alertedIds.contains(profile.get_id())) {
                            pendingProfile = profile;

                            CoverageDialogFragment.newInstance(null, NewThreadActivity.this, profile, coverageProfile)
                                    .show(NewThreadActivity.this.getSupportFragmentManager(), CoverageDialogFragment.class.getCanonicalName());
                        } else {
                            finishRecipientEntry();
                        }
                    }
                }
            }

            composer.setSendLocked(false);
        }
    };

    private final TokenEventListeners.TokenClickListener recipientClickListener = new TokenEventListeners.TokenClickListener() {

        @Override
        public void onTokenClicked(Object item) {
            handleTokenClick(item);
        }
    };

    private final DirectorySearchCallbacks.SearchListener recipientSearchListener = new DirectorySearchCallbacks.SearchListener() {

        @Override
        public void onSearchStarted() {
            // The progress spinner replaces the directory button only while the recipients field
            // is focused. A search that finishes unfocused leaves the button alone.
            if (recipientsView != null && recipientsView.hasFocus()) {
                recipientsView.post(new Runnable() {
                    @Override
                    public void run() {
                        directoryProgress.setVisibility(View.VISIBLE);
                        directoryButton.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }

        @Override
        public void onSearchFinished(int resultCount) {
            // The old footer is removed first so a repeated search never stacks two no-results
            // footers.
            removeNoResultsFooter();

            NewThreadActivity activity = activityRef.get();
            if (activity != null && activity.isActive() && recipientsView != null && recipientsView.hasFocus()) {
                directoryProgress.setVisibility(View.INVISIBLE);
                directoryButton.setVisibility(View.VISIBLE);

                // An empty result while LOADING means no text was typed, so the search is reset.
                // An empty result in RESULTS state shows a footer naming the typed text.
                if (recipientsView.getAdapter().getCount() == 0) {
                    if (recipientCompletionState == RECIPIENT_COMPLETION_LOADING) {
                        resetRecipientSearch();
                    } else {
                        showNoResults();
                    }
                }
            }
        }
    };

    private final DirectorySearchCallbacks.ResultsListener recipientResultsListener = new DirectorySearchCallbacks.ResultsListener() {

        @Override
        public void onResultSelected(final HCBase m) {
            clearCoachMarks();
            showProfile(m, true, null);
        }

        @Override
        public void onResultAdded(final HCBase m) {
            clearCoachMarks();
            // Posted so the typed query is cleared and the token added after the adapter's own
            // callback returns. The view's built-in popup is dismissed because results are shown
            // in dropdownList.
            recipientsView.post(new Runnable() {

                @Override
                public void run() {
                    recipientsView.clearCompletionText();

                    recipientsView.addToken(m);
                    recipientsView.dismissDropDown();
                }
            });
        }
    };

    private final TextWatcher recipientTextWatcher = new TextWatcher() {
        // Holds the text as it was before the current edit, so callbacks that leave the string
        // unchanged do not re-run the search.
        private String previousText;

        @Override
        public void afterTextChanged(Editable editable) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            previousText = s.toString();
        }

        @Override
        public void onTextChanged(final CharSequence s, int start, int before, int count) {
            final String text = s.toString();

            if (previousText == null || !previousText.equals(text)) {
                // Any typed character removes the coach marks for good. Deleting back to empty
                // leaves them removed.
                if (text.length() > 0) {
                    clearCoachMarks();
                }

                previousText = text;
                refreshRecipientSearch();
            }
        }
    };

    private final TokenEventListeners.TokenListener patientTokenListener = new TokenEventListeners.TokenListener() {

        // Keeps the patient field to a single token and refreshes the patient search after each
        // change.
        @Override
        public void onTokenAdded(Object token) {
            if (patientView != null) {
                patientView.clearComposingText();

                if (token instanceof PatientCompletionView.PlaceholderItem) {
                    // Placeholder items are discarded immediately and never become the selected
                    // patient.
                    patientView.removeToken(token);
                } else {
                    // Only one patient may be selected; drop the earlier one
                    if (patientView.getObjects().size() > 1) {
                        patientView.removeToken(patientView.getObjects().get(0));
                    } else {
                        // The first patient closes the search and unlocks send. When a second
                        // patient replaces the first, the removal path below handles the focus
                        // instead.
                        resetPatientSearch();
                        composer.setSendLocked(false);
                    }
                }
            }
        }

        @Override
        public void onTokenRemoved(final Object token) {
            if (patientView != null) {
                // Posted so it runs after the token is gone. An empty field gets its cursor back
                // and loses focus. A remaining token, such as the newer patient after a
                // replacement, moves focus to the subject.
                patientView.post(new Runnable() {

                    @Override
                    public void run() {
                        patientView.clearCompletionText();

                        if (patientView.isTokenListEmpty()) {
                            patientView.getText().clear();
                        }

                        if (patientView.getObjects().isEmpty()) {
                            patientView.setCursorVisible(true);
                            patientView.clearFocus();
                        } else {
                            subjectInput.requestFocus();
                        }

                        refreshPatientSearch();
                        composer.setSendLocked(false);
                    }
                });
            }
        }
    };

    private final TokenEventListeners.TokenClickListener patientClickListener = new TokenEventListeners.TokenClickListener() {

        @Override
        public void onTokenClicked(Object item) {
            handleTokenClick(item);
        }
    };

    private final DirectorySearchCallbacks.SearchListener patientSearchListener = new DirectorySearchCallbacks.SearchListener() {

        @Override
        public void onSearchStarted() {
            // As with recipients, progress is shown only while the patient field is focused.
            if (patientView != null && patientView.hasFocus()) {
                patientView.post(new Runnable() {
                    @Override
                    public void run() {
                        patientProgress.setVisibility(View.VISIBLE);
                        patientButton.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }

        @Override
        public void onSearchFinished(int resultCount) {
            NewThreadActivity activity = activityRef.get();
            if (activity != null && activity.isActive() && patientView != null && patientView.hasFocus()) {
                patientProgress.setVisibility(View.INVISIBLE);

                // The clear button is hidden when a patient token exists and nothing is typed,
                // since there is nothing to clear. Otherwise it stays visible.
                if (patientView.getObjects().size() != 0 && !patientView.hasCompletionText()) {
                    patientButton.setVisibility(View.INVISIBLE);
                } else {
                    patientButton.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    private final DirectorySearchCallbacks.ResultsListener patientResultsListener = new DirectorySearchCallbacks.ResultsListener() {

        @Override
        public void onResultAdded(final HCBase m) {
            clearCoachMarks();
            // The cursor is moved to the end first so the posted token is appended after any
            // existing content.
            patientView.setSelection(patientView.getText().length());

            patientView.post(new Runnable() {
                @Override
                public void run() {
                    patientView.clearCompletionText();

                    patientView.addToken(m);
                    patientView.dismissDropDown();
                }
            });
        }

        @Override
        public void onResultSelected(final HCBase m) {
            clearCoachMarks();
            // Opens the patient's details. The cast assumes patient results are HCPatient.
            showPatient((HCPatient) m, null);
        }
    };

    private final TextWatcher patientTextWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable editable) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(final CharSequence s, int start, int before, int count) {
            // A suppressed change is consumed once. The following edits trigger searches normally.
            if (suppressPatientWatch) {
                suppressPatientWatch = false;
            } else {
                refreshPatientSearch();
            }
        }
    };

    /**
     * Only clears the recipient view's token selection; the shared dropdown list is left as it is.
     */
    private void hideRecipientDropdown() {
        if (recipientsView != null) {
            recipientsView.clearTokenSelection();
        }
    }

    /**
     * Only clears the patient view's token selection; the shared dropdown list is left as it is.
     */
    private void hidePatientDropdown() {
        if (patientView != null) {
            patientView.clearTokenSelection();
        }
    }

    /**
     * Adds or removes the rule that places the scroll view above the composer container. params is
     * set to null when the rule is already in the wanted state, so setLayoutParams and a new
     * layout pass happen only on a real change. For example, show=true with no rule (anchor 0)
     * adds it, while show=true with a rule present does nothing.
     */
    private void updateListLayoutRules(boolean show) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)scrollView.getLayoutParams();

        int anchor = params.getRules()[RelativeLayout.ABOVE];

        if (show) {
            if (anchor == 0) {
                params.addRule(RelativeLayout.ABOVE, R.id.new_thread_composer_container);
            } else {
                params = null;
            }
        } else {
            if (anchor != 0) {
                params.removeRule(RelativeLayout.ABOVE);
            } else {
                params = null;
            }
        }

        if (params != null) {
            scrollView.setLayoutParams(params);
        }
    }

    private void removeNoResultsFooter() {
        if (noResultsFooter != null) {
            dropdownList.removeFooterView(noResultsFooter);
        }
    }

    private void showNoResults() {
        if (noResultsFooter == null) {
            noResultsFooter = getLayoutInflater().inflate(R.layout.no_results_footer, dropdownList, false);
        }

        if (noResultsFooter != null) {
            // The message includes the recipient's current completion text. The footer is added as
            // non-selectable, so tapping it does nothing.
            String text = getString(R.string.directory_search_no_results_short_msg, recipientsView.getCompletionText());
            TextView textView = noResultsFooter.findViewById(R.id.no_results_message);
            textView.setText(text);

            dropdownList.addFooterView(noResultsFooter, null, false);
        }
    }

    private void switchDropdownToRecipient() {
        // Comparing the tag by identity makes repeated calls free. Setting the tag before
        // updateViews is what switches the screen into recipient dropdown mode.
        if (dropdownList.getTag() == recipientsView) {
            return;
        }

        dropdownList.setAdapter(recipientsView.getAdapter());
        dropdownList.setTag(recipientsView);

        updateViews();
    }

    private void handleTokenClick(Object item) {
        // HCPatient is tested first, so patient tokens get patient options and any other HCBase
        // gets recipient options. Each acts only when its view reports tokens as clickable.
        if (item instanceof HCPatient) {
            if (patientView != null && patientView.isTokenClickable()) {
                showPatientOptions((HCPatient) item);
            }
        } else if (item instanceof HCBase) {
            if (recipientsView != null && recipientsView.isTokenClickable()) {
                showRecipientOptions((HCBase) item);
            }
        }
    }

    /**
     * Does nothing once the patient field layout is absent.
     */
    private void showPatientOptions(final HCPatient patient) {
        if (patientLayout == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(patient.getDisplayName());
        // Known patients get item 0 to view and item 1 to remove. For unknown patients item 0
        // falls through to the same removal code.
        builder.setItems(patient.isKnown() ? R.array.patient_profile_dialog_options : R.array.patient_profile_dialog_options_unknown, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        if (patient.isKnown()) {
                            hidePatientDropdown();
                            showPatient(patient, null);
                            break;
                        }
                        // "No" and Unknown options are the same.
                        // Falls through to removal...

                    case 1:
                        patientView.removeToken(patient);
                        // The patient is also removed from the object list directly, then
                        // afterPatientRemoved may swap the token field for plain text.
                        patientView.getObjects().remove(patient);
                        patientView.setCursorVisible(true);

                        afterPatientRemoved();
                        composer.setSendLocked(false);
                        break;
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                hidePatientDropdown();
                patientView.clearFocus();
            }
        });

        builder.create().show();
        hideKeyboard();
    }

    /**
     * Outside patient-centric messaging, removing the patient replaces the token field with the
     * plain text input, and from then on patientView is null.
     */
    private void afterPatientRemoved() {
        if (!viewModel.session.isPatientCentricMessaging()) {
            hidePatientField();
        }

        updateViews();
    }

    /**
     * The dialog title comes from the token's type. Roles use a different item list, but in both
     * lists item 0 opens the profile and item 1 removes the token.
     */
    private void showRecipientOptions(final HCBase item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final String title;
        boolean isRole = false;
        if (item instanceof HCProfile) {
            title = ((HCProfile) item).getFullName();
        } else if (item instanceof HCRecipientGroup) {
            title = ((HCRecipientGroup) item).getName();
        } else if (item instanceof HCRole) {
            title = ((HCRole) item).getName();
            isRole = true;
        } else {
            title = "";
        }

        builder.setTitle(title);

        builder.setItems(isRole ? R.array.recipient_service_dialog_options : R.array.recipient_profile_dialog_options, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        hideRecipientDropdown();
                        showProfile(item, true, null);
                        break;

                    case 1:
                        // The item is removed both as a token and from the object list, and send
                        // is unlocked so the composer re-checks isSendEnabled.
                        recipientsView.removeToken(item);
                        recipientsView.getObjects().remove(item);

                        composer.setSendLocked(false);
                        break;
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                hideRecipientDropdown();
            }
        });

        builder.create().show();
        hideKeyboard();
    }

    /**
     * OK reports true to the listener before the composer's camera flag and pending content are
     * cleared, and Cancel reports false. Dismissing the dialog without a button calls neither.
     */
    private void confirmDiscard(final DiscardConfirmListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.new_thread_dialog_discard_new_message));

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onResult(true);
                composer.cameraSelected = false;
                composer.clearPending(true);
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onResult(false);
            }
        });

        builder.create().show();
    }

    /**
     * The adapter filter is always updated. The posted step then picks the view: typed text shows
     * the loading dropdown, an empty field with no token shows recent patients, and an empty field
     * with a token closes the search.
     */
    private void refreshPatientSearch() {
        if (patientView != null) {
            CompletionAdapter adapter = (CompletionAdapter)patientView.getAdapter();
            adapter.updateFilter(patientView.getCompletionText());

            if (patientView.hasFocus()) {
                patientView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (patientView.hasCompletionText()) {
                            showPatientLoading();
                        } else{
                            if (patientView.isTokenListEmpty()) {
                                showPatientResults();
                            } else{
                                resetPatientSearch();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Only acts while the recipients field is focused. Typed text opens results, and an empty
     * field resets the search.
     */
    private void refreshRecipientSearch() {
        if (recipientsView != null && recipientsView.hasFocus()) {
            if (recipientsView.hasCompletionText()) {
                showRecipientResults();
            } else{
                resetRecipientSearch();
            }
        }
    }

    /**
     * Hides the token view and its button, then sets patientView to null so every null-checked
     * patient path goes quiet. The plain patientInput is shown in their place.
     */
    private void hidePatientField() {
        if (patientLayout == null) {
            return;
        }

        findViewById(R.id.newThreadPatientCompletionView).setVisibility(View.GONE);
        findViewById(R.id.patientButtonWrap).setVisibility(View.GONE);

        patientView = null;

        patientInput = findViewById(R.id.newThreadPatientInput);
        patientInput.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the state to NONE and detaches the dropdown adapter. The null tag makes updateViews
     * return to the composer layout.
     */
    private void resetRecipientSearch() {
        removeNoResultsFooter();
        recipientCompletionState = RECIPIENT_COMPLETION_NONE;
        dropdownList.setAdapter(null);
        dropdownList.setTag(null);
        recipientsView.clearCompletionText();

        updateViews();
    }

    /**
     * State becomes LOADING immediately, while the adapter switch and the directory search run on
     * the next loop pass. The view's own popup is dismissed because dropdownList shows the
     * results.
     */
    private void showRecipientLoading() {
        removeNoResultsFooter();

        recipientCompletionState = RECIPIENT_COMPLETION_LOADING;
        recipientsView.post(new Runnable() {

            @Override
            public void run() {
                switchDropdownToRecipient();
                recipientsView.startDirectorySearch();
                recipientsView.dismissDropDown();
            }
        });
    }

    /**
     * Same as loading, but without starting a directory search. Matching relies on the completion
     * text.
     */
    private void showRecipientResults() {
        removeNoResultsFooter();

        recipientCompletionState = RECIPIENT_COMPLETION_RESULTS;
        recipientsView.post(new Runnable() {

            @Override
            public void run() {
                switchDropdownToRecipient();
                recipientsView.dismissDropDown();
            }
        });
    }

    private void switchDropdownToPatient() {
        // Mirrors switchDropdownToRecipient, but for the patient view.
        if (dropdownList.getTag() == patientView) {
            return;
        }

        dropdownList.setAdapter(patientView.getAdapter());
        dropdownList.setTag(patientView);

        updateViews();
    }

    /**
     * Hides the clear button and detaches the dropdown. updateViews is posted so it runs after the
     * cleared text has been processed.
     */
    private void resetPatientSearch() {
        removeNoResultsFooter();

        patientButton.setVisibility(View.INVISIBLE);
        dropdownList.setAdapter(null);
        dropdownList.setTag(null);

        // Clearing the completion text must not trigger a new patient search
        suppressPatientWatch = true;
        patientView.clearCompletionText();
        patientView.post(new Runnable() {

            @Override
            public void run() {
                updateViews();
            }
        });
    }

    /**
     * An empty patient field with no token lists recent patients in the shared dropdown.
     */
    private void showPatientResults() {
        removeNoResultsFooter();

        patientButton.setVisibility(View.VISIBLE);
        patientView.post(new Runnable() {

            @Override
            public void run() {
                switchDropdownToPatient();
                patientView.showRecentPatients();
                patientView.dismissDropDown();
            }
        });
    }

    /**
     * Switches the dropdown to the patient adapter without loading recent patients. The typed text
     * drives the filter.
     */
    private void showPatientLoading() {
        removeNoResultsFooter();

        patientButton.setVisibility(View.VISIBLE);
        patientView.post(new Runnable() {

            @Override
            public void run() {
                switchDropdownToPatient();
                patientView.dismissDropDown();
            }
        });
    }

    /**
     * Called once a recipient is settled, whether directly or after a coverage choice. It returns
     * the field to search mode and, when the field is still focused, appends a space on the next
     * loop pass.
     */
    private void finishRecipientEntry() {
        // Go back to search for other recipients
        if (recipientsView != null) {
            refreshRecipientSearch();
            if (recipientsView != null && recipientsView.hasFocus()) {
                recipientsView.post(new Runnable() {
                    public void run() {
                        recipientsView.getText().append(" ");
                    }
                });
            }
        }

        composer.setSendLocked(false);
    }

    private void updateCoachMark() {
        // On the internal tab the recipient mark is shown and the external one hidden. On the
        // external tab it is the reverse, and the external mark is created on first use, anchored
        // to the number input.
        if (!isExternalTab()) {
            if (recipientCoachMark != null) {
                recipientCoachMark.showCoachMark();
            }

            if (externalCoachMark != null) {
                externalCoachMark.dismissIfShown();
            }
        } else {
            if (recipientCoachMark != null) {
                recipientCoachMark.dismissIfShown();
            }

            if (externalCoachMark == null) {
                externalCoachMark = CoachMarkManager.getInstance().createCoachMark(this,
                        recipientsInput, R.string.coach_mark_external_field, 3, 65537);
            }

            if (externalCoachMark != null) {
                externalCoachMark.showCoachMark();
            }
        }
    }

    /**
     * Removes both marks through the manager and sets them to null, so later show and dismiss
     * calls skip them.
     */
    private void clearCoachMarks() {
        if (recipientCoachMark != null) {
            CoachMarkManager.getInstance().removeCoachMark(this, recipientCoachMark);
            recipientCoachMark = null;
        }

        if (externalCoachMark != null) {
            CoachMarkManager.getInstance().removeCoachMark(this, externalCoachMark);
            externalCoachMark = null;
        }
    }

    /**
     * Runs only after the user confirms discarding. Selecting the tab programmatically fires
     * onTabSelected, which clears the fields of the tab being left.
     */
    private void switchTabWithConfirm(final boolean toExternal) {
        confirmDiscard(new DiscardConfirmListener() {

            @Override
            public void onResult(boolean confirmed) {
                if (confirmed) {
                    TabLayout.Tab tab = tabLayout.getTabAt(toExternal ? 1 : 0);
                    if (tab != null) {
                        tab.select();
                    }
                }
            }
        });
    }

    /**
     * The internal tab shows the directory token field and button, and the external tab shows the
     * number input and contacts button.
     */
    private void updateTabVisibility() {
        if (!isExternalTab()) {
            recipientsInput.setVisibility(View.GONE);
            contactsButton.setVisibility(View.GONE);

            recipientsView.setVisibility(View.VISIBLE);
            directoryButton.setVisibility(View.VISIBLE);
        } else {
            recipientsInput.setVisibility(View.VISIBLE);
            contactsButton.setVisibility(View.VISIBLE);

            recipientsView.setVisibility(View.GONE);
            directoryButton.setVisibility(View.GONE);
        }
    }

    /**
     * A short toast centred on the screen, used for validation messages in sendMessage.
     */
    private void showToast(int strResId) {
        Toast toast = Toast.makeText(this, strResId, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Stores the role as JSON text, which onCreate parses back with the HCRole string constructor.
     */
    public static void putRoleExtra(Intent intent, HCRole role) {
        intent.putExtra(EXTRA_ROLE, role.getJson_data().toString());
    }

    public static void putProfileExtra(Intent intent, HCProfile profile) {
        intent.putExtra(EXTRA_PROFILE_CUREATR, profile.getJson_data().toString());
    }

    public static void putPatientExtra(Intent intent, HCPatient patient) {
        intent.putExtra(EXTRA_PROFILE_PATIENT, patient.getJson_data().toString());
    }


    /**
     * Always false when the tab layout is not set up, so screens without external messaging behave
     * as internal.
     */
    private boolean isExternalTab() {
        return tabLayout != null && tabLayout.getSelectedTabPosition() == 1;
    }

    /**
     * True only when nothing would be lost. For example, on the internal tab with an empty
     * composer, no tokens, no patient and subject "Hi", it returns false and back asks for
     * confirmation. On the external tab the department is not checked.
     */
    private boolean canLeave() {
        boolean leaving = composer == null || !composer.hasContent();
        if (leaving) {
            if (!isExternalTab()) {
                leaving = !hasRecipientSelection() && !hasPatientInput();

                if (leaving) {
                    leaving = !hasSubjectText();
                }
            } else {
                leaving = recipientsInput == null || recipientsInput.getText().length() == 0;

                if (leaving) {
                    leaving = nameInput == null || nameInput.getText().length() == 0;
                }
            }
        }

        return leaving;
    }

    private boolean hasRecipientSelection() {
        return recipientsView != null && !recipientsView.isTokenListEmpty();
    }

    private boolean hasPatientInput() {
        // A patient counts either as a token or as typed text in the plain field, whichever is in
        // use.
        return (patientView != null && !patientView.isTokenListEmpty()) || (patientInput != null && patientInput.getText().length() > 0);
    }

    private boolean hasSubjectText() {
        return subjectInput != null && subjectInput.getText().length() > 0;
    }

    /**
     * Department is optional. Only the number and name must be non-empty.
     */
    private boolean canSendExternal() {
        return isExternalTab() && recipientsInput != null && recipientsInput.getText().length() > 0 &&
                nameInput != null && nameInput.getText().length() > 0;
    }

    /**
     * Chooses one of three layouts from the dropdown tag: recipient search, which shows only the
     * recipient row, patient search, which shows only the patient row, or the composer with the
     * fields of the current tab. In both dropdown layouts the composer is hidden and the scroll
     * view's anchor is released.
     */
    private void updateViews() {
        final boolean externalTab = isExternalTab();

        // Set the directory button background based on the recipient completion state
        directoryButton.setBackgroundResource(recipientCompletionState == RECIPIENT_COMPLETION_NONE ? 2131231107 : 2131231103);

        if (recipientsView != null && dropdownList.getTag() == recipientsView) {
            updateListLayoutRules(false);

            dropdownList.setVisibility(View.VISIBLE);
            composer.setVisibility(View.GONE);

            recipientsLayout.setVisibility(View.VISIBLE);
            if (nameLayout != null) {
                nameLayout.setVisibility(View.GONE);
            }
            if (departmentLayout != null) {
                departmentLayout.setVisibility(View.GONE);
            }
            if (patientLayout != null) {
                patientLayout.setVisibility(View.GONE);
            }

            if (subjectLayout != null) {
                subjectLayout.setVisibility(View.GONE);
            }
            // Early returns skip the trailing hide when there is no external layout. Otherwise
            // every case except the external composer ends by hiding externalLayout.
            if (externalLayout == null) {
                return;
            }

        } else if (patientView != null && dropdownList.getTag() == patientView) {
            updateListLayoutRules(false);

            dropdownList.setVisibility(View.VISIBLE);
            composer.setVisibility(View.GONE);

            recipientsLayout.setVisibility(View.GONE);
            if (nameLayout != null) {
                nameLayout.setVisibility(View.GONE);
            }
            if (departmentLayout != null) {
                departmentLayout.setVisibility(View.GONE);
            }
            if (patientLayout != null) {
                patientLayout.setVisibility(View.VISIBLE);
            }
            if (subjectLayout != null) {
                subjectLayout.setVisibility(View.GONE);
            }
            if (externalLayout == null) {
                return;
            }
        } else {
            updateListLayoutRules(true);

            dropdownList.setVisibility(View.GONE);
            composer.setVisibility(View.VISIBLE);

            if (externalTab) {
                recipientsLayout.setVisibility(View.VISIBLE);
                if (nameLayout != null) {
                    nameLayout.setVisibility(View.VISIBLE);
                }
                if (departmentLayout != null) {
                    departmentLayout.setVisibility(View.VISIBLE);
                }
                if (patientLayout != null) {
                    patientLayout.setVisibility(View.GONE);
                }
                if (subjectLayout != null) {
                    subjectLayout.setVisibility(View.GONE);
                }
                if (externalLayout != null) {
                    externalLayout.setVisibility(View.VISIBLE);
                }
                return;
            } else {
                recipientsLayout.setVisibility(View.VISIBLE);
                if (nameLayout != null) {
                    nameLayout.setVisibility(View.GONE);
                }
                if (departmentLayout != null) {
                    departmentLayout.setVisibility(View.GONE);
                }
                if (patientLayout != null) {
                    patientLayout.setVisibility(View.VISIBLE);
                }
                if (subjectLayout != null) {
                    subjectLayout.setVisibility(View.VISIBLE);
                }
                if (externalLayout == null) {
                    return;
                }
            }

        }

        externalLayout.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Leaves at once when nothing would be lost. Otherwise it leaves only after the discard
        // dialog is confirmed.
        if (canLeave()) {
            hideKeyboard();
            super.onBackPressed();
        } else {
            confirmDiscard(new DiscardConfirmListener() {

                @Override
                public void onResult(boolean confirmed) {
                    if (confirmed) {
                        hideKeyboard();
                        NewThreadActivity.super.onBackPressed();
                    }
                }
            });
        }
    }

    /**
     * The patient button always closes the patient search and clears its text.
     */
    public void onClickPatientButton(View v) {
        resetPatientSearch();
    }

    public void onClickRecipientButton(View v) {
        clearCoachMarks();

        // Toggles the search: NONE focuses the field and starts a directory search, and either
        // open state closes it.
        switch (recipientCompletionState) {
            case RECIPIENT_COMPLETION_NONE:
                if (recipientsView != null) {
                    recipientsView.requestFocus();
                    showRecipientLoading();
                }
                break;

            case RECIPIENT_COMPLETION_LOADING:
            case RECIPIENT_COMPLETION_RESULTS:
                resetRecipientSearch();
                break;
        }
    }

    public void onClickContactsButton(View v) {
        // Opens the phone contact picker. Request code 11 is matched in onActivityResult.
        Intent intent = new Intent(Intent.ACTION_PICK,
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(intent, 11);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.logDebug(TAG, "onCreate: %s", this);
        // Stops here when the base class has already chosen to finish, before any views are set
        // up.
        if (isFinishing()) {
            return;
        }

        viewModel = new ViewModelProvider(this).get(NewThreadViewModel.class);

        // The secure flag is set before the content view so screenshots and previews are blocked
        // from the first frame.
        if (SessionManager.getCurrent().isScreenshotDisabled()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.new_thread);

        // Set toolbar title
        setupToolbar(R.string.title_new_thread, true);

        if (savedInstanceState != null) {
            firstLoad = savedInstanceState.getBoolean(SAVED_IS_FIRST_LOAD);
            dropdownListState = savedInstanceState.getParcelable(SAVED_DROPDOWN_LIST_STATE);
            recipientCompletionState = savedInstanceState.getInt(SAVED_RECIPIENT_COMPLETION_STATE);
            alertedIds = savedInstanceState.getStringArrayList(SAVED_ALERTED_IDS);
        }

        // Create an empty list if necessary
        if (alertedIds == null) {
            alertedIds = new ArrayList<>();
        }

        // A restored patient token forces the patient field to be rebuilt after recreation, even
        // outside patient-centric messaging.
        final boolean hasPatientToken = savedInstanceState != null && savedInstanceState.getBoolean(SAVED_HAS_PATIENT_TOKEN);

        // Start tab layout
        if (viewModel.session.isExternalMessagingEnabled() && viewModel.session.isInstitutionExternalMessagingAllowed()) {
            tabLayout = findViewById(R.id.new_thread_tab_layout);
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // The order matters: clearInputs reads the newly selected tab and clears the
                    // fields of the one just left, before visibility and the layout are updated.
                    updateCoachMark();

                    clearInputs();

                    // Update tab composition and close any open dropdown
                    updateTabVisibility();
                    // An open dropdown is closed only when moving to the external tab, where the
                    // token views are hidden.
                    if (isExternalTab() && dropdownList.getTag() != null) {
                        if (dropdownList.getTag() == recipientsView) {
                            resetRecipientSearch();
                        } else if (dropdownList.getTag() == patientView) {
                            resetPatientSearch();
                        }
                    }

                    composer.setSendLocked(false);
                    composer.setCompactMode(isExternalTab());

                    updateViews();

                    hideKeyboard();
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    // Reselecting a tab only refreshes which inputs are visible; no fields are
                    // cleared.
                    updateTabVisibility();
                }
            });

            // Ask for confirmation before switching tabs while there is unsaved input
            if(tabLayout.getChildCount() ==1) {
            	 View childTabLayout = tabLayout.getChildAt(0);
            	 if(childTabLayout instanceof ViewGroup) {
            		 ViewGroup firstChild = (ViewGroup)childTabLayout;
            		 if(2 ==firstChild.getChildCount()) {

            			 final View tab1 = firstChild.getChildAt(0);
            			 tab1.setOnTouchListener(new View.OnTouchListener(){

            				@SuppressLint("ClickableViewAccessibility")
            				@Override
            				public boolean onTouch(View v, MotionEvent event) {
            					if(1 == tabLayout.getSelectedTabPosition() && event.getActionMasked() ==MotionEvent.ACTION_UP) {
            						if(canLeave()) {
            							return false;
            						}else {
            							switchTabWithConfirm(false);
            							return true;
            						}
            					}
            					return false;
            				}

            			 });

            			 final View tab2 = firstChild.getChildAt(1);
            			 tab2.setOnTouchListener(new View.OnTouchListener() {

            				@SuppressLint("ClickableViewAccessibility")
            				@Override
            				public boolean onTouch(View v, MotionEvent event) {
            					if(0 == tabLayout.getSelectedTabPosition() && event.getActionMasked() ==MotionEvent.ACTION_UP) {
            						if(canLeave()) {
            							return false;
            						}else {
            							switchTabWithConfirm(true);
            							return true;
            						}
            					}
            					return false;
            				}

            			});

            		 }
            	 }
            }
        } else {
            findViewById(R.id.new_thread_tab_layout).setVisibility(View.GONE);
        }

        // Initialize views
        scrollView = findViewById(R.id.new_thread_scroll_view);

        recipientsLayout = findViewById(R.id.newThreadRecipientsLayout);
        recipientsView = findViewById(R.id.newThreadRecipientsCompletionView);
        // External-only views stay null without tabs, and later code null-checks them.
        if (tabLayout != null) {
            recipientsInput = findViewById(R.id.newThreadRecipientsInput);
            contactsButton = findViewById(R.id.newThreadContactsButton);
        } else {
            findViewById(R.id.newThreadRecipientsInput).setVisibility(View.GONE);
            findViewById(R.id.newThreadContactsButton).setVisibility(View.GONE);
        }

        directoryButton = findViewById(R.id.newThreadDirectoryButton);
        directoryProgress = findViewById(R.id.newThreadDirectoryProgress);

        recipientsView.setTokenListener(recipientTokenListener);
        recipientsView.setTokenClickListener(recipientClickListener);
        recipientsView.setSearchListener(recipientSearchListener);
        recipientsView.setResultsListener(recipientResultsListener);
        recipientsView.setDisplayStatusTypeText(true);
        recipientsView.setIncludeAPIUsers(true);

        recipientsView.setHint(viewModel.session.isRoleEnabled() ? R.string.new_thread_to_hint_name_service : R.string.new_thread_to_hint_name);
        recipientsView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    onComposerFocusedHelper();
                }
            }
        });

        if (tabLayout != null) {
            nameLayout = findViewById(R.id.newThreadNameLayout);
            nameInput = findViewById(R.id.newThreadNameInput);

            departmentLayout = findViewById(R.id.newThreadDepartmentLayout);
            departmentInput = findViewById(R.id.newThreadDepartmentInput);
        } else {
            findViewById(R.id.newThreadNameLayout).setVisibility(View.GONE);
            findViewById(R.id.newThreadDepartmentLayout).setVisibility(View.GONE);
        }

        patientLayout = findViewById(R.id.newThreadPatientLayout);

        final Intent data = getIntent();
        // Because && binds tighter than ||, the patient field is set up when messaging is
        // patient-centric, when the first load carries a patient extra, or when a patient token
        // was saved.
        if (viewModel.session.isPatientCentricMessaging() || firstLoad && data.hasExtra(EXTRA_PROFILE_PATIENT) || hasPatientToken) {
            patientView = findViewById(R.id.newThreadPatientCompletionView);
            patientButton = findViewById(R.id.newThreadPatientButton);
            patientProgress = findViewById(R.id.newThreadPatientProgress);

            patientView.setTokenListener(patientTokenListener);
            patientView.setTokenClickListener(patientClickListener);
            patientView.setSearchListener(patientSearchListener);
            patientView.setResultsListener(patientResultsListener);
            patientView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // With no patient yet, gaining focus opens the search and the keyboard. With a
                    // patient present, any focus change hides the cursor and closes the search.
                    if (patientView.getObjects().isEmpty()) {
                        if (hasFocus) {
                            showPatientLoading();

                            onComposerFocusedHelper();
                        }
                    } else {
                        patientView.setCursorVisible(false);
                        resetPatientSearch();
                    }
                }
            });
        } else {
            hidePatientField();
        }
        subjectLayout = findViewById(R.id.newThreadSubjectLayout);
        subjectInput = findViewById(R.id.newThreadSubjectInput);

        if (tabLayout != null) {
            externalLayout = findViewById(R.id.new_thread_external_layout);
        } else {
            findViewById(R.id.new_thread_external_layout).setVisibility(View.GONE);
        }

        // Initialize MessageComposer
        composer = findViewById(R.id.new_thread_composer_view);
        messageInput = findViewById(R.id.composerMessageEditText);

        // The draft thread lives in the ViewModel, so its pending attachments survive recreation.
        composer.bindThread(viewModel.draftThread, false);
        composer.setSendListener(this);
        composer.setKeyboardListener(this);
        composer.setTouchListener(this);
        composer.setVisibilityListener(this);

        // Limit the message input height once, after the first layout pass
        final View decor = getWindow().getDecorView().findViewById(android.R.id.content);
        if (decor != null) {
            decor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // On the first layout pass the root height minus the content view height
                    // becomes the message input's maximum height. For example, 2000 minus 1700
                    // gives 300. The listener then removes itself so this runs once.
                    int keyBoardHeight = decor.getRootView().getHeight() - decor.getHeight();
                    if (messageInput != null) {
                        messageInput.setMaxHeight(keyBoardHeight);
                    }

                    decor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }

        // Dropdown list for completion results
        dropdownList = findViewById(R.id.new_thread_dropdown_list_view);

        activityRef = new WeakReference<NewThreadActivity>(this);

        // Initialize based on saved state
        if (savedInstanceState != null) {
            // Select tab
            if (tabLayout != null) {
                // Selecting the saved tab fires onTabSelected, or onTabReselected when it is
                // already the selected tab, which updates visibility.
                int tabSelection = savedInstanceState.getInt(SAVED_TAB_SELECTION);

                TabLayout.Tab tab = tabLayout.getTabAt(tabSelection);
                if (tab != null) {
                    tab.select();
                }
            }
        } else {
            // Otherwise run tab updates
            if(tabLayout !=null) {
                updateTabVisibility();
            }
        }

        composer.setSendLocked(false);
        // Compact mode follows the current tab, matching what onTabSelected sets later.
        composer.setCompactMode(isExternalTab());

        if (messageInput != null) {
            // Each monitored field shows the same copy-paste dialog when a paste is blocked.
            // Failures to show it are printed and otherwise ignored.
            messageInput.setUpdateListener(new HCMonitorEditText.UpdateListener() {
                @Override
                public void onPasteBlocked() {
                    try {
                        ThreadFragment.CopyPasteDialog copyPasteDisabledDialog = CopyPasteDisabledDialog.newInstance();
                        copyPasteDisabledDialog.show(getSupportFragmentManager(), "dialog");
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        if (subjectInput != null) {
            subjectInput.setUpdateListener(new HCMonitorEditText.UpdateListener() {
                @Override
                public void onPasteBlocked() {
                    try {
                        ThreadFragment.CopyPasteDialog copyPasteDisabledDialog = CopyPasteDisabledDialog.newInstance();
                        copyPasteDisabledDialog.show(getSupportFragmentManager(), "dialog");
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        if (nameInput != null) {
            nameInput.setUpdateListener(new HCMonitorEditText.UpdateListener() {
                @Override
                public void onPasteBlocked() {
                    try {
                        ThreadFragment.CopyPasteDialog copyPasteDisabledDialog = CopyPasteDisabledDialog.newInstance();
                        copyPasteDisabledDialog.show(getSupportFragmentManager(), "dialog");
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        if (departmentInput != null) {
            departmentInput.setUpdateListener(new HCMonitorEditText.UpdateListener() {
                @Override
                public void onPasteBlocked() {
                    try {
                        ThreadFragment.CopyPasteDialog copyPasteDisabledDialog = CopyPasteDisabledDialog.newInstance();
                        copyPasteDisabledDialog.show(getSupportFragmentManager(), "dialog");
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        
        boolean hasExtras = false;
        // Extras apply only on first load with no recipients yet, so recreation does not add them
        // twice. Each addToken goes through recipientTokenListener, which can raise the
        // inactive-user or coverage dialogs.
        if (firstLoad && recipientsView != null && recipientsView.getObjects().isEmpty()) {
            if (data.hasExtra(EXTRA_PROFILE_CUREATR)) {
                final HCProfile profile = new HCProfile(data.getStringExtra(EXTRA_PROFILE_CUREATR));
                recipientsView.addToken(profile);

                hasExtras = true;
            }

            if (data.hasExtra(EXTRA_ROLE)) {
                final HCRole role = new HCRole(data.getStringExtra(EXTRA_ROLE));
                recipientsView.addToken(role);

                hasExtras = true;
            }

            if (data.hasExtra(EXTRA_RECIPIENT_LIST)) {
                ArrayList<String> recipients = data.getStringArrayListExtra(EXTRA_RECIPIENT_LIST);
                if (recipients != null) {
                    for (String recipient : recipients) {
                        recipientsView.addToken(new HCProfile(recipient));
                    }
                }

                hasExtras = true;
            }
        }


        // The patient extra becomes the single patient token, but only when the patient field was
        // set up above.
        if (firstLoad && patientView != null && patientView.getObjects().isEmpty()) {
            if (data.hasExtra(EXTRA_PROFILE_PATIENT)) {
                final HCPatient patient = new HCPatient(data.getStringExtra(EXTRA_PROFILE_PATIENT));
                patientView.addToken(patient);
            }
        }

        // Start coach mark
        if (!hasExtras) {
            recipientCoachMark = CoachMarkManager.getInstance().createCoachMark(this,
                    recipientsView, R.string.coach_mark_to_field, 1, 65537);
            if (recipientCoachMark != null) {
                dropdownList.setOnScrollListener(new ListView.OnScrollListener() {

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    }

                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        if (scrollState != SCROLL_STATE_IDLE) {
                            clearCoachMarks();
                        }
                    }
                });
            }
        }
    }

    /**
     * Called from onTabSelected after the switch, so isExternalTab already reflects the new tab.
     * Arriving on internal clears the external fields, and arriving on external clears the tokens,
     * the patient and the subject.
     */
    private void clearInputs() {
        // Clear the fields of the tab that is no longer selected
        if (!isExternalTab()) {
            recipientsInput.setText("");
            nameInput.setText("");

            departmentInput.setText("");
        } else {
            recipientsView.clearTokens();
            if (patientView != null) {
                patientView.clearTokens();
            } else if (patientInput != null) {
                patientInput.setText("");
            }

            subjectInput.setText("");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogHelper.logDebug(TAG, "onPause: %s", this);


        // Watchers are detached here and attached again in onResume, so each is registered exactly
        // once while the screen is in the foreground.
        if (recipientsInput != null) {
            recipientsInput.removeTextChangedListener(recipientWatcher);
        }
        if (recipientsView != null) {
            recipientsView.removeTextChangedListener(recipientTextWatcher);
        }
        if (nameInput != null) {
            nameInput.removeTextChangedListener(recipientWatcher);
        }
        if (departmentInput != null) {
            departmentInput.removeTextChangedListener(recipientWatcher);
        }

        if (patientView != null) {
            patientView.removeTextChangedListener(patientTextWatcher);
        }
        if (subjectInput != null) {
            subjectInput.removeTextChangedListener(subjectWatcher);
        }

        if (composer != null) {
            // The composer's pending draft is saved whenever the screen leaves the foreground.
            composer.savePendingState();
        }

        if (recipientCoachMark != null) {
            recipientCoachMark.dismissIfShown();
        }

        if (externalCoachMark != null) {
            externalCoachMark.dismissIfShown();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Permission results go to the composer, which owns the request codes.
        if (composer != null) {
            composer.handlePermissionResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The composer sees every result first, since it handles its own request codes.
        if (composer != null) {
            composer.handleActivityResult(requestCode, resultCode, data);
        }

        // Code 5000 only logs an analytics event. Code 11 is the contact picker started by
        // onClickContactsButton.
        if (requestCode == 5000) {
            Analytics.logEvent("User_Added_Attachment");
        } else if (requestCode == 11 && resultCode == RESULT_OK) {
            // Get the URI and query the content provider for the phone number and name
            Uri contactUri = data.getData();

            if (contactUri != null) {
                String[] projection = new String[]{Phone.NUMBER, Phone.DISPLAY_NAME};

                // Only the number and display name columns are read, from the first row. A missing
                // row leaves both null, and the fields keep their current text.
                Cursor cursor = getContentResolver().query(contactUri, projection, null, null, null);
                String number = null;
                String name = null;

                if (cursor != null) {
                    // Verify that the cursor contains at least one result
                    if (cursor.moveToFirst()) {
                        int columnNumber = cursor.getColumnIndex(Phone.NUMBER);
                        int columnName = cursor.getColumnIndex(Phone.DISPLAY_NAME);
                        number = cursor.getString(columnNumber);
                        name = cursor.getString(columnName);

                    }
                    // Always close the cursor when done!
                    cursor.close();
                }

                if (!TextUtils.isEmpty(number)) {
                    recipientsInput.setText(number);
                }

                if (!TextUtils.isEmpty(name)) {
                    nameInput.setText(name);
                }

                // Focus the message input if the message is empty
                if (!composer.hasContent()) {
                    composer.focusInput();
                }
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogHelper.logDebug(TAG, "onResume: %s", this);

        if (recipientsInput != null) {
            // Watchers are attached before firstLoad's programmatic focus, so that focus change
            // and later edits reach them.
            recipientsInput.addTextChangedListener(recipientWatcher);
        }

        if (recipientsView != null) {
            recipientsView.addTextChangedListener(recipientTextWatcher);
        }
        if (nameInput != null) {
            nameInput.addTextChangedListener(recipientWatcher);
        }

        if (departmentInput != null) {
            departmentInput.addTextChangedListener(recipientWatcher);
        }

        if (patientView != null) {
            patientView.addTextChangedListener(patientTextWatcher);
        }

        if (subjectInput != null) {
            subjectInput.addTextChangedListener(subjectWatcher);
        }

        // Focus Auto-Complete List on first load
        if (firstLoad && recipientsView != null && !isExternalTab()) {
            recipientsView.requestFocus();
            recipientCompletionState = RECIPIENT_COMPLETION_LOADING;
        }
        firstLoad = false;

        updateViews();

        if (!isExternalTab()) {
            if (recipientsView != null && recipientsView.hasFocus()) {
                // Delayed 20 ms so the restored focus is in place first. The saved completion
                // state reopens the matching dropdown, and any saved scroll position is applied
                // once and then cleared.
                recipientsView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (recipientCompletionState != RECIPIENT_COMPLETION_NONE) {
                            if (recipientCompletionState == RECIPIENT_COMPLETION_LOADING) {
                                showRecipientLoading();
                            } else if (recipientCompletionState == RECIPIENT_COMPLETION_RESULTS) {
                                showRecipientResults();
                            }

                            onComposerFocusedHelper();
                        }

                        if (dropdownListState != null) {
                            dropdownList.onRestoreInstanceState(dropdownListState);
                            dropdownListState = null;
                        }
                    }

                }, 20);
            } else if (patientView != null && patientView.hasFocus()) {
                patientView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // An empty patient field reopens its search and restores the scroll
                        // position. A field with a token only shows the keyboard.
                        if (patientView.isTokenListEmpty()) {
                            showPatientLoading();
                            onComposerFocusedHelper();

                            if (dropdownListState == null) {
                                return;
                            }

                            dropdownList.onRestoreInstanceState(dropdownListState);
                        } else {
                            onComposerFocusedHelper();
                        }

                        dropdownListState = null;
                    }
                }, 20);
            }

            if (recipientCoachMark != null) {
                recipientCoachMark.showCoachMark();
            }
        } else {
            if (externalCoachMark != null) {
                externalCoachMark.showCoachMark();
            }
        }
    }

    /**
     * Converts each token with HCRecipient.from and skips any that return null. With no tokens the
     * list is empty, and sendMessage refuses to send.
     */
    private List<HCRecipient> collectRecipients() {
        List<HCRecipient> recipients = new ArrayList<>();
        for (Object item : recipientsView.getObjects()) {
            HCRecipient recipient = HCRecipient.from(item);
            if (recipient != null) {
                recipients.add(recipient);
            }
        }

        return recipients;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogHelper.logDebug(TAG, "onSaveInstanceState: %s", this);

        outState.putBoolean(SAVED_IS_FIRST_LOAD, firstLoad);

        // The dropdown scroll position is saved even when no list is open. onResume applies it
        // only when it restores a search.
        outState.putParcelable(SAVED_DROPDOWN_LIST_STATE, dropdownList.onSaveInstanceState());
        outState.putInt(SAVED_RECIPIENT_COMPLETION_STATE, recipientCompletionState);

        outState.putStringArrayList(SAVED_ALERTED_IDS, alertedIds);

        if (tabLayout != null) {
            outState.putInt(SAVED_TAB_SELECTION, tabLayout.getSelectedTabPosition());
        }

        // The flag is set only when the first patient object is an HCPatient, which lets onCreate
        // rebuild the patient field.
        if (patientView != null && !patientView.getObjects().isEmpty() && patientView.getObjects().get(0) instanceof HCPatient) {
            outState.putBoolean(SAVED_HAS_PATIENT_TOKEN, true);
        }
    }

    @Override
    public boolean isSendForced() {
        // Always false: the composer's send state follows isSendEnabled.
        return false;
    }

    @Override
    public boolean isSendEnabled() {
        // The internal tab needs at least one recipient token. The external tab needs both a
        // number and a name.
        if (!isExternalTab()) {
            return recipientsView != null && recipientsView.getObjects().size() > 0;
        } else {
            return canSendExternal();
        }
    }

    @Override
    public void onRecordingStarted() {
        // Scrolls to the bottom on the next loop pass and again 400 ms later.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, scrollView.getBottom());
            }
        });

        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, scrollView.getBottom());
            }
        }, 400);
    }

    @Override
    public void onRecordPressed() {
        // Scrolling is disabled while record is held and enabled again on release.
        scrollView.setScrollingEnabled(false);
    }

    @Override
    public void onRecordReleased() {
        scrollView.setScrollingEnabled(true);
    }

    @Override
    public void onSendRequested(boolean withText) {
        // The withText flag is ignored; the body is always read from the message input.
        sendMessage(messageInput.getText().toString());
    }

    @Override
    public void onKeyboardHide() {
        if (messageInput != null) {
            // Posted so the keyboard is hidden after the input has finished its own handling.
            messageInput.post(new Runnable() {
                @Override
                public void run() {
                    hideKeyboard();
                }
            });
        }
    }

    @Override
    public void onReplaceWithCoverage(DialogFragment dialog) {
        // Replace the original profile with its coverage profile
        recipientsView.removeToken(pendingProfile);
        recipientsView.addToken(pendingProfile.getCoverageProfile(viewModel.session));

        finishRecipientEntry();
        alertedIds.add(pendingProfile.get_id());
    }

    @Override
    public void onAddCoverage(DialogFragment dialog) {
        // Add the coverage profile next to the original profile
        recipientsView.addToken(pendingProfile.getCoverageProfile(viewModel.session));

        finishRecipientEntry();
        alertedIds.add(pendingProfile.get_id());

    }

    @Override
    public void onCoverageRemoved(DialogFragment dialog) {
        // Remove the original profile
        recipientsView.removeToken(pendingProfile);
    }

    @Override
    public void onKeepOriginal(DialogFragment dialog) {
        // Keep the original profile
        finishRecipientEntry();
        alertedIds.add(pendingProfile.get_id());
    }

    private void sendMessage(String bodyText) {
        // Pending attachments go with either kind of message.
        ArrayList<HCAttachment> attachments = viewModel.draftThread.getPendingAttachments();

        if (!isExternalTab()) {
            List<HCRecipient> recipients = collectRecipients();

            // Checked in this order: at least one recipient, then text or attachments, then
            // attachments finished saving. The first failure shows a toast and sends nothing.
            if (recipients.size() == 0) {
                showToast(R.string.new_thread_enter_recipients_message);
                return;
            }

            // Validations
            if (bodyText.trim().length() == 0 && viewModel.draftThread.getPendingAttachments().size() == 0) {
                showToast(R.string.new_thread_enter_message_message);
                return;
            }

            if (composer.allAttachmentsSaved() == false) {
                showToast(R.string.new_thread_wait_for_attachments_message);
                return;
            }

            String patientId = null;
            String patientName = null;

            // The patient comes from the first token when the token field is in use, or from the
            // plain text field otherwise. With an empty token field both stay null.
            if (patientView != null) {
                if (!patientView.getObjects().isEmpty()) {
                    final HCPatient patient = (HCPatient) patientView.getObjects().get(0);
                    patientId = patient.get_id();
                    patientName = patient.getName();
                }
            } else {
                patientName = patientInput.getText().toString();
            }

            String subject = subjectInput.getText().toString();
            final boolean urgent = composer.isUrgent();

            // The progress indicator and the disabled composer stay until SendMessageCallback
            // answers.
            showProgress(R.string.new_thread_sending);
            composer.setEnabled(false);

            if (isExternalTab()) {
                return;
            }

            ServerApi.getInstance().sendMessage(this, recipients, patientId, patientName,
                    null, null, subject, bodyText, urgent, attachments, new SendMessageCallback());

            Analytics.logEvent("New_Thread_Message_Sent");
        } else {
            // External messaging
            String mobile_number = recipientsInput.getText().toString();
            if (mobile_number.trim().length() == 0) {
                showToast(R.string.new_thread_enter_mobile_number);
                return;
            }

            String recipient_name = nameInput.getText().toString();
            if (recipient_name.trim().length() == 0) {
                showToast(R.string.new_thread_enter_external_name);
                return;
            }

            String department = departmentInput.getText().toString();

            showProgress(R.string.new_thread_sending);
            composer.setEnabled(false);

            ServerApi.getInstance().sendPhoneMessage(this, department, mobile_number, recipient_name,
                    bodyText, attachments, new SendMessageCallback());

            Analytics.logEvent("New_External_Message_Sent");
        }
    }

    /**
     * A Pair reply carries a success flag and a message to show in a dialog. Any other reply
     * counts as plain success and closes the screen with RESULT_OK.
     */
    private class SendMessageCallback implements ApiRequestCallback {

        @Override
        public void apiRequestSucceeded(Object response) {
            // Replies that arrive after the activity is inactive are dropped without touching
            // views.
            if (!isActive()) {
                return;
            }

            hideProgress();
            composer.setEnabled(true);

            // Message sent, clear the draft and the subject line
            if (!(response instanceof Pair<?, ?>) || (boolean) ((Pair<?, ?>) response).first) {
                composer.clearPending(true);
                subjectInput.setText("");
            }

            if (response instanceof Pair<?, ?>) {
                Pair<?, ?> alert = (Pair<?, ?>) response;
                final String alertMessage = (String) alert.second;
                final boolean success = (boolean) alert.first;

                AlertDialog.Builder builder = new AlertDialog.Builder(NewThreadActivity.this);
                builder.setTitle(success ? "Message sent" : "Message error");
                builder.setMessage(alertMessage);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Only a successful send closes the screen. After an error the dialog just
                        // closes and the composer stays usable.
                        if (success) {
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                });

                builder.create().show();
            } else {
                setResult(RESULT_OK);
                finish();
            }
        }

        @Override
        public void apiRequestFailed(Exception exception) {

            if (!isActive()) {
                return;
            }

            // The composer is enabled again and a fixed title is shown; the exception's details
            // are not displayed.
            hideProgress();
            composer.setEnabled(true);

            AlertDialog.Builder builder = new AlertDialog.Builder(NewThreadActivity.this);
            builder.setTitle("Sending Failed");
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.create().show();
        }

    }

    @Override
    public void onComposerFocused() {
        if (messageInput != null) {
            // Posted so the keyboard request runs after the focus change completes.
            messageInput.post(new Runnable() {
                @Override
                public void run() {
                    handleComposerFocused();
                }
            });
        }
    }

    // The recipient or patient field has the focus: show the soft keyboard for it
    private void onComposerFocusedHelper() {
        View focused = getCurrentFocus();
        if (focused != null) {
            showKeyboard(focused);
        }
    }

    // The message input has the focus: show the soft keyboard for it
    private void handleComposerFocused() {
        showKeyboard(messageInput);
    }

    /**
     * Both values are created once per ViewModel and so survive recreation. requireCurrent demands
     * an active session when the model is created.
     */
    public static class NewThreadViewModel extends ViewModel {

        final SessionManager session = SessionManager.requireCurrent();
        final HCThread draftThread = new HCThread();
    }

    /**
     * Plain launch intent. Recipients and the patient are added to it with the put*Extra helpers.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, NewThreadActivity.class);
    }

    /**
     * Builds a dialog saying copy and paste are disabled; it can't be cancelled by back or an
     * outside tap, and OK closes it.
     */
    public static class CopyPasteDisabledDialog extends DialogFragment {

        static ThreadFragment.CopyPasteDialog newInstance() {
            return new ThreadFragment.CopyPasteDialog();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            builder.setMessage(R.string.alert_copy_paste_disabled)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            return builder.create();
        }
    }

}
