/*
 * Options screen for a single message thread: the sound switch, archive, leave or end
 * conversation, and the list of the other recipients with removal. onCreate looks up the thread
 * from the arguments and stores it, the application context and later the sound switch in static
 * fields; the static setNotificationsMuted and SoundDialog depend on these. onCreateView binds the
 * views, onActivityCreated sets up the listeners and decides which buttons appear, and onResume
 * refreshes the labels and reloads the recipients. Leave and end each go through a confirmation
 * dialog that reports back through onActivityResult with request codes 50 and 51. Archive and mute
 * changes are applied locally first and undone if the request fails.
 */
package com.seldeno.messenger.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seldeno.messenger.data.models.HCBase;
import com.seldeno.messenger.data.models.HCProfile;
import com.seldeno.messenger.data.models.HCRecipient;
import com.seldeno.messenger.data.models.HCThread;
import com.seldeno.messenger.ui.BaseDialogFragment;
import com.seldeno.messenger.ui.ConfirmDialogFragment;
import com.seldeno.messenger.util.Analytics;
import com.seldeno.messenger.util.LogHelper;
import com.amsconnectapp.messenger.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import unnamed.ApiRequestCallback;
import unnamed.DividerDecoration;
import unnamed.ProfileListAdapter;
import unnamed.RecipientListAdapter;
import unnamed.ServerApi;
import unnamed.SessionManager;

public class ThreadOptionsFragment extends BaseActivityFragment {
    /**
     * Confirmation for ending a conversation. Confirming calls the target fragment's
     * onActivityResult with the target request code and RESULT_OK.
     */
    public static class EndConversationDialog extends ConfirmDialogFragment {
        static EndConversationDialog create(Context context) {
            EndConversationDialog dialog = new EndConversationDialog();
            dialog.setMessage(context.getString(R.string.thread_end_conversation));
            return dialog;
        }

