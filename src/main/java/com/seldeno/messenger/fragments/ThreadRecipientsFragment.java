/*
 * Lets the user pick more people to add to an existing thread and sends the enlarged recipient
 * list to the server. onCreate loads the thread from the session by the id in the arguments;
 * without a thread the view is not built and setup is skipped. onResume rebuilds the list of
 * current recipients. That list hides them from search suggestions through the filter and also
 * seeds the list sent on save. A save starts from the keyboard's done action or from
 * trySaveAndExit, and on success it either finishes the activity or moves to the thread options
 * screen.
 */
package com.seldeno.messenger.fragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.seldeno.messenger.data.models.HCBase;
import com.seldeno.messenger.data.models.HCRecipient;
import com.seldeno.messenger.data.models.HCRole;
import com.seldeno.messenger.data.models.HCThread;
import com.seldeno.messenger.ui.BaseDialogFragment;
import com.seldeno.messenger.util.Analytics;
import com.seldeno.messenger.util.LogHelper;
import com.amsconnectapp.messenger.R;

import java.util.ArrayList;

import unnamed.ApiRequestCallback;
import unnamed.DirectorySearchCallbacks;
import unnamed.ServerApi;

/**
 * Allows users to add recipients to an existing thread.
 */

public class ThreadRecipientsFragment extends RecipientPickerFragment {

    private HCThread thread;
    private ArrayList<HCBase> recipients;

    /**
     * Drops any search result already in the thread, using the recipients list built in onResume;
     * contains relies on HCBase equality.
     */
    private final DirectorySearchCallbacks.FilterListener filter = new DirectorySearchCallbacks.FilterListener() {
        @Override
        public boolean shouldFilter(HCBase base) {
            return recipients.contains(base);
        }
    };

    public static ThreadRecipientsFragment newInstance(String threadId) {
        LogHelper.logDebug("ThreadRecipientsFragment", "newInstance");

        ThreadRecipientsFragment fragment = new ThreadRecipientsFragment();
        Bundle args = new Bundle();
        args.putString("EXTRA_THREAD_ID", threadId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogHelper.logDebug("ThreadRecipientsFragment", "onActivityCreated: %s", this);

        if (!isAttachedAndActive() || thread == null)
            return;

        completionView.setFilterListener(filter);
        // For external threads the picker ignores role and group entries.
        if (thread.isExternal()) {
            completionView.setIgnoreRoles(true);
            completionView.setIgnoreGroups(true);
        }
        completionView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done saves but stays in the activity, moving on to the thread options screen;
                // returning false leaves the default editor handling in place.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    saveRecipients(false);
                }
                return false;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.logDebug("ThreadRecipientsFragment", "onCreate: %s", this);

        String threadId = requireArguments().getString("EXTRA_THREAD_ID");
        thread = userSession.getThread(threadId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning no view leaves the fragment without UI; onActivityCreated also returns early
        // on a null thread.
        if (thread == null) {
            LogHelper.logEncoded("ThreadRecipientsFragment", "fragment missing parameters");
            return null;
        }

        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            TextView txtLabel = (TextView) view.findViewById(R.id.recipients_label);
            txtLabel.setText(R.string.thread_recipients_label);
        }

        return view;
    }

    @Override
    protected void showProfileDetail(HCBase recipient) {
        Analytics.logEvent(recipient instanceof HCRole ? "View_Role_from_Search" : "View_User_from_Search");
        getActivityHost().showProfile(recipient, true, thread);
    }

    @Override
    public void onResume() {
        super.onResume();
        LogHelper.logDebug("ThreadRecipientsFragment", "onResume: %s", this);
        recipients = new ArrayList<>();
        if (thread != null)
            recipients.addAll(thread.getRecipientsWithoutMe(userSession));
    }

    /**
     * Returns true when objects are picked and a save was started; the activity finishes only
     * after the server call succeeds. Returns false with nothing picked, and then nothing is
     * saved.
     */
    public boolean trySaveAndExit() {
        if (!completionView.getObjects().isEmpty()) {
            saveRecipients(true);
            return true;
        }
        return false;
    }

    private void saveRecipients(final boolean exitAfter) {
        // Nothing picked means nothing to send, so the screen moves on straight away.
        if (completionView.getObjects().isEmpty()) {
            exitAfterSave(exitAfter);
            return;
        }

        notifyListenerItem(R.string.progress_dialog_save_message);
        Analytics.logEvent("User_Added_To_Thread");

        // start from the existing recipients (all recipient profiles for external threads)
        ArrayList<HCBase> newRecipients = new ArrayList<>();
        if (thread.isExternal()) {
            newRecipients.addAll(thread.getAllRecipientsProfile(userSession));
        } else {
            // Copied so the additions below leave recipients, which the search filter reads,
            // unchanged.
            newRecipients = new ArrayList<>(recipients);
        }

        // add new recipients
        for (Object obj : completionView.getObjects()) {
            if (obj instanceof HCBase) {
                HCBase base = (HCBase) obj;
                // Skips picks already present; for example, existing [A, B] plus picks [B, C]
                // sends [A, B, C].
                if (!newRecipients.contains(base)) {
                    newRecipients.add(base);
                }
            }
        }

        // The whole list is sent, not only the new names. Both callbacks check isAttachedAndActive
        // because the fragment may have been detached while the request was pending, and both end
        // the progress started by notifyListenerItem.
        ServerApi.getInstance().updateThreadUsers(requireContext(), thread, HCRecipient.from(newRecipients), new ApiRequestCallback() {
            @Override
            public void apiRequestFailed(Exception e) {
                if (isAttachedAndActive()) {
                    notifyListenerFinished();
                    showManageError();
                }
            }

            @Override
            public void apiRequestSucceeded(Object item) {
                if (isAttachedAndActive()) {
                    notifyListenerFinished();
                    exitAfterSave(exitAfter);
                }
            }
        });
    }

    private void exitAfterSave(boolean exitAfter) {
        if (exitAfter) {
            requireActivity().finish();
        } else {
            // Replaces this screen with the options screen for the same thread.
            ThreadOptionsFragment fragment = ThreadOptionsFragment.newInstance(thread.get_id());
            getListener().replaceFragment(fragment, true);
        }
    }

    private void showManageError() {
        BaseDialogFragment dialog = new BaseDialogFragment();
        dialog.setTitle(getString(R.string.thread_manage_error_dialog_title));
        dialog.setMessage(getString(R.string.thread_manage_error_dialog_message));
        dialog.show(requireActivity().getSupportFragmentManager(), "dialog");
    }
}
