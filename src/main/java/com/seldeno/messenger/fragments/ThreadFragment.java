/*
 * Shows one message thread as a scrolling list of rows with a message composer under it, hosted by
 * a ThreadActivity. onCreateView finds the layout views, then onActivityCreated takes the thread
 * from the activity, builds the MessageAdapter and wires the scroll, indicator, composer and text
 * listeners. The host then calls refreshMessages, refreshAdapter and updateTitle as the data
 * changes. MessageAdapter flattens the thread into rows: an optional load-earlier row first, time
 * separators, the messages, an external-thread notice and a patient-header placeholder. The
 * fragment and the adapter share selectedMessagePosition, firstUnreadPosition, playingHolder and
 * audioPlayer. Sends, loads of older messages and status fetches go through ServerApi, and their
 * callbacks refresh the adapter.
 */
package com.seldeno.messenger.fragments;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;

import com.seldeno.messenger.AttachmentViewerActivity;
import com.seldeno.messenger.CallLauncher;
import com.seldeno.messenger.ThreadActivity;
import com.seldeno.messenger.data.models.HCAttachment;
import com.seldeno.messenger.data.models.HCBase;
import com.seldeno.messenger.data.models.HCItemPlaceholder;
import com.seldeno.messenger.data.models.HCMessage;
import com.seldeno.messenger.data.models.HCMessageStatus;
import com.seldeno.messenger.data.models.HCPatient;
import com.seldeno.messenger.data.models.HCProfile;
import com.seldeno.messenger.data.models.HCThread;
import com.seldeno.messenger.ui.AttachmentPreviewView;
import com.seldeno.messenger.ui.BaseDialogFragment;
import com.seldeno.messenger.ui.FlowLayout;
import com.seldeno.messenger.ui.HCMonitorEditText;
import com.seldeno.messenger.ui.MessageComposer;
import com.seldeno.messenger.util.Analytics;
import com.seldeno.messenger.util.AvatarLoader;
import com.seldeno.messenger.util.CachedFileManager;
import com.seldeno.messenger.util.DateUtils;
import com.seldeno.messenger.util.LinkTextMethod;
import com.seldeno.messenger.util.LogHelper;
import com.seldeno.messenger.util.VoicePlayer;
import com.amsconnectapp.messenger.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;

import unnamed.ApiRequestCallback;
import unnamed.ProfileDisplayUtil;
import unnamed.ServerApi;
import unnamed.SessionManager;

/**
 * Implements the composer's keyboard and send listener interfaces, so MessageComposer calls back
 * here to show or hide the keyboard and to start a send. Several methods cast requireActivity() to
 * ThreadActivity, so the fragment has to be hosted by that activity.
 */
public class ThreadFragment extends BaseActivityFragment implements MessageComposer.KeyboardListener, MessageComposer.SendListener {
    private static final String TAG = "ThreadFragment";

    /**
     * Argument key set by newInstance and read in onCreateView. Keeping the flag in the arguments
     * Bundle lets it survive fragment recreation.
     */
    private static final String EXTRA_IS_EXTERNAL_THREAD = "EXTRA_IS_EXTERNAL_THREAD";

    /**
     * Bundle keys for the scroll, selection and paging fields. onSaveInstanceState writes them and
     * onActivityCreated reads them back, so each key must be used in both places.
     */
    private static final String SAVED_SCROLLED_TO_BOTTOM = "SAVED_SCROLLED_TO_BOTTOM";
    private static final String SAVED_DID_SCROLL_TO_BOTTOM = "SAVED_DID_SCROLL_TO_BOTTOM";
    private static final String SAVED_SELECTED_MESSAGE_POSITION = "SAVED_SELECTED_MESSAGE_POSITION";
    private static final String SAVED_LAST_COUNT = "SAVED_LAST_COUNT";
    private static final String SAVED_PRE_LOAD_POSITION = "SAVED_PRE_LOAD_POSITION";
    private static final String SAVED_ALL_OLD_MESSAGES_VIEWED = "SAVED_ALL_OLD_MESSAGES_VIEWED";
    private static final String SAVED_ALL_NEW_MESSAGES_VIEWED = "SAVED_ALL_NEW_MESSAGES_VIEWED";
    private static final String SAVED_LAST_SEQ_REQUESTED = "SAVED_LAST_SEQ_REQUESTED";

    // XML views
    private MyListView listView;
    private MessageComposer composer;
    /**
     * Text field of the composer, found by id in the fragment layout. Each text change gives
     * composerChangeId a new UUID.
     */
    private HCMonitorEditText editText;
    /**
     * Shown while a send is in flight and hidden again by setComposerEnabled(true) from
     * SendCallback.
     */
    private ProgressBar sendingSpinner;
    /**
     * Shown by the scroll listener while an unread message sits above the visible rows. Tapping it
     * scrolls to firstUnreadPosition.
     */
    private LinearLayout oldMessagesIndicator;
    /**
     * Shown by the scroll listener while the list is not at the bottom and allNewMessagesViewed is
     * false. Tapping it scrolls to the last row.
     */
    private LinearLayout newMessagesIndicator;
    private TextView leaveThreadMessage;

    // data
    private SessionManager sessionManager;
    /**
     * Set from the host activity in onActivityCreated. When the host has no thread, setup stops
     * there, before the adapter is created.
     */
    private HCThread thread;

    /**
     * Created lazily by toggleVoicePlayback on the first playback request. onPause stops and
     * releases it unless the activity is only changing configuration.
     */
    VoicePlayer audioPlayer;

    /**
     * Holder of the row that shows the attachment currently loaded in audioPlayer. updateVoiceRow
     * uses it to tell the playing row from the others, and clearPlayingHolder drops it when that
     * row is recycled for another message.
     */
    MessageViewHolder playingHolder;

    // secondary data
    private int oldestSeq; // seq of oldest message with data loaded
    /**
     * Null until the user edits the text. Each change sets a fresh random UUID, which is sent with
     * the message, and a successful send resets it to null.
     */
    private UUID composerChangeId = null;

    // selection state
    private boolean isScrolledToBottom = false;

    /**
     * Latches to true the first time the last row comes into view. Older messages are requested
     * only after this, so a list that first lays out at its top does not start paging at once.
     */
    private boolean didScrollToBottom;
    /**
     * Index into the adapter's items list, not a list position, or -1 when no message is selected.
     * The adapter adds 1 when it compares this with list positions and a load-earlier row is
     * present.
     */
    private int selectedMessagePosition = -1;
    /**
     * Adapter row count saved in onPause, or -1 if none has been saved. onResume compares the
     * current count with it to detect rows added while paused.
     */
    private int lastCount = -1;
    /**
     * Number of loaded messages recorded just before older messages are requested, or -1. Read
     * through getPreLoadPosition and cleared by resetPreLoadPosition.
     */
    private int preLoadPosition = -1;
    /**
     * Becomes true once the old-messages indicator has been shown and then hidden, so it does not
     * reappear.
     */
    private boolean allOldMessagesViewed = false;
    /**
     * Public so other code can clear it. The scroll listener shows the new-messages indicator only
     * while it is false, and sets it back to true whenever it hides the indicator.
     */
    public boolean allNewMessagesViewed = true;
    /**
     * Written by MessageAdapter.rebuildItems as an index into its items list. It is the first
     * unread message from someone else, or the last item when there is none.
     */
    private int firstUnreadPosition;

    /**
     * Seq of the oldest message at the time of the last successful older-page request, or 0 when
     * none has succeeded. Later requests go ahead only for a smaller seq.
     */
    private int lastSeqRequested = 0;
    /**
     * Single permit, so at most one older-page request is in flight at a time. Both loadThread
     * callbacks release it.
     */
    private final Semaphore loadLock = new Semaphore(1);

    private MessageAdapter adapter;

    /**
     * The leave-thread notice is shown only when message sending is enabled and the current user
     * is not a recipient.
     */
    private boolean isLeaveMessageHidden() {
        boolean isRecipient = thread.currentUserIsRecipient(sessionManager);
        return !sessionManager.isMessageSendingEnabled() || isRecipient;
    }

    /**
     * The composer is visible only when sending is enabled, the user is a recipient, the thread is
     * not a pager thread and the host activity is not read-only.
     */
    private boolean isComposerHidden() {
        boolean isRecipient = thread.currentUserIsRecipient(sessionManager);
        return !sessionManager.isMessageSendingEnabled() || !isRecipient || thread.isPagerThread() || ((ThreadActivity) requireActivity()).isReadOnly() || !sessionManager.isMessageSendingEnabled();
    }

    /**
     * Factory that stores the external-thread flag in the arguments, where onCreateView reads it.
     */
    public static ThreadFragment newInstance(boolean isExternal) {
        LogHelper.logDebug(TAG, "newInstance");
        ThreadFragment f = new ThreadFragment();
        Bundle b = new Bundle();
        b.putBoolean(EXTRA_IS_EXTERNAL_THREAD, isExternal);
        f.setArguments(b);
        return f;
    }