        @Override
        public void customizeDialog(AlertDialog dialog) {
            super.customizeDialog(dialog);
            // The positive listener is attached in customizeDialog, when the dialog is built, not
            // in create.
            this.setPositiveListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(EndConversationDialog.this.getTargetFragment() != null) {
                        EndConversationDialog.this.getTargetFragment().onActivityResult(EndConversationDialog.this.getTargetRequestCode(), Activity.RESULT_OK, null);
                    }

                }
            });
        }
    }

    /**
     * Leave confirmation built directly on DialogFragment. Cancel has no listener and only
     * dismisses. OK reports RESULT_OK to the target fragment, which calls leaveThread for request
     * code 50.
     */
    public static class LeaveConversationDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.requireContext());
            builder.setTitle(R.string.thread_manage_leave_dialog_title);
            builder.setMessage(R.string.thread_manage_leave_dialog_message);
            builder.setNegativeButton(R.string.thread_manage_leave_dialog_cancel, null);
            builder.setPositiveButton(R.string.thread_manage_leave_dialog_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(LeaveConversationDialog.this.getTargetFragment() != null) {
                        LeaveConversationDialog.this.getTargetFragment().onActivityResult(LeaveConversationDialog.this.getTargetRequestCode(), Activity.RESULT_OK, null);
                    }
                }
            });
            return builder.create();
        }
    }

    /**
     * Confirms turning sound off. The switch state to apply is kept in a static field that create
     * sets, so only the most recently created dialog's value is used.
     */
    public static class SoundDialog extends ConfirmDialogFragment {
        static boolean enabledOnConfirm;

        static SoundDialog create(Context context, boolean enabled) {
            SoundDialog dialog = new SoundDialog();
            SoundDialog.enabledOnConfirm = enabled;
            dialog.setTitle(context.getString(R.string.disable_sound_notifications));
            dialog.setMessage(context.getString(R.string.disable_sound_notifications_message));
            dialog.setPositiveText(context.getString(R.string.disable_notifications));
            return dialog;
        }

        @Override
        public void customizeDialog(AlertDialog dialog) {
            super.customizeDialog(dialog);
            this.setPositiveListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Confirming applies the stored switch state. With enabledOnConfirm false,
                    // this mutes the thread.
                    setNotificationsMuted(SoundDialog.enabledOnConfirm);
                }
            });
            this.setNegativeListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Put the switch back without opening this dialog again
                    ThreadOptionsFragment.ignoreSoundToggle = false;
                    // With enabledOnConfirm false the switch becomes checked again. The change
                    // listener then calls setNotificationsMuted(true), which returns early because
                    // the thread was never muted.
                    ThreadOptionsFragment.soundSwitch.setChecked(!SoundDialog.enabledOnConfirm);
                    ThreadOptionsFragment.ignoreSoundToggle = true;
                }
            });
        }
    }

    private static Context appContext;
    private Button archiveButton;
    /**
     * While true, unchecking the switch opens SoundDialog. Code that sets the switch itself clears
     * this flag for that single call. The static initializer sets it to true.
     */
    private static boolean ignoreSoundToggle;
    private Button leaveButton;
    private Button endButton;
    private Button addRecipientsButton;
    /**
     * Static so that SoundDialog and the failure path of setNotificationsMuted can reset the
     * switch without a fragment instance. It points to the switch in the most recently created
     * view.
     */
    private static SwitchCompat soundSwitch;
    private SessionManager threadStore;
    /**
     * Shared by every instance; the most recent onCreate decides which thread all the static paths
     * act on.
     */
    private static HCThread thread;
    private TextView soundLabel;
    private RecipientListAdapter recipientAdapter;
    private RecyclerView recipientList;
    /**
     * Backing list for recipientAdapter. loadRecipients fills it, and a successful removal
     * shortens it in place.
     */
    private final List<HCBase> recipients;

    static {
        ThreadOptionsFragment.ignoreSoundToggle = true;
    }

    public ThreadOptionsFragment() {
        super();
        this.recipients = new ArrayList<>();
    }

    /**
     * Managing recipients requires the current user to be in the thread, the thread to be neither
     * a broadcast nor a pager thread, and message sending to be enabled in the session. The result
     * controls both the add button and the remove action on rows.
     */
    private boolean canManageRecipients() {
        return thread.currentUserIsRecipient(this.threadStore) && !thread.isBroadcast() && !thread.isPagerThread() && this.threadStore.isMessageSendingEnabled();
    }

    /**
     * The activity finishes only on success, and only while the fragment is active; a failure
     * gives no feedback.
     */
    private void leaveThread() {
        ServerApi.getInstance().leaveThread(this.requireContext(), thread, new ApiRequestCallback() {
            @Override
            public void apiRequestFailed(Exception ex) {
            }

            @Override
            public void apiRequestSucceeded(Object result) {
                if(ThreadOptionsFragment.this.isAttachedAndActive()) {
                    ThreadOptionsFragment.this.requireActivity().finish();
                }
            }
        });
    }

    /**
     * Ending replaces the thread's users with the initiator list for external threads, or with an
     * empty list otherwise. The request uses the static appContext instead of requireContext. A
     * failure is silent, and a success finishes the activity while the fragment is active.
     */
    private void endThread() {
        List initiator = new ArrayList();
        if(thread.isExternal()) {
            initiator.addAll(thread.getRecipientInitiator(this.threadStore));
        }
        else {
            initiator = new ArrayList();
        }

        ServerApi.getInstance().updateThreadUsers(ThreadOptionsFragment.appContext, thread, HCRecipient.from(initiator), new ApiRequestCallback() {
            @Override
            public void apiRequestFailed(Exception ex) {
            }

            @Override
            public void apiRequestSucceeded(Object result) {
                if(ThreadOptionsFragment.this.isAttachedAndActive()) {
                    ThreadOptionsFragment.this.requireActivity().finish();
                }
            }
        });
    }

    /**
     * The thread id is passed in the arguments bundle so that onCreate can look it up again when
     * the fragment is recreated.
     */
    public static ThreadOptionsFragment newInstance(String threadId) {
        LogHelper.logDebug("ThreadOptionsFragment", "newInstance");
        ThreadOptionsFragment fragment = new ThreadOptionsFragment();
        Bundle args = new Bundle();
        args.putString("EXTRA_THREAD_ID", threadId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogHelper.logDebug("ThreadOptionsFragment", "onActivityCreated: %s", this);
        // Returns before any setup if the fragment is not attached and active, so the buttons keep
        // their layout defaults.
        if(!this.isAttachedAndActive()) {
            return;
        }

        // The switch represents sound being on, so it is checked when the thread is not muted.
        ThreadOptionsFragment.soundSwitch.setChecked(!ThreadOptionsFragment.thread.isMuted());
        // Pager threads get a disabled switch and no listeners.
        if(!ThreadOptionsFragment.thread.isPagerThread()) {
            ThreadOptionsFragment.soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only turning sound off asks for confirmation; turning it on takes effect at
                    // once. While ignoreSoundToggle is false, an uncheck does nothing here.
                    if(!isChecked) {
                        if(ThreadOptionsFragment.ignoreSoundToggle) {
                            ThreadOptionsFragment.this.showSoundDialog(isChecked);
                        }
                    }
                    else {
                        ThreadOptionsFragment.setNotificationsMuted(isChecked);
                    }

                }
            });
            this.soundLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the label toggles the switch, which goes through the same change
                    // listener.
                    ThreadOptionsFragment.soundSwitch.setChecked(!ThreadOptionsFragment.soundSwitch.isChecked());
                }
            });
        }
        else {
            ThreadOptionsFragment.soundSwitch.setEnabled(false);
        }

        this.archiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThreadOptionsFragment.this.toggleArchive();
            }
        });
        this.leaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThreadOptionsFragment.this.showLeaveDialog();
            }
        });
        this.endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThreadOptionsFragment.this.showEndDialog();
            }
        });
        if(this.canManageRecipients()) {
            this.addRecipientsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ThreadRecipientsFragment newFragment = ThreadRecipientsFragment.newInstance(ThreadOptionsFragment.thread.get_id());
                    ThreadOptionsFragment.this.getListener().replaceFragment(newFragment, true);
                }
            });
        }
        else {
            this.addRecipientsButton.setVisibility(View.GONE);
        }

        this.recipientList.setLayoutManager(new LinearLayoutManager(this.getContext()));
        this.recipientList.addItemDecoration(new DividerDecoration(this.requireContext().getDrawable(R.drawable.table_row_divider), true));
        this.recipientAdapter = new RecipientListAdapter(this.getContext(), this.recipients);
        this.recipientList.setAdapter(this.recipientAdapter);
        this.recipientAdapter.setListener(new ProfileListAdapter.Listener() {
            @Override
            public void onProfileClick(HCBase recipient) {
                ThreadOptionsFragment.this.getActivityHost().showProfile(recipient, false, ThreadOptionsFragment.thread);
            }

            @Override
            public void onActionClick(HCBase recipient) {
                ThreadOptionsFragment.this.removeRecipient(recipient);
            }
        });
        // Rows show a remove action only under the same condition as the add button.
        if(this.canManageRecipients()) {
            this.recipientAdapter.setActionMode(ProfileListAdapter.ActionMode.ACTION, R.string.thread_manage_remove_recipient);
        }
        else {
            this.recipientAdapter.setActionMode(ProfileListAdapter.ActionMode.NONE, 0);
        }

        // External threads hide the archive button. The owner, matched case-insensitively against
        // the profile id, sees only End and returns early; other users see Leave. Non-external
        // threads show Archive.
        Button buttonToShow = null;
        if(thread.isExternal()) {
            this.archiveButton.setVisibility(View.GONE);
            if(thread.getUserId().equalsIgnoreCase(this.threadStore.getProfile().get_id())) {
                // The thread's owner can end the conversation instead of leaving it
                this.leaveButton.setVisibility(View.GONE);
                this.endButton.setVisibility(View.VISIBLE);
                return;
            }
            else {
                buttonToShow = this.leaveButton;
            }
        }
        else {
            buttonToShow = this.archiveButton;
        }

        // Reached in every case except the external owner, which returned above.
        buttonToShow.setVisibility(View.VISIBLE);
        this.endButton.setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 50 and 51 match the request codes set in showLeaveDialog and showEndDialog. Other codes,
        // or results other than RESULT_OK, do nothing.
        if(requestCode == 50 && resultCode == Activity.RESULT_OK) {
            this.leaveThread();
        }
        else if(requestCode == 51 && resultCode == Activity.RESULT_OK) {
            this.endThread();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.logDebug("ThreadOptionsFragment", "onCreate: %s", this);
        this.threadStore = SessionManager.getCurrent();
        String threadId = this.requireArguments().getString("EXTRA_THREAD_ID");
        // If getThread returns null, onCreateView returns no view.
        ThreadOptionsFragment.thread = this.threadStore.getThread(threadId);
        // Static application context used by setNotificationsMuted, endThread and showEndDialog
        // instead of the fragment's own context.
        ThreadOptionsFragment.appContext = this.requireContext().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogHelper.logDebug("ThreadOptionsFragment", "onCreateView: %s", this);
        // Without a thread no view is created.
        if(ThreadOptionsFragment.thread == null) {
            LogHelper.logEncoded("ThreadOptionsFragment", "fragment missing parameters");
            return null;
        }

        View result = inflater.inflate(R.layout.thread_options_fragment, container, false);
        this.soundLabel = (TextView)result.findViewById(R.id.thread_manage_sound_label);
        ThreadOptionsFragment.soundSwitch = (SwitchCompat)result.findViewById(R.id.thread_manage_sound_switch);
        this.archiveButton = (Button)result.findViewById(R.id.thread_manage_archive_button);
        this.leaveButton = (Button)result.findViewById(R.id.thread_manage_leave_button);
        this.endButton = (Button)result.findViewById(R.id.thread_manage_end_button);
        this.addRecipientsButton = (Button)result.findViewById(R.id.thread_manage_add_recipients_button);
        this.recipientList = (RecyclerView)result.findViewById(R.id.thread_manage_recipient_list);
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so changes made while the screen was hidden appear on return.
        this.updateArchiveLabel();
        this.updateLeaveButton();
        this.loadRecipients();
    }

    private void removeRecipient(HCBase recipient) {
        // The last remaining recipient cannot be removed. A dialog explains this and no request is
        // sent.
        if(this.recipients.size() == 1) {
            BaseDialogFragment dialog = new BaseDialogFragment();
            dialog.setTitle(this.getString(R.string.thread_manage_no_recipients_dialog_title));
            dialog.setMessage(this.getString(R.string.thread_manage_no_recipients_dialog_message));
            dialog.show(this.getParentFragmentManager(), "dialog");
            return;
        }

        // Progress is shown through the listener and cleared in both callbacks while the fragment
        // is active.
        this.notifyListenerItem(R.string.progress_dialog_save_message);
        Analytics.logEvent("User_Removed_From_Thread");
        final List recipientsNew = new ArrayList();
        // External threads start from the full recipient profile list, and other threads start
        // from the displayed list. The chosen recipient is removed and the rest becomes the new
        // user set. Example: displayed [A, B, C], removing B sends [A, C].
        if(ThreadOptionsFragment.thread.isExternal()) {
            recipientsNew.addAll(ThreadOptionsFragment.thread.getAllRecipientsProfile(this.threadStore));
        }
        else {
            recipientsNew.addAll(this.recipients);
        }

        recipientsNew.remove(recipient);
        ServerApi.getInstance().updateThreadUsers(this.requireContext(), ThreadOptionsFragment.thread, HCRecipient.from(recipientsNew), new ApiRequestCallback() {
            @Override
            public void apiRequestFailed(Exception ex) {
                if(ThreadOptionsFragment.this.isAttachedAndActive()) {
                    ThreadOptionsFragment.this.notifyListenerFinished();
                    ThreadOptionsFragment.this.showRecipientError();
                }
            }

            @Override
            public void apiRequestSucceeded(Object result) {
                if(ThreadOptionsFragment.this.isAttachedAndActive()) {
                    ThreadOptionsFragment.this.notifyListenerFinished();
                    // The local list changes only after the server confirms. Removing by index
                    // lets the adapter animate that one row; if the recipient is not found, the
                    // whole list is refreshed.
                    int index = ThreadOptionsFragment.this.recipients.indexOf(recipient);
                    if(index != -1) {
                        ThreadOptionsFragment.this.recipients.remove(index);
                        ThreadOptionsFragment.this.recipientAdapter.notifyItemRemoved(index);
                    }
                    else {
                        ThreadOptionsFragment.this.recipients.remove(recipient);
                        ThreadOptionsFragment.this.recipientAdapter.notifyDataSetChanged();
                    }

                }
            }
        });
    }

    // enabled is the sound switch state; the thread is muted while it is off
    public static void setNotificationsMuted(final boolean enabled) {
        // Example: turning the switch off gives enabled false and muted true. If the thread is
        // already muted, nothing is sent.
        final boolean muted = !enabled;
        if(muted == ThreadOptionsFragment.thread.isMuted()) {
            return;
        }

        // The muted state is set locally before the request. The failure path restores the flag
        // and the switch only while appContext is set.
        ThreadOptionsFragment.thread.setMuted(muted);
        String event = (muted ? "Disable_Notifications_In_Thread" : "Enable_Notifications_In_Thread");
        Analytics.logEvent(event);
        ServerApi.getInstance().setThreadMuted(ThreadOptionsFragment.appContext, ThreadOptionsFragment.thread, muted, new ApiRequestCallback() {
            @Override
            public void apiRequestFailed(Exception ex) {
                if(ThreadOptionsFragment.appContext != null) {
                    ThreadOptionsFragment.thread.setMuted(!muted);
                    // Put the switch back without opening the sound dialog
                    ThreadOptionsFragment.ignoreSoundToggle = false;
                    // !enabled is the switch state from before the change.
                    ThreadOptionsFragment.soundSwitch.setChecked(!enabled);
                    ThreadOptionsFragment.ignoreSoundToggle = true;
                }
            }

            @Override
            public void apiRequestSucceeded(Object result) {
            }
        });
    }

    private void showEndDialog() {
        // Request code 51 makes onActivityResult route the confirmation to endThread.
        EndConversationDialog dlg = EndConversationDialog.create(ThreadOptionsFragment.appContext);
        dlg.setTargetFragment(this, 51);
        dlg.show(this.getParentFragmentManager(), "dialog");
    }

    private void showLeaveDialog() {
        LeaveConversationDialog dlg = new LeaveConversationDialog();
        dlg.setTargetFragment(this, 50);
        dlg.show(this.getParentFragmentManager(), "dialog");
    }

    private void showRecipientError() {
        BaseDialogFragment dialog = new BaseDialogFragment();
        dialog.setTitle(this.getString(R.string.thread_manage_error_dialog_title));
        dialog.setMessage(this.getString(R.string.thread_manage_error_dialog_message));
        dialog.show(this.getParentFragmentManager(), "dialog");
    }

    /**
     * Uses the activity's fragment manager, while the other dialogs here use the parent manager.
     * onActivityResult does not handle request code 0; SoundDialog does its work in its own
     * listeners.
     */
    public void showSoundDialog(boolean enabled) {
        SoundDialog dialog = SoundDialog.create(this.requireContext(), enabled);
        dialog.setTargetFragment(this, 0);
        dialog.show(this.requireActivity().getSupportFragmentManager(), "dialog");
    }

    /**
     * Flips the archived flag locally, removes the thread from the session inbox and updates the
     * label before the server call. On failure, while the fragment is active, the flag is flipped
     * back, and the thread is re-added only if it was actually removed.
     */
    private void toggleArchive() {
        final HCThread t = ThreadOptionsFragment.thread;
        boolean enabled = !t.isArchived();
        t.setArchived(enabled);
        final boolean removed = this.threadStore.removeInboxThread(t);
        this.updateArchiveLabel();
        ServerApi.getInstance().setThreadArchived(this.requireContext(), t, t.isArchived(), new ApiRequestCallback() {
            @Override
            public void apiRequestFailed(Exception ex) {
                if(ThreadOptionsFragment.this.isAttachedAndActive()) {
                    t.setArchived(!enabled);
                    if(removed) {
                        ThreadOptionsFragment.this.threadStore.addThread(t, false, true);
                    }

                    if(ThreadOptionsFragment.this.isAttachedAndActive()) {
                        ThreadOptionsFragment.this.updateArchiveLabel();
                    }
                }
            }

            @Override
            public void apiRequestSucceeded(Object result) {
            }
        });
    }

    private void updateArchiveLabel() {
        this.archiveButton.setText((ThreadOptionsFragment.thread.isArchived() ? R.string.thread_manage_unarchive_thread_label : R.string.thread_manage_archive_thread_label));
    }

    /**
     * Lists recipients other than the current user, sorted by first name and then last name,
     * ignoring case. Example: "anna Lee" sorts before "Ben Adams", and two people named "Sam" are
     * ordered by last name.
     */
    private void loadRecipients() {
        ArrayList recipientsWithoutMe = ThreadOptionsFragment.thread.getRecipientsWithoutMe(this.threadStore);
        Collections.sort(recipientsWithoutMe, new Comparator<HCProfile>() {
            @Override
            public int compare(HCProfile lhs, HCProfile rhs) {
                int result = lhs.getFirstName().compareToIgnoreCase(rhs.getFirstName());
                if(result == 0) {
                    result = lhs.getLastName().compareToIgnoreCase(rhs.getLastName());
                }

                return result;
            }
        });
        this.recipients.clear();
        this.recipients.addAll(recipientsWithoutMe);
        this.recipientAdapter.notifyDataSetChanged();
    }

    private void updateLeaveButton() {
        boolean enabled = true;
        // Leaving requires the user to be in the thread and the thread to have more than one
        // recipient, so a recipient count of 1 disables the button. Pager threads and sessions
        // with sending disabled also disable it.
        boolean canLeave = ThreadOptionsFragment.thread.currentUserIsRecipient(this.threadStore) && ThreadOptionsFragment.thread.getRecipients().size() > 1;
        if(ThreadOptionsFragment.thread.isPagerThread()) {
            enabled = false;
        }
        else if(!this.threadStore.isMessageSendingEnabled()) {
            enabled = false;
        }

        this.leaveButton.setEnabled(canLeave && enabled);
    }
}