    /**
     * Posted to the list so it runs after pending layout. firstUnreadPosition is an items index
     * and is used here as the list position. Clearing isScrolledToBottom lets the new-messages
     * indicator show again.
     */
    private void scrollToFirstUnread() {
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(firstUnreadPosition);
                isScrolledToBottom = false;
            }
        });
    }

    /**
     * The pause icon is used only when this exact attachment object is the one loaded in the
     * player and it is playing; every other case shows the play icon.
     */
    private int getPlayIconResource(HCAttachment attachment) {
        if (audioPlayer != null && audioPlayer.getAttachment() == attachment && audioPlayer.isPlaying()) {
            return R.drawable.ic_pause_white_24dp;
        }
        return R.drawable.ic_play;
    }

    /**
     * Returns without sending when there is neither text nor a pending attachment, or while the
     * composer reports an attachment that is not yet saved. When withText is false the text is
     * replaced with an empty string, but pending attachments are still sent.
     */
    private void sendMessage(String content, boolean withText) {
        if (content.length() == 0 && thread.getPendingAttachments().size() == 0) {
            return;
        }

        if (!composer.allAttachmentsSaved()) {
            return;
        }

        // Disabling the composer shows the spinner and blocks a second send until SendCallback
        // enables it again.
        setComposerEnabled(false);
        Analytics.logEvent("Thread_Message_Posted");
        ServerApi.getInstance().sendThreadMessage(
                requireContext(),
                thread,
                withText ? content : "",
                composer.isUrgent(),
                thread.getPendingAttachments(),
                composerChangeId,
                new SendCallback(withText)
        );
    }

    /**
     * Enabling takes effect only when the current user is a recipient. The spinner is visible
     * exactly while the composer is disabled.
     */
    private void setComposerEnabled(boolean enabled) {
        composer.setEnabled(enabled && thread.currentUserIsRecipient(sessionManager));
        if (!enabled) {
            showKeyboard(editText);
        }
        sendingSpinner.setVisibility(enabled ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Plays data handed over by attachment.loadData. The Runnable given to VoicePlayer refreshes
     * the row only while this attachment is still the loaded one, so callbacks from an earlier
     * playback leave a newer row alone. A centered short toast confirms playback, and a long toast
     * reports failure.
     */
    final void playVoiceData(final HCAttachment attachment, final File file, final InputStream stream) {
        final boolean ok = audioPlayer.play(getContext(), attachment, file, stream, new Runnable() {
            @Override
            public void run() {
                if (audioPlayer.getAttachment() == attachment) {
                    updateVoiceRow(attachment, playingHolder);
                }
            }
        });
        Toast message;
        if (ok) {
            message = Toast.makeText(getContext(), R.string.thread_play_voice_message_hipaa, Toast.LENGTH_SHORT);
            message.setGravity(Gravity.CENTER, 0, 0);
        } else {
            message = Toast.makeText(getContext(), R.string.thread_play_voice_message_error, Toast.LENGTH_LONG);
        }
        message.show();
    }

    /**
     * Shows a BaseDialogFragment titled with the error label, using the activity's fragment
     * manager.
     */
    private void showErrorDialog(String message) {
        BaseDialogFragment dialog = new BaseDialogFragment();
        dialog.setTitle(getString(R.string.label_error));
        dialog.setMessage(message);
        dialog.show(getActivity().getSupportFragmentManager(), "error-message-dialog");
    }

    /**
     * Refuses while the composer is recording. The same attachment toggles between pause and
     * resume. A different attachment stops the current one, takes the row holder from the
     * attachment's tag and plays once the data is loaded. Either way the row is refreshed at once
     * so the icon and loading state change straight away.
     */
    private void toggleVoicePlayback(HCAttachment attachment) {
        if (composer.isRecordingActive()) {
            Toast message = Toast.makeText(getContext(), R.string.thread_play_is_disabled, Toast.LENGTH_LONG);
            message.show();
        } else {
            if (audioPlayer == null) {
                audioPlayer = new VoicePlayer();
                // Retaining the instance keeps this fragment, and with it audioPlayer, across
                // configuration changes; onPause skips the release in that case.
                setRetainInstance(true);
            }
            if (audioPlayer.getAttachment() == attachment) {
                if (audioPlayer.isPlaying()) {
                    audioPlayer.pausePlayback();
                } else {
                    audioPlayer.resumePlayback();
                }
            } else {
                if (audioPlayer.getAttachment() != null) {
                    audioPlayer.stopPlayback();
                }
                // The tag was set to the row holder by bindVoice or addAttachmentViews when the
                // row was bound.
                playingHolder = (MessageViewHolder) attachment.getTag();
                attachment.loadData(getContext(), new CachedFileManager.DataReadyListener() {
                    @Override
                    public void onDataReady(Object source, File file, InputStream in) {
                        playVoiceData(attachment, file, in);
                    }
                });
            }
            updateVoiceRow(attachment, playingHolder);
        }
    }

    /**
     * Does nothing when the holder has since been rebound to another attachment, because the
     * attachment's tag always points to the most recently bound holder. A dedicated voice row
     * updates its button, progress and time, and an attachment grid row updates only the matching
     * play icon.
     */
    final void updateVoiceRow(HCAttachment attachment, MessageViewHolder holder) {
        if (holder == null || holder != attachment.getTag()) {
            return;
        }

        if (holder.voiceButton != null) {
            // this row is visible individually

            holder.voiceButton.setImageResource(getPlayIconResource(attachment));

            // This row is not the playing one, so it goes back to a zero bar and the total
            // duration.
            if (playingHolder != holder) {
                // another message is being played
                holder.voiceProgress.setProgress(0);
                holder.voiceLength.setText(attachment.getDuration());
            } else {
                // While the data downloads, the time text gives way to the loading spinner. The
                // early return skips the visibility reset below.
                if (attachment.isLoading()) {
                    // attachment is still downloading
                    holder.voiceProgress.setProgress(0);
                    holder.voiceLength.setVisibility(View.GONE);
                    holder.voiceLoadProgress.setVisibility(View.VISIBLE);
                    return;
                }

                // update message progress
                int newProgress = (audioPlayer != null ? (int) (audioPlayer.getProgress() * 100.0) : 0);
                if (newProgress > holder.voiceProgress.getProgress() || newProgress == 0) {
                    holder.voiceProgress.setProgress(newProgress);
                }

                // update counter text
                int position = audioPlayer != null ? audioPlayer.getPosition() : 0;
                // Position is in milliseconds. For example 83500 gives 83 seconds, shown as 1
                // minute and 23 seconds. A negative position falls back to the attachment's
                // duration text.
                if (position >= 0) {
                    long seconds = (long) (position / 1000.0);
                    long minutes = seconds / 60;
                    seconds = seconds % 60;
                    holder.voiceLength.setText(getString(R.string.composer_elapsed_time, minutes, seconds));
                } else {
                    holder.voiceLength.setText(attachment.getDuration());
                }
            }

            // Reached by both the other-row and playing-row paths, this undoes the loading state
            // set above.
            holder.voiceLength.setVisibility(View.VISIBLE);
            holder.voiceLoadProgress.setVisibility(View.GONE);

        } else if (holder.attachments != null) {
            // this row is a preview of multiple attachments

            int attachmentCount = holder.attachments.getChildCount();
            for (int index = 0; index < attachmentCount; index++) {
                Object tag = holder.attachments.getChildAt(index).getTag();
                if (tag instanceof ImageView) {
                    ImageView icon = (ImageView) tag;
                    if (icon.getTag() == attachment) {
                        icon.setImageResource(getPlayIconResource(attachment));
                        return;
                    }
                }
            }
        }
    }

    /**
     * Runs after onCreateView, so the view fields are set. It returns early when the fragment is
     * not attached and active, or when the host has no thread, and in both cases no adapter is
     * created.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        LogHelper.logDebug(TAG, "onActivityCreated: %s", this);

        if (!isAttachedAndActive()) {
            return;
        }

        sessionManager = SessionManager.getCurrent();

        ThreadActivity activity = (ThreadActivity) requireActivity();
        thread = activity.getThread();
        if (thread == null) {
            return;
        }

        // Long presses on list rows go to onCreateContextMenu and then to onContextItemSelected.
        registerForContextMenu(listView);

        adapter = new MessageAdapter(getContext(), sessionManager, thread, listView);
        listView.setAdapter(adapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // When the first visible row is also the last row, isScrolledToBottom keeps its
                // previous value instead of being recomputed. For example, with 10 rows and row 9
                // first visible, it is left unchanged.
                if (listView.getCount() - 1 != listView.getFirstVisiblePosition()) {
                    isScrolledToBottom = firstVisibleItem + visibleItemCount == totalItemCount;
                }
                // The old-messages indicator stays up while the first unread row is above the
                // screen. The first time it is hidden after being shown, allOldMessagesViewed is
                // set, so it stays hidden afterwards.
                if (totalItemCount > 0 && adapter.isUnreadAboveScreen() && !allOldMessagesViewed) {
                    oldMessagesIndicator.setVisibility(View.VISIBLE);
                } else if (oldMessagesIndicator.getVisibility() == View.VISIBLE) {
                    oldMessagesIndicator.setVisibility(View.GONE);
                    allOldMessagesViewed = true;
                }
                if (totalItemCount > 0 && !isScrolledToBottom && !allNewMessagesViewed) {
                    newMessagesIndicator.setVisibility(View.VISIBLE);
                } else {
                    newMessagesIndicator.setVisibility(View.INVISIBLE);
                    allNewMessagesViewed = true;
                }
                // Once true this is not recomputed, so the paging check below depends on the list
                // having reached its bottom at least once.
                if (!didScrollToBottom) {
                    didScrollToBottom = (firstVisibleItem + visibleItemCount == totalItemCount);
                }

                // Older messages are requested when the top row is visible, the bottom has been
                // seen, and row 0 is the load-earlier row, which exists only while the oldest
                // loaded seq is above 1.
                if (firstVisibleItem == 0 && didScrollToBottom && adapter.getCount() > 0) {
                    if (adapter.getItemViewType(0) == MessageAdapter.ROW_TYPE_LOAD_MORE) {
                        preLoadPosition = thread.getMessages().size();
                        // Load earlier messages
                        int seq = thread.hasMessages()
                            ? thread.getMessages().get(0).getSeq()
                            : 0;

                        // Don't try to load the first message (1)
                        // Don't try to load the same message (lastSeqRequested)
                        if (seq > 1 && ((lastSeqRequested == 0) || (seq < lastSeqRequested))) {
                            // tryAcquire does not block. While a request is pending, repeated
                            // scroll callbacks skip the call. For example, oldest seq 41 with
                            // lastSeqRequested 0 loads, success stores 41, and another load is
                            // tried only after the top seq drops below 41.
                            if (loadLock.tryAcquire()) {
                                ServerApi.getInstance().loadThread(requireContext(), thread, new ApiRequestCallback() {
                                    @Override
                                    public void apiRequestSucceeded(Object result) {
                                        // message successfully grabbed, update seq so we don't try to grab this again
                                        lastSeqRequested = seq;
                                        loadLock.release();
                                    }

                                    @Override
                                    public void apiRequestFailed(Exception e) {
                                        loadLock.release();
                                    }
                                });
                            }
                        }
                    }
                }
            }
        });

        oldMessagesIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToFirstUnread();
            }
        });
        newMessagesIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToBottom();
            }
        });

        // Remember the seq of the oldest loaded message
        if (thread.hasMessages()) {
            // Seq of the oldest loaded message. refreshMessages compares against it to detect that
            // an older page has arrived.
            HCMessage firstMessage = thread.getMessages().get(0);
            oldestSeq = firstMessage.getSeq();
        }

        // Restores scroll, selection and paging state after recreation. With no saved state the
        // list scrolls to the bottom on first load. lastSeqRequested falls back to oldestSeq when
        // its key is missing.
        if (savedInstanceState != null) {
            isScrolledToBottom = savedInstanceState.getBoolean(SAVED_SCROLLED_TO_BOTTOM, false);
            didScrollToBottom = savedInstanceState.getBoolean(SAVED_DID_SCROLL_TO_BOTTOM, false);
            selectedMessagePosition = savedInstanceState.getInt(SAVED_SELECTED_MESSAGE_POSITION, -1);
            lastCount = savedInstanceState.getInt(SAVED_LAST_COUNT, -1);
            preLoadPosition = savedInstanceState.getInt(SAVED_PRE_LOAD_POSITION, -1);
            allOldMessagesViewed = savedInstanceState.getBoolean(SAVED_ALL_OLD_MESSAGES_VIEWED, false);
            allNewMessagesViewed = savedInstanceState.getBoolean(SAVED_ALL_NEW_MESSAGES_VIEWED, true);
            lastSeqRequested = savedInstanceState.getInt(SAVED_LAST_SEQ_REQUESTED, oldestSeq);
        } else {
            // First time load in this activity
            scrollToBottom();
        }

        // Binds the composer to the thread and registers this fragment for send and keyboard
        // callbacks.
        composer.bindThread(thread, true);
        composer.setSendListener(this);
        composer.setKeyboardListener(this);

        // Only onTextChanged does work. Every edit, including the clearing after a send, creates a
        // new composerChangeId.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // different composer changed id
                composerChangeId = UUID.randomUUID();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // When the monitored field reports an update, the copy-paste notice dialog is shown. Any
        // exception while showing it is printed and ignored.
        editText.setUpdateListener(new HCMonitorEditText.UpdateListener() {
            @Override
            public void onUpdate() {
                try {
                    CopyPasteDialog.createInstance().show(getParentFragmentManager(), "dialog");
                } catch (Exception e) {e.printStackTrace(); }
            }
        });

        // Initial enabled state follows recipient status; onResume repeats this. External threads
        // use the composer's compact mode.
        composer.setEnabled(thread.currentUserIsRecipient(sessionManager));
        composer.setCompactMode(thread.isExternal());
    }

    /**
     * Activity results are passed to the composer, which handles them by request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        composer.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sends the current text of the edit field.
     */
    @Override
    public void onSendRequested(boolean withText) {
        sendMessage(editText.getText().toString(), withText);
    }

    /**
     * When copy-paste is disabled for the session, shows the notice and returns false. Otherwise
     * it copies the long-pressed message's text to the clipboard. getItem handles the load-earlier
     * offset, and that row yields null, so nothing is copied for it. True is returned in every
     * other case.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (SessionManager.getCurrent()!=null && SessionManager.getCurrent().isCopyPasteDisabled()) {
            try {
                CopyPasteDialog.createInstance().show(getParentFragmentManager(), "dialog");
            } catch (Exception e) {e.printStackTrace(); }
            return false;
        }

        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (adapterMenuInfo != null && adapter != null) {
            Object object = adapter.getItem(adapterMenuInfo.position);
            if (object instanceof HCMessage) {
                HCMessage message = (HCMessage)object;
                String text = message.getContent();
                ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.thread_menu_copy_label), text));
                }
            }
        }
        return true;
    }

    /**
     * Posted to the edit field so the keyboard is hidden after any pending input events are
     * handled.
     */
    @Override
    public void onKeyboardHide() {
        if (editText != null) {
            editText.post(new Runnable() {
                @Override
                public void run() {
                    hideKeyboard();
                }
            });
        }
    }

    /**
     * Sets the static MessageComposer.compactRequested flag from the arguments before the layout
     * is inflated, then finds each view used elsewhere in the fragment. Because the flag is
     * static, it is shared by every composer.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LogHelper.logDebug(TAG, "onCreateView: %s", this);
        MessageComposer.compactRequested = requireArguments().getBoolean(EXTRA_IS_EXTERNAL_THREAD);
        View v = inflater.inflate(R.layout.thread_fragment, container, false);
        listView = (MyListView) v.findViewById(R.id.threadList);
        composer = (MessageComposer) v.findViewById(R.id.threadMessageComposer);
        editText = (HCMonitorEditText) v.findViewById(R.id.composerMessageEditText);
        sendingSpinner = (ProgressBar) v.findViewById(R.id.composerSendingSpinner);
        oldMessagesIndicator = (LinearLayout) v.findViewById(R.id.old_messages_indicator);
        newMessagesIndicator = (LinearLayout) v.findViewById(R.id.new_messages_indicator);
        leaveThreadMessage = (TextView) v.findViewById(R.id.leaveThreadMessage);
        return v;
    }

    /**
     * Applies isLeaveMessageHidden and isComposerHidden to the notice and the composer.
     */
    public void updateComposerVisibility() {
        leaveThreadMessage.setVisibility(isLeaveMessageHidden() ? View.GONE : View.VISIBLE);
        composer.setVisibility(isComposerHidden() ? View.GONE : View.VISIBLE);
    }

    /**
     * Records the row count for onResume and asks the composer to save its pending state. Voice
     * playback is stopped and released unless the activity is changing configuration, in which
     * case the retained player keeps going.
     */
    @Override
    public void onPause() {
        super.onPause();
        LogHelper.logDebug(TAG, "onPause: %s", this);
        lastCount = adapter.getCount();
        composer.savePendingState();
        if (audioPlayer != null && !requireActivity().isChangingConfigurations()) {
            audioPlayer.stopPlayback();
            audioPlayer.releasePlayer();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        composer.handlePermissionResult(requestCode, permissions, grantResults);
    }

    /**
     * Rebuilds the rows. If the count differs from the one saved at pause, the list scrolls to the
     * end and the options menu is rebuilt. It then refreshes the title, composer state and the
     * last message's statuses.
     */
    @Override
    public void onResume() {
        super.onResume();
        LogHelper.logDebug(TAG, "onResume: %s", this);
        adapter.notifyDataSetChanged();
        if (lastCount > 0 && adapter.getCount() != lastCount) {
            LogHelper.logDebug(TAG, "adapter updated in the background (was %s ,now %s), scrolling!", lastCount, adapter.getCount());
            listView.smoothScrollToPosition(adapter.getCount());
            requireActivity().invalidateOptionsMenu();
        }
        updateTitle();
        Analytics.logEvent("View_Thread");

        composer.setEnabled(thread.currentUserIsRecipient(sessionManager));

        updateMessageStatuses();
    }

    public BaseAdapter getAdapter() {
        return adapter;
    }

    public boolean isScrolledToBottom() {
        return isScrolledToBottom;
    }

    public MyListView getListView() {
        return listView;
    }

    public MessageComposer getComposer() {
        return composer;
    }

    /**
     * Exposes the count recorded before an older-page request; resetting it to -1 marks it as
     * used.
     */
    public int getPreLoadPosition() { return preLoadPosition; }
    public void resetPreLoadPosition() { preLoadPosition = -1; }

    /**
     * Writes the fields restored in onActivityCreated, each under its SAVED_ key.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SAVED_SCROLLED_TO_BOTTOM, isScrolledToBottom);
        outState.putBoolean(SAVED_DID_SCROLL_TO_BOTTOM, didScrollToBottom);
        outState.putInt(SAVED_SELECTED_MESSAGE_POSITION, selectedMessagePosition);
        outState.putInt(SAVED_LAST_COUNT, lastCount);
        outState.putInt(SAVED_PRE_LOAD_POSITION, preLoadPosition);
        outState.putBoolean(SAVED_ALL_OLD_MESSAGES_VIEWED, allOldMessagesViewed);
        outState.putBoolean(SAVED_ALL_NEW_MESSAGES_VIEWED, allNewMessagesViewed);
        outState.putInt(SAVED_LAST_SEQ_REQUESTED, lastSeqRequested);
    }

    /**
     * Updates composer visibility first, since recipient or sending state may have changed, and
     * then redraws the rows.
     */
    public void refreshAdapter() {
        updateComposerVisibility();
        adapter.notifyDataSetChanged();
    }

    /**
     * Posted so it runs after layout, and skipped if the fragment has become inactive by then. It
     * selects the last row through the list's own adapter and marks the list as at the bottom.
     */
    public void scrollToBottom() {
        listView.post(new Runnable() {
            @Override
            public void run() {
                if (!isAttachedAndActive()) {
                    return;
                }
                listView.setSelection(listView.getAdapter().getCount() - 1);
                isScrolledToBottom = true;
            }
        });
    }

    /**
     * Builds a menu only for list rows that hold a message with non-empty text. Any other row gets
     * no items.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        if (view.getId() == R.id.threadList) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            if (adapter != null) {
                Object item = adapter.getItem(info.position);
                if (item instanceof HCMessage) {
                    HCMessage message = (HCMessage) item;
                    if (message.getContent().length() > 0) {
                        menu.setHeaderTitle(R.string.thread_menu_title);
                        menu.add(R.string.thread_menu_copy_item);
                    }
                }
            }
        }
    }

    /**
     * When a patient header exists and the first message's seq has dropped below oldestSeq, an
     * older page has arrived. For example, with oldestSeq 41 and a new first seq of 21, oldestSeq
     * becomes 21 and the placeholder is marked stale, so the next rebuild appends the header at
     * the end instead of at its old index.
     */
    public void refreshMessages() {
        if (adapter != null) {
            // If we loaded older messages, and need to reload the placeholder view
            if (adapter.hasPatientHeader() && thread.hasMessages() && (thread.getMessages().get(0).getSeq() < oldestSeq)) {
                oldestSeq = thread.getMessages().get(0).getSeq();
                adapter.invalidatePlaceholder();
            }

            updateMessageStatuses();

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Looks only at the thread's last message. Statuses are fetched for pager threads, or when
     * other recipients exist and the one-to-one case with a single status does not apply, and only
     * if the message says it needs an update. The loading flag is set before the call so the bound
     * row shows its spinner, and StatusCallback clears it.
     */
    public void updateMessageStatuses() {

        if (thread.hasMessages()) {
            final HCMessage message = thread.getLastMessage();
            if (message != null) {

                // If the message has no "other" recipients, then assume it's received and read by the other party
                boolean hasNoOtherRecipients = thread.getRecipientsWithoutMe(sessionManager).size() == 0;

                // If "thread" is one-to-one, the message has only one status, and the MTS is the latest in the thread
                boolean isClear = thread.isOneToOne(sessionManager) && message.getMessageStatuses().size() == 1 && (message == thread.getLastMessage());

                // For pager threads, or when the read status can't be assumed:
                if (thread.isPagerThread() || !hasNoOtherRecipients && !isClear) {
                    // If the message status hasn't already been fetched:
                    if (message.shouldUpdateStatuses()) {
                        // Fetch all statuses for this message
                        message.setLoadingStatuses(true);
                        ServerApi.getInstance().fetchMessageStatuses(requireContext(), message, new StatusCallback(message));
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * The title falls back in order: patient name, free-text patient name, subject (which is then
     * not used as subtitle), a pager title with the sender's name, and finally the default title.
     * For example, with no patient names and subject Rounds, the title is Rounds and no subtitle
     * is set.
     */
    public void updateTitle() {
        String title = thread.getPatientName();
        String freeTextTitle = thread.getFreeTextPatientName();
        if (TextUtils.isEmpty(title) && !TextUtils.isEmpty(freeTextTitle)) {
            title = freeTextTitle;
        }

        String subject = thread.getSubject();
        if (TextUtils.isEmpty(title)) {
            if (!TextUtils.isEmpty(subject)) {
                title = subject;
                subject = null;
            } else {
                if (thread.isPagerThread()) {
                    HCProfile sender = thread.getSender(sessionManager);
                    if (sender != null) {
                        title = getString(R.string.thread_pager_title, sender.getFullName());
                    } else {
                        title = getString(R.string.thread_default_title);
                    }
                } else {
                    title = getString(R.string.thread_default_title);
                }
            }
        }

        final ActionBar toolbar = getCompatActivity().getSupportActionBar();
        if (toolbar != null) {
            if (!TextUtils.isEmpty(title)) toolbar.setTitle(title);
            if (!TextUtils.isEmpty(subject)) toolbar.setSubtitle(subject);
        }

        updateComposerVisibility();
    }

    /**
     * Posted so the keyboard is shown after the focus change has been processed.
     */
    @Override
    public void onComposerFocused() {
        if (editText != null) {
            editText.post(new Runnable() {
                @Override
                public void run() {
                    showKeyboard(editText);
                }
            });
        }
    }

    /**
     * List used by the thread layout. The (Context, AttributeSet) constructor is the one the
     * layout inflater calls. Every size change, for example the keyboard shrinking the list, jumps
     * to the last row.
     */
    public static class MyListView extends ListView {
        public MyListView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // keep the last row in view when the list is resized
            setSelection(getCount() - 1);
        }
    }

    /**
     * Completes a send. withText records whether the text was sent, so that clearPending knows
     * what to clear.
     */
    private class SendCallback implements ApiRequestCallback {

        final boolean withText;

        SendCallback(boolean withText) {
            this.withText = withText;
        }

        @Override
        public void apiRequestSucceeded(Object result) {
            // The callback may arrive after the fragment is gone, so nothing is touched then.
            if (!isAttachedAndActive()) {
                return;
            }
            // Rebuilds the rows so the new message appears, scrolls towards it and enables the
            // composer again.
            adapter.notifyDataSetChanged();
            listView.smoothScrollToPosition(listView.getAdapter().getCount() - 1);
            setComposerEnabled(true);
            // clear pending message / attachments once the server has taken them
            if (!"error".equalsIgnoreCase(((JSONObject) result).optString("status"))) {
                composer.clearPending(withText);
                composerChangeId = null;
            }
            scrollToBottom();
            // On an error status, the server's message is shown in a dialog. A missing status or
            // message key throws, and the exception is printed and ignored.
            try {
                JSONObject json = (JSONObject) result;
                if (json.getString("status").equalsIgnoreCase("error")) {
                    showErrorDialog(json.getString("message"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void apiRequestFailed(Exception e) {
            if (!isAttachedAndActive()) {
                return;
            }
            setComposerEnabled(true);
            Toast.makeText(getContext(), R.string.thread_send_failed_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Ends a status fetch for one message. Only a Boolean true result counts as success. Anything
     * else, including null, goes through apiRequestFailed. Both paths clear the loading flag and
     * redraw.
     */
    private class StatusCallback implements ApiRequestCallback {

        private final HCMessage message;

        StatusCallback(HCMessage message) {
            this.message = message;
        }

        @Override
        public void apiRequestFailed(Exception e) {
            message.setLoadingStatuses(false);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void apiRequestSucceeded(Object result) {
            if (result != null && (boolean) result) {
                message.setLoadingStatuses(false);
                adapter.notifyDataSetChanged();
            } else {
                apiRequestFailed(null);
            }
        }
    }

    /**
     * Turns the thread into list rows. When the oldest loaded seq is above 1, list position 0 is
     * the load-earlier row and every other list position is its items index plus 1. items is
     * rebuilt lazily whenever itemsDirty is set.
     */
    private class MessageAdapter extends BaseAdapter {

        /**
         * The five row types must stay within 0..4, because ListView needs view types below
         * getViewTypeCount, which returns 5.
         */
        static private final int ROW_TYPE_LOAD_MORE = 0;
        static private final int ROW_TYPE_MINE = 1;
        static private final int ROW_TYPE_THEIRS = 2;
        static private final int ROW_TYPE_SYSTEM = 3;
        static private final int ROW_TYPE_HEADER = 4;

        /**
         * The IS_ values index the first dimension of backgroundIds, which has entries only for 0
         * and 1; system rows never reach pickBackground. NORMAL and URGENT index the second
         * dimension.
         */
        static private final int BACKGROUND_IS_MINE = 0;
        static private final int BACKGROUND_IS_THEIRS = 1;
        static private final int BACKGROUND_IS_SYSTEM = 2;
        static private final int BACKGROUND_NORMAL = 0;
        static private final int BACKGROUND_URGENT = 1;

        /**
         * Scaled badge drawables keyed by resource id, so each badge is decoded and scaled only
         * once per adapter.
         */
        private final SparseArray<Drawable> drawableCache = new SparseArray<>();

        /**
         * Set only by notifyDataSetInvalidated. While it is set, getCount reports 0 rows.
         */
        private boolean invalidated;
        /**
         * Starts true so the first getCount, getItem or getItemViewType call builds items.
         */
        private boolean itemsDirty = true;
        /**
         * Set by invalidatePlaceholder. The next rebuild then appends the header at the end
         * instead of keeping its old index.
         */
        private boolean placeholderStale;

        private final Context context;
        private final SessionManager currentUser;
        private final HCThread thread;
        private final LayoutInflater inflater;

        /**
         * A single view shared by every load-earlier row. getView returns it directly and never
         * recycles it.
         */
        private final View loadingFooter;
        /**
         * Inflated only when the thread has a patient. In that case the placeholder item marks
         * where it goes in items.
         */
        private final View patientHeader;
        private ArrayList<HCBase> items;
        private HCItemPlaceholder placeholder;

        /**
         * parent is used only for layout params while inflating the footer and header.
         */
        MessageAdapter(Context context, SessionManager currentUser, HCThread thread, ViewGroup parent) {
            this.context = context;
            this.currentUser = currentUser;
            this.thread = thread;
            inflater = LayoutInflater.from(context);
            loadingFooter = inflater.inflate(R.layout.loading_footer, parent, false);
            patientHeader = thread.hasPatient() ? inflater.inflate(R.layout.thread_view_patient_button, parent, false) : null;
            if (patientHeader != null) {
                placeholder = new HCItemPlaceholder("inline");

                ViewGroup viewButton = (ViewGroup) patientHeader.findViewById(R.id.patientButton);
                if (viewButton != null) {
                    // Opens the patient profile with this thread's id. The inline header row in
                    // itemClickListener opens it without an id.
                    viewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Open Patient Profile from "View Patient" link at top of thread
                            getActivityHost().showPatient(new HCPatient(thread.getPatient().toString()), thread.get_id());
                            Analytics.logEvent("View_Patient_from_Thread");
                        }
                    });
                }
            }
        }

        /**
         * True exactly when the patient header was inflated, since placeholder is created only in
         * that case.
         */
        private boolean hasPatientHeader() {
            return placeholder != null;
        }

        /**
         * Seq 1 is the thread's first message. For example, an oldest loaded seq of 1 means no
         * load-earlier row, and 41 means one row.
         */
        private boolean hasOlderMessages() {
            return (thread.hasMessages() && thread.getMessages().get(0).getSeq() > 1);
        }

        /**
         * Compares firstUnreadPosition, an index into items, with the list's first visible
         * position.
         */
        boolean isUnreadAboveScreen() {
            return firstUnreadPosition < listView.getFirstVisiblePosition();
        }

        void invalidatePlaceholder() {
            placeholderStale = true;
        }

        /**
         * Ids are positions, so an id names a slot in the list rather than a message.
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * For example, 20 messages, one time separator and the placeholder make 22 items; with
         * oldest seq 41 the count becomes 23.
         */
        @Override
        public int getCount() {
            if (itemsDirty) {
                rebuildItems();
            }
            if (invalidated) {
                return 0;
            }
            int count = items.size();
            if (hasOlderMessages()) {
                count++; // load earlier messages
            }
            return count;
        }

        /**
         * Returns null for the load-earlier row. Other positions are shifted down by one when that
         * row exists, so list position 5 reads items[4].
         */
        @Override
        public Object getItem(int position) {
            if (itemsDirty) {
                rebuildItems();
            }
            if (isLoadMorePosition(position)) {
                // load earlier messages
                return null;
            }
            if (hasOlderMessages()) {
                position--;
            }
            return items.get(position);
        }

        @Override
        public int getViewTypeCount() {
            return 5;
        }

        /**
         * The placeholder is matched by reference. Messages split into system, mine and theirs.
         * Any other item type throws.
         */
        @Override
        public int getItemViewType(int position) {
            if (itemsDirty) {
                rebuildItems();
            }
            if (isLoadMorePosition(position)) {
                // load earlier messages
                return ROW_TYPE_LOAD_MORE;
            }
            if (hasOlderMessages()) {
                position--;
            }
            HCBase item = items.get(position);
            if (item == placeholder) {
                return ROW_TYPE_HEADER;
            }
            if (item instanceof HCMessage) {
                HCMessage message = (HCMessage) item;
                if (message.isSystem()) {
                    return ROW_TYPE_SYSTEM;
                }
                return message.isMine(currentUser) ? ROW_TYPE_MINE : ROW_TYPE_THEIRS;
            }
            throw new RuntimeException("Unknown item view type at position " + position);
        }

        /**
         * Load-earlier and header rows return their single shared views. Message rows reuse
         * convertView only when its holder has the same row type, and otherwise inflate a new row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int itemType = getItemViewType(position);
            if (itemType == ROW_TYPE_LOAD_MORE) {
                return loadingFooter;
            }
            if (itemType == ROW_TYPE_HEADER) {
                return patientHeader;
            }
            Object item = getItem(position);
            if (item == null) {
                // getItem returns null when an element of this index is reserved for load more.
                return loadingFooter;
            }
            if (item instanceof HCMessage) {
                HCMessage message = (HCMessage) item;
                // Binding a message row marks the message read for the current user, so a message
                // counts as read once its row is displayed.
                currentUser.markMessageRead(context, message);
                MessageViewHolder holder = null;
                View view = convertView;
                if (view != null) {
                    holder = (MessageViewHolder) view.getTag();
                    if (holder == null || holder.type != getItemViewType(position)) {
                        holder = null;
                        view = null;
                    }
                }
                if (view == null) {
                    view = createRow(position, parent);
                    holder = (MessageViewHolder) view.getTag();
                }
                // Runs before bindRow, because bindVoice may set playingHolder to this holder
                // again.
                clearPlayingHolder(message, holder);
                bindRow(view, position, message);
                return view;
            }
            throw new RuntimeException("Unknown view at position " + position);
        }

        /**
         * Called when a holder is rebound. If it is the playing holder and the new message is not
         * the loaded voice attachment, playingHolder is cleared so updateVoiceRow stops driving a
         * recycled row.
         */
        private void clearPlayingHolder(HCMessage message, MessageViewHolder holder) {
            // if the playing row is recycled, clear the old value
            if (holder == playingHolder) {
                if (message.isVoiceMessage()) {
                    HCAttachment attachment = message.getVoiceAttachment();
                    if (audioPlayer != null && audioPlayer.getAttachment() == attachment) {
                        return;
                    }
                }
                playingHolder = null;
            }
        }

        /**
         * Marks items for a lazy rebuild on the next access instead of rebuilding here.
         */
        @Override
        public void notifyDataSetChanged() {
            itemsDirty = true;
            super.notifyDataSetChanged();
        }

        @Override
        public void notifyDataSetInvalidated() {
            itemsDirty = true;
            super.notifyDataSetInvalidated();
            invalidated = true;
        }

        /**
         * Keeps the header at the same index across rebuilds. For example, if the header sat at
         * index 15 and new messages are appended, it goes back in at 15. If the new list is
         * shorter than that index, the header is left out of this build. On the first build, or
         * after invalidatePlaceholder, it is appended at the end.
         */
        private void rebuildItems() {
            itemsDirty = false;

            // rebuild the list, trying to preserve the same indices
            int oldIndex = -1;
            if (items != null && placeholder != null && !placeholderStale) {
                oldIndex = items.indexOf(placeholder);
                buildItemList();

                // insert inline header at same position if needed
                if (oldIndex != -1 && oldIndex <= items.size()) {
                    items.add(oldIndex, placeholder);
                }

            } else {
                placeholderStale = false;
                buildItemList();

                // add inline header at end if needed
                if (placeholder != null) {
                    items.add(placeholder);
                }
            }

            // Find position of first unread message from someone else
            int unreadIndex = 0;
            boolean found = false;
            for (Object item : items) {
                if (item instanceof HCMessage) {
                    HCMessage message = (HCMessage) item;
                    if (message.isUnread() && !message.isMine(currentUser)) {
                        found = true;
                        break;
                    }
                }
                unreadIndex++;
            }
            if (found) {
                firstUnreadPosition = unreadIndex;
            } else {
                firstUnreadPosition = items.size() - 1;
            }
        }

        /**
         * A time separator is inserted before a message that comes at least 6 hours (21600
         * seconds) after the previous one. For example 09:00 then 15:30 is 23400 seconds, so one
         * separator goes in. A null date sets lastDate to null, so no separator goes before the
         * next message either.
         */
        private void buildItemList() {
            int thresholdInSeconds = 6 * 60 * 60; // 6 hours
            ArrayList<HCBase> items = new ArrayList<>();
            Date lastDate = null;
            for (HCMessage message : thread.getMessages()) {
                Date newDate = message.getTimeCreated();
                if (lastDate != null && newDate != null) {
                    long diff = newDate.getTime() - lastDate.getTime();
                    if (diff / 1000 >= thresholdInSeconds) {
                        String timeLabel = DateUtils.formatRecentTimestamp(newDate, requireContext());
                        HCMessage timestampMessage = thread.createLocalSystemMessage(
                                currentUser, timeLabel, newDate, HCMessage.INTERNAL_TYPE_TIMESTAMP);
                        if (timestampMessage != null) {
                            items.add(timestampMessage);
                        }
                    }
                }
                items.add(message);
                lastDate = newDate;
            }
            // External threads with other recipients end with a system notice showing either
            // expiry or the time left until it.
            if (thread.isExternal() && thread.getRecipientIdsWithoutMe(currentUser).size() > 0) {
                boolean isExpired = thread.isExpired();
                String text = isExpired
                        ? getString(R.string.thread_external_expired_message)
                        : getString(R.string.thread_external_will_expire_message,
                        DateUtils.formatTimeUntil(thread.getExpiration(), requireContext()));
                HCMessage message = thread.createLocalSystemMessage(currentUser, text, null, HCMessage.INTERNAL_TYPE_EXTERNAL);
                if (message != null) {
                    items.add(message);
                }
            }
            // The list is built locally and only then replaces items.
            this.items = items;
        }

        /**
         * Only message row types are inflated here. A holder is created and stored as the view's
         * tag for reuse.
         */
        private View createRow(int position, ViewGroup parent) {
            View view;
            int type = getItemViewType(position);
            switch (type) {
                case ROW_TYPE_MINE:
                    view = inflateMineRow(parent);
                    break;
                case ROW_TYPE_THEIRS:
                    view = inflateTheirRow(parent);
                    break;
                case ROW_TYPE_SYSTEM:
                    view = inflateSystemRow(parent);
                    break;
                default:
                    throw new RuntimeException("Unknown itemType: " + type);
            }
            createViewHolder(view, type);
            return view;
        }

        private View inflateMineRow(ViewGroup parent) {
            return inflater.inflate(R.layout.thread_my_message_row, parent, false);
        }

        private View inflateTheirRow(ViewGroup parent) {
            return inflater.inflate(R.layout.thread_your_message_row, parent, false);
        }

        private View inflateSystemRow(ViewGroup parent) {
            return inflater.inflate(R.layout.thread_system_row, parent, false);
        }

        /**
         * System rows lack some of these ids, so fields such as senderName and profileImage may be
         * null, and the bind methods check for that. The voice views stay behind audioStub until a
         * voice message needs them.
         */
        private void createViewHolder(View view, int type) {
            MessageViewHolder holder = new MessageViewHolder(type);
            holder.senderName = (TextView) view.findViewById(R.id.threadMessageSender);
            holder.timestamp = (TextView) view.findViewById(R.id.threadMessageTimestamp);
            holder.statusText = (TextView) view.findViewById(R.id.threadMessageStatus);
            holder.messageText = (TextView) view.findViewById(R.id.threadMessageContent);
            holder.messageBubble = view.findViewById(R.id.threadMessageLayout);
            holder.profileImage = (ImageView) view.findViewById(R.id.threadProfileImageView);
            holder.urgentIcon = (ImageView) view.findViewById(R.id.threadUrgentImage);
            holder.attachments = (FlowLayout) view.findViewById(R.id.threadAttachments);
            holder.recipientsProgress = (ProgressBar) view.findViewById(R.id.threadRecipientsProgress);
            holder.recipients = (LinearLayout) view.findViewById(R.id.threadRecipients);
            holder.audioStub = (ViewStub) view.findViewById(R.id.threadAudioStub);
            view.setTag(holder);
        }

        /**
         * After type-specific binding, the top padding is set to the large gap for the first row
         * of a group and the small gap otherwise.
         */
        private void bindRow(View view, int position, HCMessage message) {
            int type = getItemViewType(position);
            MessageViewHolder holder = (MessageViewHolder) view.getTag();
            switch (type) {
                case ROW_TYPE_MINE:
                    bindMessage(holder, message, position, BACKGROUND_IS_MINE);
                    break;

                case ROW_TYPE_THEIRS:
                    bindMessage(holder, message, position, BACKGROUND_IS_THEIRS);
                    break;

                case ROW_TYPE_SYSTEM:
                    bindSystemMessage(holder, message);
                    break;

                default:
                    throw new RuntimeException("Unknown itemType: " + type);
            }
            int marginTop = (int) getResources().getDimension(isFirstInGroup(position)
                    ? R.dimen.thread_message_gap_large
                    : R.dimen.thread_message_gap_small);
            view.setPadding(view.getPaddingLeft(), marginTop, view.getPaddingRight(), view.getPaddingBottom());
        }

        /**
         * Click listeners and context-menu registration are reapplied on each bind, because
         * recycled views may have come from another row. The steps are independent except that the
         * background and sender depend on this row's group position.
         */
        private void bindMessage(MessageViewHolder holder, HCMessage message, int position, int backgroundType) {
            int backgroundResource = pickBackground(position, backgroundType, message.isUrgent());
            holder.messageText.setOnClickListener(messageClickListener);
            holder.messageBubble.setOnClickListener(messageClickListener);
            holder.messageBubble.setBackgroundResource(backgroundResource);
            registerForContextMenu(holder.messageText);
            registerForContextMenu(holder.messageBubble);
            bindTimestamp(holder, message, position);
            bindUrgent(holder, message);
            bindContent(holder, message.getContent(), backgroundType);
            bindAttachments(holder, message);
            bindStatus(holder, message, position);
            bindSender(holder, message, position);
            bindProfileImage(holder, message, position);
        }

        /**
         * Voice messages use the dedicated voice views. Other messages use the attachment grid,
         * which is shown only when there is at least one attachment.
         */
        private void bindAttachments(MessageViewHolder holder, HCMessage message) {
            boolean isVoice = message.isVoiceMessage();
            setVoiceVisible(holder, isVoice);
            setAttachmentsVisible(holder, !isVoice && message.getAttachments().size() > 0);
            if (isVoice) {
                bindVoice(holder, message);
            } else {
                addAttachmentViews(holder, message);
            }
        }

        private void bindUrgent(MessageViewHolder holder, HCMessage message) {
            holder.urgentIcon.setVisibility(message.isUrgent() ? View.VISIBLE : View.GONE);
        }

        /**
         * Tagging the attachment with this holder makes it the row updateVoiceRow will draw. If
         * this attachment is already loaded in the player, this holder becomes the playing one
         * again.
         */
        private void bindVoice(MessageViewHolder holder, HCMessage message) {
            final HCAttachment attachment = message.getVoiceAttachment();
            attachment.setTag(holder);
            if (audioPlayer != null && audioPlayer.getAttachment() == attachment) {
                playingHolder = holder;
            }
            holder.voiceButton.setOnClickListener(voiceClickListener);
            updateVoiceRow(attachment, holder);
        }

        /**
         * Empty text hides the text view. Link colour is white on my bubbles and the tint colour
         * on theirs, while system rows keep the layout's colour. A new LinkTextMethod is attached
         * on each bind.
         */
        private void bindContent(MessageViewHolder holder, String content, int backgroundType) {
            holder.messageText.setText(content);
            holder.messageText.setVisibility(TextUtils.isEmpty(content) ? View.GONE : View.VISIBLE);
            if (backgroundType == BACKGROUND_IS_MINE) {
                holder.messageText.setLinkTextColor(ContextCompat.getColor(context, android.R.color.white));
            } else if (backgroundType == BACKGROUND_IS_THEIRS) {
                holder.messageText.setLinkTextColor(ContextCompat.getColor(context, R.color.seldeno_tint));
            }
            holder.messageText.setMovementMethod(new LinkTextMethod(new LinkTextMethod.LinkListener() {
                @Override
                public void onLinkPressed(String url) {
                }

                @Override
                public void onLinkClicked(String url, LinkTextMethod.LinkType linkType) {
                    try {
                        // Phone links open a popup. Two options open the dialer with the number,
                        // one as is and one with a prefix, and the third hands the number to
                        // CallLauncher.
                        if (linkType.equals(LinkTextMethod.LinkType.PHONE)) {
                            PopupMenu popup = new PopupMenu(requireContext(), holder.messageText);
                            MenuInflater inflater = popup.getMenuInflater();
                            inflater.inflate(R.menu.call_menu, popup.getMenu());
                            popup.setOnMenuItemClickListener(item -> {
                                Intent dialIntent;
                                if (R.id.menu_show_caller_id == item.getItemId()) {
                                    // Show caller ID
                                    dialIntent = new Intent(Intent.ACTION_DIAL);
                                    dialIntent.setData(Uri.parse("tel:" + url));
                                    startActivity(dialIntent);
                                } else if (R.id.menu_hide_caller_id == item.getItemId()) {
                                    // Hide caller ID
                                    dialIntent = new Intent(Intent.ACTION_DIAL);
                                    dialIntent.setData(Uri.parse("tel:*67" + url));
                                    startActivity(dialIntent);
                                } else if (R.id.menu_call_with_doximity == item.getItemId()) {
                                    // call with Doximity
                                    CallLauncher.callWithDoximity(requireContext(), url);
                                }
                                return true;
                            });
                            popup.show();
                        } else if (linkType.equals(LinkTextMethod.LinkType.WEB_URL)) {
                            Intent openURL = new Intent(android.content.Intent.ACTION_VIEW);
                            openURL.setData(Uri.parse(url));
                            startActivity(openURL);
                        } else if (linkType.equals(LinkTextMethod.LinkType.EMAIL_ADDRESS)) {
                            Intent sendMail = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", url, null));
                            startActivity(sendMail);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, requireContext()));
        }

        /**
         * Looks up backgroundIds[sender][urgency][selected] and then picks one of four shapes. For
         * example, a message of mine that is urgent, not selected, first in its group but not last
         * gives the urgent top drawable.
         */
        private int pickBackground(int position, int backgroundType, boolean isUrgent) {
            boolean isSelected = position == (selectedMessagePosition + (hasOlderMessages() ? 1 : 0));
            boolean isFirst = isFirstInGroup(position);
            boolean isLast = isLastInGroup(position);
            int[] array = backgroundIds[backgroundType][isUrgent ? BACKGROUND_URGENT : BACKGROUND_NORMAL][isSelected ? 1 : 0];
            if (isFirst && isLast) {
                return array[0]; // aloneImageId
            } else if (isFirst) {
                return array[1]; // firstImageId
            } else if (isLast) {
                return array[3]; // lastImageId
            }
            return array[2]; // middleImageId
        }

        /**
         * A group breaks at position 0, on a change of row type, after a non-message item such as
         * the header, or when the two profiles are different objects (compared by reference).
         */
        private boolean isFirstInGroup(int position) {
            if (position - 1 < 0) {
                return true;
            }
            if (getItemViewType(position) != getItemViewType(position - 1)) {
                return true;
            }
            Object previous = getItem(position - 1);
            if (!(previous instanceof HCMessage)) {
                return true;
            }
            HCMessage first = (HCMessage) getItem(position);
            HCMessage second = (HCMessage) previous;
            return (first == null || first.getProfile(currentUser) != second.getProfile(currentUser));
        }

        /**
         * Mirror of isFirstInGroup looking one row ahead. The final row is always the last in its
         * group.
         */
        private boolean isLastInGroup(int position) {
            if (position + 1 >= getCount()) {
                return true;
            }
            if (getItemViewType(position) != getItemViewType(position + 1)) {
                return true;
            }
            Object next = getItem(position + 1);
            if (!(next instanceof HCMessage)) {
                return true;
            }
            HCMessage first = (HCMessage) getItem(position);
            HCMessage second = (HCMessage) next;
            return (first == null || first.getProfile(currentUser) != second.getProfile(currentUser));
        }

        private boolean isLoadMorePosition(int position) {
            return hasOlderMessages() && position == 0;
        }

        /**
         * True for the final row, and for the second-to-last row when the final item is the header
         * placeholder or a system message such as the external notice. bindTimestamp uses it to
         * decide whether to show the sent footer.
         */
        private boolean isTailOfSection(int position) {
            Object item = getItem(position);
            if (item instanceof HCMessage) {
                int count = getCount();
                if (position == count - 1) {
                    return true;
                }
                if (position == count - 2) {
                    Object last = getItem(count - 1);
                    return last == placeholder ||
                            (last instanceof HCMessage && ((HCMessage) last).isSystem());
                }
            }
            return false;
        }

        /**
         * System rows have text only. The external-expiry notice gets larger vertical padding than
         * time separators.
         */
        private void bindSystemMessage(MessageViewHolder holder, HCMessage message) {
            bindContent(holder, message.getContent(), BACKGROUND_IS_SYSTEM);
            // larger gap around the external thread expiry notice
            int padding = message.getInternalType() == HCMessage.INTERNAL_TYPE_EXTERNAL
                    ? getResources().getDimensionPixelOffset(R.dimen.system_message_gap_large)
                    : getResources().getDimensionPixelOffset(R.dimen.system_message_gap_default);
            holder.messageText.setPadding(0, padding, 0, padding);
        }

        /**
         * Only the selected row shows the recipients panel, or a spinner while statuses load.
         * Every other row hides both.
         */
        private void bindStatus(MessageViewHolder holder, HCMessage message, int position) {
            boolean isSelected = position == (selectedMessagePosition + (hasOlderMessages() ? 1 : 0));
            if (isSelected) {
                if (message.isLoadingStatuses()) {
                    setLoadingVisible(holder, true);
                } else {
                    setLoadingVisible(holder, false);
                    bindReadReceipts(message, holder);
                }
            } else {
                setLoadingVisible(holder, false);
                setRecipientsVisible(holder, false);
            }
        }

        /**
         * The name falls back to NA when the full name is null or empty, and external profiles
         * show the thread subject instead. The name and badge appear only at the head of a group,
         * but the view is forced visible for profiles that are not active users.
         */
        private void bindSender(MessageViewHolder holder, HCMessage message, int position) {
            if (holder.senderName == null) {
                return;
            }
            HCProfile profile = message.getProfile(currentUser);
            if (profile != null) {
                String name = "NA";
                if (profile.getFullName() != null) {
                    if (profile.isExternal()) {
                        name = thread.getSubject();
                    } else if (profile.getFullName().length() > 0) {
                        name = profile.getFullName();
                    }
                }
                boolean isHead = isFirstInGroup(position);
                holder.senderName.setText(isHead ? name : null);
                int badge = isHead ? ProfileDisplayUtil.getBadgeIcon(profile) : 0;
                Drawable drawable = null;
                if (badge > 0) {
                    drawable = getStatusDrawable(badge);
                }
                holder.senderName.setCompoundDrawables(null, null, drawable, null);
                holder.senderName.setVisibility(isHead ? View.VISIBLE : View.GONE);
                if (!profile.isActiveUser()) {
                    holder.senderName.setVisibility(View.VISIBLE);
                }
            } else {
                holder.senderName.setVisibility(View.GONE);
            }
        }

        /**
         * Only the last row of a group shows the avatar and takes profile taps. Other rows clear
         * both, since the view may be recycled.
         */
        private void bindProfileImage(MessageViewHolder holder, HCMessage message, int position) {
            if (holder.profileImage == null) {
                return;
            }
            if (isLastInGroup(position)) {
                HCProfile profile = message.getProfile(currentUser);
                AvatarLoader.loadProfileAvatar(getContext(), holder.profileImage, profile);
                holder.profileImage.setOnClickListener(profileClickListener);
            } else {
                holder.profileImage.setImageDrawable(null);
                holder.profileImage.setOnClickListener(null);
            }
        }

        /**
         * The sent footer appears only on the section tail while nothing is selected. The
         * creator's own status is not counted. For example, 4 statuses with one from the creator
         * and 2 read give count 3 and readCount 2, so the text is seen by 2. The status line is
         * shown only on the current user's own messages.
         */
        private void bindTimestamp(MessageViewHolder holder, HCMessage message, int position) {
            String userId = currentUser.getProfileId();
            List<HCMessageStatus> statuses = message.getMessageStatuses();

            boolean isLastInSection = isTailOfSection(position);
            boolean showFooter = isLastInSection && selectedMessagePosition == -1;

            HCBase profile = message.getProfile(currentUser);
            boolean isNotMine = profile == null || !userId.equals(profile.get_id());

            String timeText = showFooter ? String.format("Sent %s", message.getTimePostedSmart(getContext())) : null;
            holder.timestamp.setText(timeText);
            holder.timestamp.setVisibility(showFooter ? View.VISIBLE : View.GONE);

            Date latestReadTime = new Date(0); // Jan 1 1970
            int readCount = 0;
            int count = 0;
            String creatorUserId = message.getUserId();
            for (HCMessageStatus s : statuses) {
                if (s.getUserId().equals(creatorUserId)) {
                    continue;
                }
                count++;
                if (s.isRead()) {
                    readCount++;

                    Date timeRead = s.getTimeRead();
                    if (timeRead != null) {
                        if (timeRead.after(latestReadTime)) {
                            latestReadTime = timeRead;
                        }
                    }
                }
            }

            String statusText;
            if (!showFooter) {
                statusText = null;
            } else {
                if (thread.isOneToOne(currentUser)) {
                    if (readCount == 1) {
                        // Date(0) is the starting value of latestReadTime, so equality here means
                        // no read status had a read time.
                        if (latestReadTime.equals(new Date(0))) {
                            // Seen <no timeRead value>
                            statusText = getString(R.string.thread_message_status_seen, "");
                        } else {
                            // Seen {timeRead}
                            statusText = getString(R.string.thread_message_status_seen, DateUtils.formatChatTimestamp(latestReadTime, context));
                        }
                    } else {
                        // Unseen
                        statusText = getString(R.string.thread_message_status_unseen);
                    }
                } else {
                    if (readCount > 0) {
                        if (readCount == count) {
                            // Seen by all
                            statusText = getString(R.string.thread_message_status_seen_all);
                        } else {
                            // Seen by {x}
                            statusText = getString(R.string.thread_message_status_seen_by_n, readCount);
                        }
                    } else {
                        // Unseen
                        statusText = getString(R.string.thread_message_status_unseen);
                    }
                }
            }
            holder.statusText.setText(statusText);
            holder.statusText.setVisibility(showFooter && !isNotMine ? View.VISIBLE : View.GONE);
        }

        private void setAttachmentsVisible(MessageViewHolder holder, boolean visible) {
            holder.attachments.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        /**
         * Inflates the stub only the first time a holder needs voice views. Hiding is skipped when
         * they were never inflated.
         */
        private void setVoiceVisible(MessageViewHolder holder, boolean visible) {
            if (!visible && holder.voiceView == null) {
                return;
            }
            if (visible && holder.voiceView == null) {
                bindVoiceViews(holder);
            }
            holder.voiceView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        /**
         * Showing the spinner hides the recipients list; setRecipientsVisible does the reverse.
         */
        private void setLoadingVisible(MessageViewHolder holder, boolean visible) {
            if (visible) {
                holder.recipients.setVisibility(View.GONE);
            }
            holder.recipientsProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        private void setRecipientsVisible(MessageViewHolder holder, boolean visible) {
            if (visible) {
                holder.recipientsProgress.setVisibility(View.GONE);
            }
            holder.recipients.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        /**
         * The grid is rebuilt on each bind. Every attachment gets a fixed square thumbnail tagged
         * with its attachment for clicks. Audio attachments also get a centered play icon, and the
         * container's tag points to that icon so updateVoiceRow can find it.
         */
        private void addAttachmentViews(MessageViewHolder holder, HCMessage message) {
            holder.attachments.removeAllViews();
            final int maxSize = HCAttachment.THREAD_ATTACHMENT_MAX_SIZE_PX;
            for (final HCAttachment attachment : message.getAttachments()) {
                attachment.setTag(holder);
                // onMeasure always reports maxSize by maxSize, so every thumbnail takes the same
                // square cell whatever its content.
                ImageView inner = new androidx.appcompat.widget.AppCompatImageView(context) {
                    @Override
                    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                        setMeasuredDimension(maxSize, maxSize);
                    }
                };
                inner.setId(R.id.attachment_icon_audio);
                inner.setMaxHeight(maxSize);
                inner.setMaxWidth(maxSize);
                inner.setLayoutParams(new FlowLayout.LayoutParams(maxSize, maxSize));
                inner.setScaleType(ImageView.ScaleType.FIT_CENTER);
                inner.setAdjustViewBounds(true);
                inner.setTag(R.id.tag_attachment, attachment);
                inner.setOnClickListener(attachmentClickListener);
                FrameLayout outer = AttachmentPreviewView.createPreviewContainer(inner, attachment);
                outer.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                RelativeLayout alignContainer = new RelativeLayout(context);
                alignContainer.addView(outer);
                if (attachment.isAudio()) {
                    // Play icon
                    ImageView imageView = new ImageView(context);
                    imageView.setImageResource(getPlayIconResource(attachment));
                    imageView.setTag(attachment);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            HCAttachment.ATTACHMENT_BUTTON_SIZE_PX, HCAttachment.ATTACHMENT_BUTTON_SIZE_PX);
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL, R.id.attachment_icon_audio);
                    params.addRule(RelativeLayout.CENTER_VERTICAL, R.id.attachment_icon_audio);
                    imageView.setLayoutParams(params);
                    alignContainer.addView(imageView);
                    alignContainer.setTag(imageView);
                }
                holder.attachments.addView(alignContainer, new FlowLayout.LayoutParams(maxSize, maxSize));
            }
        }

        private void bindVoiceViews(MessageViewHolder holder) {
            if (holder.voiceView != null) {
                return;
            }
            holder.voiceView = holder.audioStub.inflate();
            holder.voiceButton = ((ImageView) holder.voiceView.findViewById(R.id.threadVoiceButton));
            holder.voiceProgress = ((ProgressBar) holder.voiceView.findViewById(R.id.threadVoicePlayProgress));
            holder.voiceLength = ((TextView) holder.voiceView.findViewById(R.id.threadVoiceLength));
            holder.voiceLoadProgress = ((ProgressBar) holder.voiceView.findViewById(R.id.threadVoiceLoadProgress));
        }

        /**
         * setCompoundDrawables uses the drawable's bounds as they are, so the bounds are set to
         * the scaled size here. The cached instance is shared by every row that shows the same
         * badge.
         */
        private Drawable getStatusDrawable(int drawableId) {
            Drawable drawable = drawableCache.get(drawableId);
            if (drawable == null) {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), drawableId);
                int size = getResources().getDimensionPixelSize(R.dimen.thread_sender_status_size);
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
                drawable = new BitmapDrawable(getResources(), scaledBitmap);
                drawable.setBounds(0, 0, size, size);
                drawableCache.put(drawableId, drawable);
            }
            return drawable;
        }

        /**
         * One recipient row. The caller alternates its background colour. It shows the read time,
         * seen without a time, or unseen, together with a matching tinted icon.
         */
        private View createReadAtRow(HCProfile profile, HCMessageStatus status, int backgroundColor, ViewGroup parentView) {
            View v = inflater.inflate(R.layout.thread_row_detail_readat, parentView, false);
            v.setBackgroundColor(ContextCompat.getColor(context, backgroundColor));
            TextView nameTextView = (TextView) v.findViewById(R.id.messageDetailRowRecipient);
            TextView statusTextView = (TextView) v.findViewById(R.id.messageDetailRowStatus);
            boolean isRead = status != null && status.isRead();

            int resourceId = ProfileDisplayUtil.getBadgeIcon(profile);
            Drawable drawable = null;
            if (resourceId > 0) {
                drawable = getStatusDrawable(resourceId);
            }
            nameTextView.setText(profile.getFullName());
            nameTextView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            String statusText;
            if (isRead) {
                Date timeRead = status.getTimeRead();
                if (timeRead != null) {
                    statusText = DateUtils.formatChatTimestamp(timeRead, context);
                } else {
                    statusText = getString(R.string.thread_message_details_seen);
                }
            } else {
                statusText = getString(R.string.thread_message_details_unseen);
            }
            statusTextView.setText(statusText);
            setStatusIcon(statusTextView, isRead ? R.drawable.thread_view_seen_5 : R.drawable.thread_view_unseen_5);
            return v;
        }

        /**
         * First row of the details list: the sender with the created time and a seen icon.
         */
        private View createSenderRow(HCProfile profile, Date date, ViewGroup parentView) {
            View v = inflater.inflate(R.layout.thread_row_detail_readat, parentView, false);
            v.setBackgroundColor(ContextCompat.getColor(context, R.color.background_color));
            TextView nameTextView = (TextView) v.findViewById(R.id.messageDetailRowRecipient);
            TextView statusTextView = (TextView) v.findViewById(R.id.messageDetailRowStatus);
            int resourceId = ProfileDisplayUtil.getBadgeIcon(profile);
            Drawable drawable = null;
            if (resourceId > 0) {
                drawable = getStatusDrawable(resourceId);
            }
            nameTextView.setText(profile.getFullName());
            nameTextView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            statusTextView.setText(getString(R.string.thread_message_sender_timestamp_format, DateUtils.formatChatTimestamp(date, context)));
            setStatusIcon(statusTextView, R.drawable.thread_view_seen_5);
            return v;
        }

        /**
         * Single row for the one-to-one case. The status text is hidden when the only status
         * belongs to the current user.
         */
        private View createOneToOneReadRow(Date date, HCMessageStatus status, ViewGroup parentView) {
            View v = inflater.inflate(R.layout.thread_row_detail_readat, parentView, false);
            v.setBackgroundColor(ContextCompat.getColor(context, R.color.background_color));
            TextView nameTextView = (TextView) v.findViewById(R.id.messageDetailRowRecipient);
            TextView statusTextView = (TextView) v.findViewById(R.id.messageDetailRowStatus);
            nameTextView.setText(getString(R.string.thread_message_sender_timestamp_format, DateUtils.formatChatTimestamp(date, context)));
            boolean isRead = status != null && status.isRead();
            boolean notMine = status != null && !status.getUserId().equals(currentUser.getProfileId());
            String statusText;
            if (isRead) {
                Date timeRead = status.getTimeRead();
                if (timeRead != null) {
                    statusText = getString(R.string.thread_message_one_to_one_received_timestamp_format, DateUtils.formatChatTimestamp(timeRead, context));
                } else {
                    statusText = getString(R.string.thread_message_details_seen);
                }
            } else {
                statusText = getString(R.string.thread_message_details_unseen);
            }
            statusTextView.setText(statusText);
            setStatusIcon(statusTextView, isRead ? R.drawable.thread_view_seen_5 : R.drawable.thread_view_unseen_5);
            statusTextView.setVisibility(notMine ? View.VISIBLE : View.GONE);
            return v;
        }

        /**
         * Tints the icon grey and places it at the end of the text; nothing is done if the
         * resource yields no drawable.
         */
        private void setStatusIcon(TextView tv, int id) {
            Drawable statusIcon = context.getDrawable(id);
            if (statusIcon != null) {
                DrawableCompat.setTintList(statusIcon, ContextCompat.getColorStateList(context, R.color.grey_2));
                tv.setCompoundDrawablesWithIntrinsicBounds(null, null, statusIcon, null);
            }
        }

        /**
         * With exactly one status and two thread recipients, a single one-to-one row is shown.
         * Otherwise a sender row comes first, then one row per status, skipping the current user's
         * status when they created the message; rowCount starts at 1, so the first status row is
         * grey. With no statuses, a no-receipt row is added.
         */
        private void bindReadReceipts(HCMessage message, MessageViewHolder holder) {
            holder.recipients.removeAllViews();
            LinearLayout linearLayout = holder.recipients;
            String userId = currentUser.getProfileId();
            boolean skipMine = false;
            int statusCount = message.getMessageStatuses().size();
            if (statusCount > 0) {
                View v;
                if (statusCount == 1 && thread.getRecipients().size() == 2) {
                    holder.recipients.addView(createOneToOneReadRow(message.getTimeCreated(), message.getMessageStatuses().get(0), linearLayout));
                } else {
                    HCProfile senderProfile = message.getProfile(currentUser);
                    v = createSenderRow(senderProfile, message.getTimeCreated(), linearLayout);
                    holder.recipients.addView(v);
                    HCProfile messageCreator = message.getProfile(currentUser);
                    skipMine = (messageCreator != null && userId.equals(messageCreator.get_id()));
                    int rowCount = 1;
                    for (HCMessageStatus status : message.getMessageStatuses()) {
                        if (skipMine && userId.equals(status.getUserId())) {
                            continue;
                        }
                        HCProfile profile = currentUser.findProfile(status.getUserId());
                        int backgroundColor = rowCount % 2 == 0 ? R.color.background_color : R.color.grey_4;
                        v = createReadAtRow(profile, status, backgroundColor, linearLayout);
                        holder.recipients.addView(v);
                        rowCount++;
                    }
                }
                setRecipientsVisible(holder, true);
            } else {
                View v = inflater.inflate(R.layout.thread_row_no_read_receipt, linearLayout, false);
                holder.recipients.addView(v);
            }
        }

        /**
         * Indexed as [sender: mine, theirs][normal, urgent][unselected, selected][alone, top,
         * middle, bottom]. The last index follows the order pickBackground uses.
         */
        private final int backgroundIds[][][][] = new int[][][][]{
                {
                        // user is mine
                        {
                                // non-urgent
                                new int[]{R.drawable.message_background_mine, R.drawable.message_background_mine_top, R.drawable.message_background_mine_middle, R.drawable.message_background_mine_bottom},
                                new int[]{R.drawable.thread_message_background_mine_selected, R.drawable.thread_message_background_mine_selected_top, R.drawable.thread_message_background_mine_selected_middle, R.drawable.thread_message_background_mine_selected_bottom},
                        },
                        {
                                // urgent
                                new int[]{R.drawable.message_background_mine_urgent, R.drawable.message_background_mine_urgent_top, R.drawable.message_background_mine_urgent_middle, R.drawable.message_background_mine_urgent_bottom},
                                new int[]{R.drawable.thread_message_background_mine_urgent_selected, R.drawable.thread_message_background_mine_urgent_selected_top, R.drawable.thread_message_background_mine_urgent_selected_middle, R.drawable.thread_message_background_mine_urgent_selected_bottom},
                        }
                },
                {
                        // user is someone else
                        {
                                // non-urgent
                                new int[]{R.drawable.message_background_theirs, R.drawable.message_background_theirs_top, R.drawable.message_background_theirs_middle, R.drawable.message_background_theirs_bottom},
                                new int[]{R.drawable.thread_message_background_theirs_selected, R.drawable.thread_message_background_theirs_selected_top, R.drawable.thread_message_background_theirs_selected_middle, R.drawable.thread_message_background_theirs_selected_bottom},
                        },
                        {
                                // urgent
                                new int[]{R.drawable.message_background_theirs_urgent, R.drawable.message_background_theirs_urgent_top, R.drawable.message_background_theirs_urgent_middle, R.drawable.message_background_theirs_urgent_bottom},
                                new int[]{R.drawable.thread_message_background_theirs_urgent_selected, R.drawable.thread_message_background_theirs_urgent_selected_top, R.drawable.thread_message_background_theirs_urgent_selected_middle, R.drawable.thread_message_background_theirs_urgent_selected_bottom},
                        }
                }
        };

        /**
         * Taps end here when text is selected in the view, so selecting text does not toggle the
         * details panel. Otherwise the tap is forwarded as an item click at the view's list
         * position.
         */
        private final View.OnClickListener messageClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == null) {
                    return;
                }
                if (v instanceof TextView) {
                    TextView textView = (TextView) v;
                    if (textView.getSelectionStart() != -1 || textView.getSelectionEnd() != -1) {
                        return;
                    }
                }

                int position = listView.getPositionForView(v);
                if (position != ListView.INVALID_POSITION) {
                    itemClickListener.onItemClick(listView, v, position, position);
                }
            }
        };

        /**
         * Takes a list position and turns it into an items index. The header row opens the
         * patient. Tapping the selected message again clears the selection, and system messages
         * never stay selected. Statuses are fetched under the same rules as updateMessageStatuses.
         * When the read state can be assumed, the selection is cleared so no details panel opens.
         */
        private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View view, int rawPosition, long id) {
                if (hasOlderMessages()) {
                    if (rawPosition == 0) {
                        // load earlier messages
                        return;
                    }
                    rawPosition--;
                }
                // Adds the load-earlier offset back, because getItemViewType takes a list
                // position.
                int itemViewType = getItemViewType(rawPosition + (hasOlderMessages() ? 1 : 0));
                HCMessage message = null;
                if (itemViewType == ROW_TYPE_HEADER) {
                    // Open Patient Profile from inline header
                    if (thread.hasPatient()) getActivityHost().showPatient(new HCPatient(thread.getPatient().toString()), null);
                    return;
                } else if (selectedMessagePosition != rawPosition) {
                    HCBase item = items.get(rawPosition);
                    if (item instanceof HCMessage) {
                        message = (HCMessage) item;
                        if (!message.isSystem()) {
                            selectedMessagePosition = rawPosition;
                        } else {
                            selectedMessagePosition = -1;
                        }
                    } else {
                        throw new RuntimeException("Unknown item click at position " + rawPosition);
                    }
                } else {
                    // toggle off mSelectedMessagePosition value
                    selectedMessagePosition = -1;
                }
                if (message != null) {
                    // If the message has no "other" recipients, then assume it's received and read by the other party
                    boolean hasNoOtherRecipients = thread.getRecipientsWithoutMe(currentUser).size() == 0;

                    // If "thread" is one-to-one, the message has only one status, and the MTS is the latest in the thread
                    boolean isClear = thread.isOneToOne(currentUser) && message.getMessageStatuses().size() == 1 && (message == thread.getLastMessage());

                    // For pager threads, or when the read status can't be assumed:
                    if (thread.isPagerThread() || !hasNoOtherRecipients && !isClear) {
                        // If the message status hasn't already been fetched:
                        if (message.shouldUpdateStatuses()) {
                            // Fetch all statuses for this message
                            message.setLoadingStatuses(true);
                            ServerApi.getInstance().fetchMessageStatuses(requireContext(), message, new StatusCallback(message));
                        }
                    } else {
                        selectedMessagePosition = -1;
                    }
                }
                notifyDataSetChanged();
                if (selectedMessagePosition != -1) {
                    // The delay lets the redrawn row, now taller with its details panel, lay out
                    // before scrolling brings as much of it into view as possible.
                    final int position = rawPosition; // scrolling child position, which might have shifted by 1
                    listView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            int scrollPosition = position;
                            if (hasOlderMessages()) {
                                scrollPosition++;
                            }
                            // Scroll to make as much of the child visible as possible
                            if (scrollPosition >= listView.getFirstVisiblePosition() && scrollPosition <= listView.getLastVisiblePosition()) {
                                View v = listView.getChildAt(scrollPosition - listView.getFirstVisiblePosition());
                                if (v != null) {
                                    Rect rect = new Rect(0, 0, v.getWidth(), v.getHeight());
                                    listView.requestChildRectangleOnScreen(v, rect, false);
                                    LogHelper.logDebug(TAG, "mSelectedMessagePosition - requestChildRectangleOnScreen - (%d / %d)", rect.width(), rect.height());
                                } else {
                                    listView.smoothScrollToPosition(scrollPosition);
                                    LogHelper.logDebug(TAG, "mSelectedMessagePosition - smoothScrollToPosition");
                                }
                            } else {
                                listView.setSelection(scrollPosition);
                                LogHelper.logDebug(TAG, "mSelectedMessagePosition - setSelection");
                            }
                        }
                    }, 200); // 200 millisecond delay
                }
                Analytics.logEvent("Message_Details_Opened");
            }
        };

        /**
         * Opens the profile of the tapped avatar's message sender in the context of this thread.
         */
        private final View.OnClickListener profileClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = listView.getPositionForView(v);
                if (position != ListView.INVALID_POSITION) {
                    Object object = getItem(position);
                    if (!(object instanceof HCMessage)) {
                        return;
                    }
                    HCMessage message = (HCMessage) object;
                    getActivityHost().showProfile(message.getProfile(currentUser), false, thread);
                    Analytics.logEvent("View_User_from_Thread");
                }
            }
        };

        /**
         * Finds the message from the button's list position and toggles playback of its voice
         * attachment.
         */
        private final View.OnClickListener voiceClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = listView.getPositionForView(v);
                if (position != ListView.INVALID_POSITION) {
                    Object object = getItem(position);
                    if (!(object instanceof HCMessage)) {
                        return;
                    }
                    HCMessage message = (HCMessage) object;
                    HCAttachment attachment = message.getVoiceAttachment();
                    toggleVoicePlayback(attachment);
                    Analytics.logEvent("User_Opened_Audio_Attachment");
                }
            }
        };

        /**
         * Audio attachments toggle playback, viewable ones open the viewer activity, and other
         * non-application types show the unhandled dialog. Application types are copied to a cache
         * temp file and opened through FileProvider with a read grant. That path returns early, so
         * its analytics event is logged only on failure.
         */
        private final View.OnClickListener attachmentClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = listView.getPositionForView(v);
                if (position != ListView.INVALID_POSITION) {
                    Object object = getItem(position);
                    if (!(object instanceof HCMessage)) {
                        return;
                    }
                    HCMessage message = (HCMessage) object;
                    final HCAttachment attachment = (HCAttachment) v.getTag(R.id.tag_attachment);
                    LogHelper.logDebug(TAG, "opening attachment of type %s", attachment.getMimeType());
                    String event;
                    if (attachment.isAudio()) {
                        toggleVoicePlayback(attachment);
                        event = "User_Opened_Audio_Attachment";
                    } else if (AttachmentViewerActivity.isViewable(attachment)) {
                        Intent intent = AttachmentViewerActivity.createIntent(getContext(), message, attachment);
                        startActivity(intent);
                        if (attachment.isImage()) {
                            event = "User_Opened_Image_Attachment";
                        } else {
                            event = String.format("User_Opened_%s_Attachment", attachment.getMediaSubtype());
                        }
                    } else if (!attachment.isApplication()) {
                        AttachmentViewerActivity.createUnhandledDialog(context, attachment)
                                .show(requireActivity().getSupportFragmentManager(), "attachment-error-dialog");
                        event = String.format("Can't_Open_%s", attachment.getMediaSubtype());
                    } else {
                        attachment.loadData(getContext(), new CachedFileManager.DataReadyListener() {
                            @Override
                            public void onDataReady(Object view, File file, InputStream in) {
                                try {
                                    SessionManager sessionManager = SessionManager.getCurrent();
                                    HCProfile profile = sessionManager != null ? sessionManager.getProfile() : null;
                                    // The temp-file prefix includes the attachment id and the
                                    // suffix keeps its extension, so the receiving app sees the
                                    // right file type.
                                    File output = File.createTempFile("temp_" + attachment.get_id(),
                                            "." + attachment.getExtension(), getContext().getCacheDir());
                                    output.deleteOnExit();
                                    boolean copied = new CachedFileManager(getContext(), profile).copyStream(in, output);
                                    // A failed copy deletes both files and throws, so the catch
                                    // below shows the unhandled dialog.
                                    if (!copied) {
                                        file.delete();
                                        output.delete();
                                        throw new IOException("attachment not copied");
                                    }
                                    Intent newIntent = new Intent(Intent.ACTION_VIEW);
                                    newIntent.setDataAndType(
                                            FileProvider.getUriForFile(getContext(), "com.amsconnectapp.messenger.fileprovider",
                                                    output), attachment.getMimeType());
                                    newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    startActivity(newIntent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    AttachmentViewerActivity.createUnhandledDialog(context, attachment)
                                            .show(requireActivity().getSupportFragmentManager(), "attachment-error-dialog");
                                    Analytics.logEvent(String.format("Can't_Open_%s",
                                            attachment.getMediaSubtype()));
                                }
                            }
                        });
                        return;
                    }
                    Analytics.logEvent(event);
                }
            }
        };

    }

    /**
     * Views of one message row. type is compared in getView before reuse. The voice fields stay
     * null until bindVoiceViews inflates the stub, and fields whose ids are absent from a row
     * layout stay null.
     */
    static class MessageViewHolder {
        final int type;
        TextView senderName;
        TextView messageText;
        FlowLayout attachments;
        TextView timestamp;
        TextView statusText;
        ProgressBar recipientsProgress;
        LinearLayout recipients;
        ImageView profileImage;

        ImageView voiceButton;
        ProgressBar voiceProgress;
        TextView voiceLength;
        ProgressBar voiceLoadProgress;
        ViewStub audioStub;

        View voiceView;
        View messageBubble;
        ImageView urgentIcon;

        MessageViewHolder(int type) {
            this.type = type;
        }
    }

    /**
     * Non-cancelable notice that copy and paste are disabled; its OK button closes it. As a public
     * static class it can be recreated by the fragment manager.
     */
    public static class CopyPasteDialog extends androidx.fragment.app.DialogFragment {
        static CopyPasteDialog createInstance() {
            return new CopyPasteDialog();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            builder.setMessage(R.string.alert_copy_paste_disabled).setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            return builder.create();
        }
    }
}
