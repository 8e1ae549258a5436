/*
 * Shows the signed-in profile's message threads in a RecyclerView and supports pull-to-refresh,
 * paging, search, swipe-to-archive and a multi-select archive mode. Thread data comes from the
 * current SessionManager store. A refresh runs onRefresh, then loadMessages, then
 * onRefreshComplete, and finally updateViews redraws the loading, empty or list state.
 * onCreateView binds the views, onActivityCreated builds the adapter and the listeners, and
 * onResume and onPause (with onStart and onStop) register and remove the receivers. Selected
 * thread ids live in an activity-scoped InboxViewModel whose set is also handed to ThreadAdapter.
 */
package com.seldeno.messenger.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.seldeno.messenger.MainActivity;
import com.seldeno.messenger.NewThreadActivity;
import com.seldeno.messenger.NotificationActivity;
import com.seldeno.messenger.ThreadActivity;
import com.seldeno.messenger.data.models.HCBase;
import com.seldeno.messenger.data.models.HCThread;
import com.seldeno.messenger.ui.BaseDialogFragment;
import com.seldeno.messenger.ui.CoachMarkPopup;
import com.seldeno.messenger.ui.ConfirmDialogFragment;
import com.seldeno.messenger.ui.ToastHelper;
import com.seldeno.messenger.util.Analytics;
import com.seldeno.messenger.util.CoachMarkManager;
import com.seldeno.messenger.util.DataStoreBroadcastManager;
import com.seldeno.messenger.util.LogHelper;
import com.amsconnectapp.messenger.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import unnamed.ApiRequestCallback;
import unnamed.SessionManager;
import unnamed.SwipeManager;
import unnamed.StickyHeaderAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import unnamed.NotificationSounds;
import unnamed.DividerDecoration;
import unnamed.SwipeItemAnimator;
import unnamed.ServerApi;
import unnamed.StickyHeaderDecorationBuilder;
import unnamed.StickyHeaderDecoration;
import unnamed.TouchGuardManager;
import unnamed.ThreadAdapter;
import unnamed.BaseThreadAdapter;

public class InboxFragment extends BaseActivityFragment
    implements SwipeRefreshLayout.OnRefreshListener
{
    /**
     * Tag passed to the LogHelper calls in this class.
     */
    private static final String TAG = "InboxFragment";

    /**
     * Bundle keys that onSaveInstanceState writes and onCreateView reads back, so the three flags
     * survive recreation.
     */
    private static final String SAVED_IS_INITIAL_LOAD = "SAVED_IS_INITIAL_LOAD";
    private static final String SAVED_IN_ARCHIVE_MODE = "SAVED_IN_ARCHIVE_MODE";
    private static final String SAVED_NETWORK_STATUS_BAD = "SAVED_NETWORK_STATUS_BAD";

    /**
     * Stays true until the first onRefreshComplete runnable runs. While it is true and the adapter
     * is empty, updateViews shows the loading view instead of the empty view, and shouldHideFab
     * keeps the compose button visible.
     */
    private boolean initialLoad = true;
    /**
     * Set when loadMessages starts and cleared in onRefreshComplete, or in a callback that arrives
     * after detaching. While it is set, onRefresh and loadMoreIfNeeded return early, so loads
     * never overlap.
     */
    private boolean refreshing;
    /**
     * Mirrors the adapter's archive mode so it can be saved and restored. updateViews,
     * updateToolbar and shouldHideFab read it to decide on the button row, the bottom bar, the
     * toolbar buttons and the compose button.
     */
    private boolean archiveMode;
    /**
     * Written only by the two health-chat receivers. The failure receiver acts only on a
     * false-to-true change.
     */
    private boolean networkStatusBad; // distinguishes between continuous failures and state transitions
    /**
     * Obtained from the activity's ViewModelProvider, so the selection set lives as long as the
     * activity rather than this fragment's view.
     */
    private InboxViewModel viewModel;
    private FloatingActionButton composeFab;

    private ViewGroup messagesView;
    private ViewGroup loadingView;
    private ViewGroup emptyView;
    private ViewGroup buttonWrap;

    private SwipeRefreshLayout swipeLayout;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ThreadAdapter threadAdapter;
    private StickyHeaderDecoration stickyHeaderDecoration;
    /**
     * Static, so disableRefreshOnResume can suppress one onResume refresh without holding an
     * instance. onResume sets it back to true right after checking it.
     */
    private static boolean shouldRefreshOnResume = true;

    /**
     * Popup anchored to the archive button. It is null whenever no popup is held, and onPause and
     * dismissCoachMark set it back to null.
     */
    private CoachMarkPopup coachMark;
    private ImageButton archiveButton;
    private ImageButton notificationButton;
    private Button archiveAllButton;
    private Button archiveSelectionButton;
    private Button clearSearchButton;
    private TextView toolbarTitle;
    private TextView notificationBadge;
    private ImageView toolbarLogo;
    private EditText searchText;
    private RelativeLayout notificationContainer;
    /**
     * These two receivers are built in onActivityCreated, registered with LocalBroadcastManager in
     * onResume and unregistered in onPause.
     */
    private BroadcastReceiver healthChatSuccessReceiver;
    private BroadcastReceiver healthChatFailureReceiver;

    /**
     * Added in onResume and removed in onPause. Non-blank text sets the store's refresh-needed
     * flag, which switches onRefresh and loadMoreIfNeeded into search handling. Blank text leaves
     * search: it resets the journal id, clears the flag and reloads. The search request itself
     * starts only from the keyboard Done action.
     */
    private final TextWatcher searchWatcher = new TextWatcher() {

        final Handler handler = new Handler();

        @Override
        public void afterTextChanged(Editable s) {

            // Whitespace-only text such as "  " trims to empty and takes the else branch.
            if (s.toString().trim().length() > 0) {
                clearSearchButton.setVisibility(View.VISIBLE);
                SessionManager.requireCurrent().setRefreshNeeded(true);

            }
            else {
                SessionManager.requireCurrent().resetMaxJournalId();
                SessionManager.requireCurrent().setRefreshNeeded(false);
                clearSearchButton.setVisibility(View.INVISIBLE);
                // The flag is cleared before onRefresh runs, so onRefresh takes the loadMessages
                // path instead of only stopping the spinner.
                onRefresh();
            }
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {

        }

    };
    /**
     * Shared by both paging requests in loadMoreIfNeeded. Success and failure alike end the
     * adapter's page-loading state that loadNextPage began.
     */
    private final ApiRequestCallback apiCallback = new ApiRequestCallback() {
        @Override
        public void apiRequestSucceeded(Object result) {
            threadAdapter.onPageLoadFinished();
        }

        @Override
        public void apiRequestFailed(Exception exception) {
            threadAdapter.onPageLoadFinished();
        }
    };

    /**
     * Swipe handler. It flips the thread's archived state at once through setThreadArchived,
     * re-sorts the inbox, rebuilds the headers and may fetch another page, since the list can now
     * be shorter. The snackbar's undo sends the previous state back to the server.
     */
    private final BaseThreadAdapter.ArchiveListener archiveListener = new BaseThreadAdapter.ArchiveListener() {
        @Override
        public void onArchiveRequested(int position) {
            // A position with no thread yields null and the swipe is ignored.
            final HCThread thread = threadAdapter.getThreadAt(position);
            if (thread == null)
                return;
            // Captured before the flip so that undo restores the exact prior value.
            final boolean wasArchived = thread.isArchived();
            setThreadArchived(thread, !thread.isArchived());
            final SessionManager store = SessionManager.requireCurrent();
            store.sortInbox(true);
            updateItemDecoration();
            loadMoreIfNeeded();

            //show snackbar
            final int messageId =
                    thread.isArchived() ?
                            R.string.thread_archived :
                            R.string.thread_unarchived;
            Snackbar.make(messagesView, messageId, Snackbar.LENGTH_LONG)
                    .setAction(R.string.undo, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Undo calls setThreadArchived again, so it issues a second server
                            // request with the old state before putting the thread back into the
                            // store.
                            setThreadArchived(thread, wasArchived);
                            store.addThread(thread, false, true);
                            updateViews();
                        }
                    }).addCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar transientBottomBar, int event) {
                    // Runs on every dismissal, including after undo or a timeout, so the list
                    // reflects the final state. It is skipped once the fragment is no longer
                    // attached and active.
                    if (isAttachedAndActive())
                        updateViews();
                }
            }).show();
        }
    };

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Checks the position first, because taps that land on no row are ignored before any
            // coach mark or thread lookup.
            if (position == AdapterView.INVALID_POSITION)
                return;
            dismissCoachMark();
            final HCThread thread = threadAdapter.getVisibleThreadAt(position);
            if (thread == null)
                return;
            // In archive mode a tap toggles the selection instead of opening the thread. Threads
            // that are already archived cannot be selected.
            if (threadAdapter.isArchiveMode()) {
                //do not allow selection of archived threads in archive mode
                if (!thread.isArchived())
                    toggleThreadSelection(thread.get_id());
            }
            else {
                openThread(thread.get_id());
            }
        }
    };

    /**
     * Registered through DataStoreBroadcastManager in onResume and removed in onPause. It redraws
     * only for broadcasts whose profile id is absent or matches the shown profile. It does nothing
     * while archive mode is on.
     */
    private final BroadcastReceiver inboxUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAttachedAndActive()) {
                return;
            }
            final SessionManager store = SessionManager.getCurrent();
            if (null == store)
                return;
            final String action = intent.getAction();
            if ("com.seldeno.messenger.intent.action.INBOX_UPDATED".equals(action)) {
                final HCBase profile = store.getProfile();
                final String profileId = intent.getStringExtra("profile_id");
                //make sure the event was for the profile we're showing
                if (null == profileId || profile.get_id().equals(profileId)) {
                    if (!threadAdapter.isArchiveMode())
                        updateViews();
                }
            }
        }
    };
    /**
     * Registered in onStart and removed in onStop. A matching profile id triggers a full onRefresh
     * rather than just a redraw, because the set of threads to show has changed.
     */
    private final BroadcastReceiver archivedUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAttachedAndActive()) {
                return;
            }
            final SessionManager store = SessionManager.getCurrent();
            if (null == store)
                return;
            final String action = intent.getAction();
            if ("com.seldeno.messenger.intent.action.DISPLAY_ARCHIVED_UPDATED".equals(action)) {
                final String profileId = intent.getStringExtra("profile_id");
                if (store.getProfileId().equals(profileId)) {
                    onRefresh();
                }
            }
        }
    };

    /**
     * Confirmation dialog for archiving every thread. The positive button reaches the fragment
     * through getTargetFragment, so showArchiveAllConfirm must set the target before show. If the
     * target is gone or inactive, the click does nothing.
     */
    public static class ArchiveAllDialog extends ConfirmDialogFragment
    {
        static ArchiveAllDialog newInstance(@NonNull Context context)
        {
            final ArchiveAllDialog dialog = new ArchiveAllDialog();
            dialog.setTitle(context.getString(R.string.inbox_archive_all_confirmation_title));
            dialog.setMessage(context.getString(R.string.inbox_archive_all_confirmation_message));
            dialog.setPositiveText(context.getString(R.string.inbox_archive_all_button));
            return dialog;
        }

        @Override
        public void customizeDialog(AlertDialog dialog)
        {
            super.customizeDialog(dialog);

            setPositiveListener(new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    final InboxFragment inboxFragment = (InboxFragment)getTargetFragment();
                    if (inboxFragment == null || !inboxFragment.isAttachedAndActive())
                        return;
                    inboxFragment.archiveAllThreads();
                }
            });
        }
    }

    /**
     * Header ids: 1 means no label, 2 the unread section and 3 the read section. Rows that share
     * an id share a sticky header.
     */
    private class InboxHeaderCallbacks implements StickyHeaderAdapter<HeaderViewHolder> {
        @Override
        public long getHeaderId(int position) {
            final HCThread thread = threadAdapter.getThreadAt(position);
            if (thread == null)
                return 1L;
            //two sections for unread / read threads
            //if there is not at least one thread in each category
            //do not show labels
            if (threadAdapter.getUnreadCount() <= 0
                    || threadAdapter.getReadCount() <= 0)
                return 1L;
            // For example, with 4 unread and 10 read threads in the adapter, a thread whose unread
            // count is 0 gets 3 (read) and one with 2 unread gets 2. With 0 unread threads every
            // row gets 1.
            return thread.getUnreadCount() == 0 ? 3L : 2L;
        }

        @Override
        public void bindHeaderViewHolder(HeaderViewHolder holder, int position) {
            final long id = getHeaderId(position);
            final int labelId;
            if (id == 2L) {
                labelId = R.string.inbox_header_unread;
            }
            else if (id == 3L) {
                labelId = R.string.inbox_header_read;
            }
            else if (id == 1L) {
                // -1 fails the labelId > 0 checks below, so the label text is cleared and the
                // label is hidden.
                labelId = -1;
            }
            else {
                // getHeaderId above only returns 1, 2 or 3.
                throw new RuntimeException("unknown header type: "+id);
            }
            holder.labelText.setText(labelId > 0 ? getText(labelId) : null);
            holder.labelText.setVisibility(labelId > 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        public HeaderViewHolder createHeaderViewHolder(ViewGroup parent) {
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.inbox_header, parent, false);
            return new HeaderViewHolder(view);
        }
    }

    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final TextView labelText;
        HeaderViewHolder(View itemView) {
            super(itemView);
            labelText = (TextView) itemView.findViewById(R.id.labelText);
        }
    }

    /**
     * Holds the ids picked in archive mode. onActivityCreated hands this same set instance to the
     * ThreadAdapter constructor.
     */
    public static class InboxViewModel extends ViewModel {

        final HashSet<String> selectedThreadIds = new HashSet<>();
    }

    public static InboxFragment newInstance() {
        LogHelper.logDebug(TAG, "newInstance");
        return new InboxFragment();
    }

    /**
     * Setting this fragment as the target lets ArchiveAllDialog call archiveAllThreads when the
     * user confirms.
     */
    private void showArchiveAllConfirm() {
        final ArchiveAllDialog messageDialog = ArchiveAllDialog.newInstance(requireContext());
        messageDialog.setTargetFragment(this, 0);
        messageDialog.show(requireActivity().getSupportFragmentManager(), "dialog");
    }

    /**
     * Sends one archive-all request anchored on the store's first inbox thread. If the inbox is
     * empty, nothing is sent and archive mode stays on. Success and failure both hide the progress
     * notice and leave archive mode.
     */
    private void archiveAllThreads() {
        final HCThread thread = SessionManager.requireCurrent().getFirstInboxThread();
        if (null == thread) {
            LogHelper.logDebug(TAG, "no inbox threads");
            return;
        }
        notifyListenerItem(R.string.inbox_archiving_wait);
        ServerApi.getInstance().archiveAllThreads(requireContext(), thread, new ApiRequestCallback() {
            @Override
            public void apiRequestSucceeded(Object result) {
                if (!isAttachedAndActive())
                    return;
                notifyListenerFinished();
                exitArchiveMode();
                final ServerApi.ResultMeta resultMeta = (ServerApi.ResultMeta)result;
                // A null result, or one not marked async, means the server has already archived,
                // so the list is reloaded. An async result instead shows a dialog. For example,
                // archivedCount 3 selects the plural form for 3 and formats 3 into it.
                if (null == resultMeta || !resultMeta.isAsync) {
                    //update the list
                    onRefresh();
                }
                else {
                    final String message = requireContext().getResources()
                            .getQuantityString(
                                    R.plurals.inbox_archive_all_async_message,
                                    resultMeta.archivedCount,
                                    resultMeta.archivedCount);
                    final BaseDialogFragment dialogFragment = new BaseDialogFragment();
                    dialogFragment.setTitle(requireContext().getString(R.string.inbox_archive_all_async_title));
                    dialogFragment.setMessage(message);
                    dialogFragment.show(requireActivity().getSupportFragmentManager(), "dialog");
                }
            }

            @Override
            public void apiRequestFailed(Exception exception) {
                if (!isAttachedAndActive())
                    return;
                notifyListenerFinished();
                exitArchiveMode();
            }
        });
    }
    /**
     * Marks each selected thread archived locally before the request goes out. Ids that the store
     * no longer knows are skipped. Success removes the threads from the inbox unless archived
     * threads are shown; failure sets each one back to unarchived. Both outcomes clear the
     * selection by leaving archive mode.
     */
    private void archiveSelectedThreads() {
        notifyListenerItem(R.string.inbox_archiving_wait);
        final SessionManager store = SessionManager.requireCurrent();
        final List<HCThread> threads = new ArrayList<>();
        for (String threadId : viewModel.selectedThreadIds) {
            final HCThread thread = store.getThread(threadId);
            if (thread != null) {
                thread.setArchived(true);
                threads.add(thread);
            }
        }
        ServerApi.getInstance().setThreadsArchived(requireContext(), threads, true, new ApiRequestCallback() {
            @Override
            public void apiRequestSucceeded(Object result) {
                if (!isAttachedAndActive())
                    return;
                notifyListenerFinished();
                if (!store.isShowArchivedThreads()) {
                    store.removeInboxThreads(threads);
                }
                exitArchiveMode();
            }

            @Override
            public void apiRequestFailed(Exception exception) {
                if (!isAttachedAndActive())
                    return;
                notifyListenerFinished();
                for (HCThread thread : threads) {
                    //revert archived to false
                    thread.setArchived(false);
                }
                exitArchiveMode();
            }
        });

    }
    /**
     * Paging trigger, called on every scroll and after a swipe-archive. Outside search it asks the
     * store for older threads. In search it uses the last listed thread's update time as a cursor,
     * together with the current query. loadNextPage runs only when the store accepted the request,
     * and apiCallback later ends it. Any exception is printed and swallowed.
     */
    private void loadMoreIfNeeded() {
        try {

            final SessionManager store = SessionManager.requireCurrent();
            final int visibleItemCount = layoutManager.getChildCount();
            final int totalItemCount = layoutManager.getItemCount();

            //load next page if at last item
            if (totalItemCount - layoutManager.findFirstVisibleItemPosition() > visibleItemCount)
                return;

            //already refreshing threads
            if (refreshing)
                return;
            if (!store.isRefreshNeeded()) {

                //load next page from server
                if (store.loadOlderThreads(getContext(), apiCallback))
                    threadAdapter.loadNextPage();
            } else if (store.isRefreshNeeded()){
                //load next page of search results
                List<HCThread> allThreads = store.getInboxThreads();
                // Indexes the store's inbox list by the layout's item count, so the two counts
                // must line up for this to be the last shown thread.
                HCThread lastThread = allThreads.get(totalItemCount - 1);
                // The cursor is the update time in epoch milliseconds, written as a decimal
                // string.
                String lastThreadUpdatedTime = String.valueOf(lastThread.getTimeUpdatedDate().getTime());

                //load next page from server
                if (lastThreadUpdatedTime != null && store.loadMoreGroupThreads(getContext(), searchText.getText().toString(), lastThreadUpdatedTime, apiCallback)) {

                    threadAdapter.loadNextPage();
                }
            }


        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        LogHelper.logDebug(TAG, "onCreateView: %s", this);
        // Scoped to the activity, so the selection survives a rebuild of this fragment inside the
        // same activity.
        viewModel = new ViewModelProvider(requireActivity()).get(InboxViewModel.class);
        final View view = inflater.inflate(R.layout.inbox_fragment, container, false);
        final Toolbar toolbar = view.findViewById(R.id.seldeno_toolbar);
        archiveButton = toolbar.findViewById(R.id.inbox_toolbar_archive);
        archiveAllButton = toolbar.findViewById(R.id.inbox_toolbar_archive_all);
        toolbarTitle = toolbar.findViewById(R.id.inbox_toolbar_title);
        toolbarLogo = toolbar.findViewById(R.id.inbox_toolbar_logo);
        messagesView = view.findViewById(R.id.inbox_messages_view);
        swipeLayout = view.findViewById(R.id.inbox_swipe_layout);
        recyclerView = view.findViewById(R.id.inbox_list);
        buttonWrap = view.findViewById(R.id.inbox_button_wrap);
        archiveSelectionButton = view.findViewById(R.id.inbox_archive_selection_button);
        clearSearchButton = view.findViewById(R.id.xButton);
        searchText = view.findViewById(R.id.searchText);
        notificationContainer = toolbar.findViewById(R.id.rlayout_notification);
        notificationButton = toolbar.findViewById(R.id.inbox_toolbar_notification);
        notificationBadge = toolbar.findViewById(R.id.notification_item_badge);
        emptyView = view.findViewById(R.id.inbox_empty_view);
        loadingView = view.findViewById(R.id.inbox_loading_view);
        composeFab = view.findViewById(R.id.inbox_compose_thread_fab);
        if (savedInstanceState != null) {
            // Falls back to the current value, true, when the key is missing. The other two flags
            // default to false.
            initialLoad = savedInstanceState.getBoolean(SAVED_IS_INITIAL_LOAD, initialLoad);
            archiveMode = savedInstanceState.getBoolean(SAVED_IN_ARCHIVE_MODE);
            networkStatusBad = savedInstanceState.getBoolean(SAVED_NETWORK_STATUS_BAD);
        }

        // The Done action hides the keyboard and, for a non-empty query, starts a server search.
        // Returning false leaves the event unconsumed.
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard();
                    String query = searchText.getText().toString();
                    if (query.length() > 0) {
                        try {
                            searchInbox(searchText.getText().toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return false;
            }
        });

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        LogHelper.logDebug(TAG, "onPause: %s", this);
        if (threadAdapter != null)
            threadAdapter.collapseSwipe();
        // Removing the watcher here pairs with its addition in onResume, so a resume never adds it
        // twice.
        searchText.removeTextChangedListener(searchWatcher);
        LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance(requireContext());
        // An unregister failure is logged instead of crashing the pause.
        try {
            localBroadcaster.unregisterReceiver(healthChatSuccessReceiver);
            localBroadcaster.unregisterReceiver(healthChatFailureReceiver);
        } catch (IllegalArgumentException iae) {
            LogHelper.logError(TAG, "error unregistering receiver", iae);
        }
        DataStoreBroadcastManager.getInstance().unregisterReceiver(inboxUpdatedReceiver);
        // The popup is dismissed and dropped, so the next onResume builds a fresh one through
        // showArchiveCoachMark.
        if (coachMark != null) {
            coachMark.dismissIfShown();
            coachMark = null;
        }
    }

    /**
     * Shows the progress notice and runs a server search for the query. On success the adapter
     * reloads its items; failure only hides the notice.
     */
    public void searchInbox(String queryString){
        notifyListenerAction();
        ServerApi.getInstance().searchSince(requireContext(), queryString, null, false,
                new ApiRequestCallback() {
                    @Override
                    public void apiRequestSucceeded(Object result) {
                        notifyListenerFinished();
                        threadAdapter.reload();
                    }

                    @Override
                    public void apiRequestFailed(Exception exception) {
                        notifyListenerFinished();
                    }
                });

    }
    @Override
    public void onResume() {
        super.onResume();
        LogHelper.logDebug(TAG, "onResume: %s", this);
        searchText.addTextChangedListener(searchWatcher);
        LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance(requireContext());
        localBroadcaster.registerReceiver(healthChatSuccessReceiver, new IntentFilter("com.seldeno.messenger.intent.action.HEALTH_CHAT_REQUEST_SUCCEEDED"));
        localBroadcaster.registerReceiver(healthChatFailureReceiver, new IntentFilter("com.seldeno.messenger.intent.action.HEALTH_CHAT_REQUEST_FAILED"));
        DataStoreBroadcastManager.getInstance().registerReceiver(inboxUpdatedReceiver, "com.seldeno.messenger.intent.action.INBOX_UPDATED");
        if (shouldRefreshOnResume) {
            onRefresh();
        }
        shouldRefreshOnResume = true;
        // Re-applies the saved archive mode after restore. Both branches end in updateViews, so
        // the screen is redrawn even when no refresh runs.
        if (archiveMode)
            enterArchiveMode();
        else
            exitArchiveMode();
        final SessionManager store = SessionManager.requireCurrent();
        // Scrolls to the top so that newly arrived unseen messages are in view.
        if (store.getUnseenMessageCount() > 0 && recyclerView != null)
            recyclerView.smoothScrollToPosition(0);
        // When the adapter holds search text, its active thread id is cleared half a second later.
        if (!threadAdapter.getSearchText().equals("")){
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    threadAdapter.setActiveThreadId("");
                }
            }, 500);
        }
        Analytics.logEvent("View_Inbox_List");


        // Re-shows a popup that is still held, otherwise tries to create one.
        if (coachMark != null) {
            coachMark.showCoachMark();
        }
        else {
            showArchiveCoachMark();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        LogHelper.logDebug(TAG, "onSaveInstanceState");
        outState.putBoolean(SAVED_IS_INITIAL_LOAD, initialLoad);
        outState.putBoolean(SAVED_IN_ARCHIVE_MODE, archiveMode);
        outState.putBoolean(SAVED_NETWORK_STATUS_BAD, networkStatusBad);
    }

    @Override
    public void onStart() {
        super.onStart();
        LogHelper.logDebug(TAG, "onStart: %s", this);
        DataStoreBroadcastManager.getInstance().registerReceiver(archivedUpdatedReceiver, "com.seldeno.messenger.intent.action.DISPLAY_ARCHIVED_UPDATED");
    }

    /**
     * Also the SwipeRefreshLayout listener. Outside search it loads messages and marks refreshing.
     * If the fragment is detached when the result arrives, the callback only clears refreshing so
     * later refreshes are not blocked. Both outcomes go through onRefreshComplete.
     */
    @Override
    public void onRefresh() {
        LogHelper.logDebug(TAG, "onRefresh");
        // Ignore refresh events while a load is already running
        if (refreshing)
            return;
        final SessionManager store = SessionManager.requireCurrent();
        if (!store.isRefreshNeeded()) {
            refreshing = true;
            store.loadMessages(getContext(), true, new ApiRequestCallback() {
                @Override
                public void apiRequestSucceeded(Object result) {
                    if (!isAttachedAndActive()) {
                        refreshing = false;
                        return;
                    }
                    onRefreshComplete();
                }

                @Override
                public void apiRequestFailed(Exception exception) {
                    if (!isAttachedAndActive()) {
                        refreshing = false;
                        return;
                    }
                    onRefreshComplete();
                }
            });
        } else {
            // a search is shown: nothing loads, so the pulled spinner goes away
            swipeLayout.setRefreshing(false);
        }
    }

    /**
     * The flags are cleared inside the delayed runnable. A new refresh therefore stays blocked,
     * and the loading view stays shown, for the extra 500 ms as well.
     */
    private void onRefreshComplete() {
        LogHelper.logDebug(TAG, "onRefreshComplete");
        //hide the refresh spinner after half a second
        swipeLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                initialLoad = false;
                refreshing = false;
                swipeLayout.setRefreshing(false);
                if (isAttachedAndActive())
                    updateViews();
            }
        }, 500);
    }

    @Override
    public void onStop() {
        super.onStop();
        LogHelper.logDebug(TAG, "onStop: %s", this);
        try {
            // Leaving the screen during a search resets the store's max journal id. Exceptions are
            // printed, not thrown.
            if (SessionManager.getCurrent()!=null&&SessionManager.requireCurrent().isRefreshNeeded())
                SessionManager.requireCurrent().resetMaxJournalId();
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        // Pairs with the registration in onStart.
        DataStoreBroadcastManager.getInstance().unregisterReceiver(archivedUpdatedReceiver);
    }

    /**
     * Checking activity has a side effect: in archive mode it first leaves archive mode and
     * reports inactive. Otherwise the base class answers.
     */
    @Override
    public boolean isActive() {
        if (archiveMode) {
            exitArchiveMode();
            return false;
        }
        return super.isActive();
    }

    /**
     * One-shot switch: only the next onResume skips its refresh.
     */
    public static void disableRefreshOnResume() {
        shouldRefreshOnResume = false;
    }

    /**
     * Always resets MainActivity's selection, even when no popup is held, so the host must be a
     * MainActivity.
     */
    private void dismissCoachMark() {
        ((MainActivity)requireActivity()).resetSelection();
        if (coachMark != null) {
            CoachMarkManager.getInstance()
                    .dismissPopup(getContext(), coachMark);
            coachMark = null;
        }
    }

    /**
     * Optimistic update. The flag changes locally, and the thread is removed from the inbox when
     * it is now archived and archived threads are hidden. The server call follows. Success changes
     * nothing further; failure restores the flag and puts back a thread that was removed.
     */
    private void setThreadArchived(final HCThread thread, boolean archived) {
        final SessionManager store = SessionManager.requireCurrent();
        thread.setArchived(archived);
        final boolean removed;
        //remove thread if not showing archived threads
        if (thread.isArchived() && !store.isShowArchivedThreads()) {
            removed = store.removeInboxThread(thread);
        }
        else {
            removed = false;
        }
        ServerApi.getInstance()
                .setThreadArchived(requireContext(), thread, thread.isArchived(), new ApiRequestCallback() {
                    @Override
                    public void apiRequestSucceeded(Object result) {

                    }
                    @Override
                    public void apiRequestFailed(Exception exception) {
                        // archived is the requested state, so !archived is the value the thread
                        // had before this call.
                        thread.setArchived(!archived);
                        if (removed) {
                            //revert since it failed
                            store.addThread(thread, false, true);
                        }
                    }
                });
    }
    /**
     * Clears the selection and turns pull-to-refresh back on before redrawing, so the list and
     * buttons show no stale selection.
     */
    private void exitArchiveMode() {
        threadAdapter.setArchiveMode(false);
        archiveMode = false;
        swipeLayout.setEnabled(true);
        viewModel.selectedThreadIds.clear();
        updateViews();
    }

    /**
     * Disables pull-to-refresh while selecting, so a reload cannot change the list under the
     * selection. updateArchiveButton disables the archive button while nothing is selected.
     */
    private void enterArchiveMode() {
        dismissCoachMark();
        threadAdapter.collapseSwipe();
        threadAdapter.setArchiveMode(true);
        archiveMode = true;
        swipeLayout.setEnabled(false);
        updateArchiveButton();
        updateViews();
    }

    private void showArchiveCoachMark() {
        if (coachMark != null)
            return;
        // A popup is created only while the archive button is visible, and only when none is
        // already held.
        if (archiveButton != null && archiveButton.getVisibility() == View.VISIBLE) {
            coachMark = CoachMarkManager.getInstance()
                    .createPopup(getActivity(), archiveButton, R.string.coach_mark_archive_messages, 4, 65537);
            if (coachMark != null) {
                coachMark.setOffsetX(20);
                coachMark.showCoachMark();
            }
        }
    }

    private void openThread(String threadId) {
        // Marks the thread active in the adapter before the thread screen opens with a slide
        // transition.
        threadAdapter.setActiveThreadId(threadId);
        final Intent intent = ThreadActivity.createIntent(getContext(), threadId);
        startActivity(intent);
        requireActivity().overridePendingTransition(R.anim.slide_in_right_full, R.anim.slide_out_left_full);
    }

    private void toggleThreadSelection(String threadId) {
        if (viewModel.selectedThreadIds.contains(threadId))
            viewModel.selectedThreadIds.remove(threadId);
        else
            viewModel.selectedThreadIds.add(threadId);
        // Redraws the rows so the selection marks match the set, then updates whether the archive
        // button is enabled.
        threadAdapter.refreshItems();
        updateArchiveButton();
    }

    private void updateArchiveButton() {
        // For example, an empty set disables the button and one id enables it.
        archiveSelectionButton.setEnabled(viewModel.selectedThreadIds.size() > 0);
    }

    /**
     * Picks one of three states. The loading view shows while the first load is pending with no
     * items. The empty view shows when no refresh runs and no items exist. Otherwise the list
     * shows, and in archive mode the button row replaces the bottom bar. The toolbar, the headers
     * and the compose button are refreshed each time.
     */
    private void updateViews() {
        if (!isAttachedAndActive()) {
            return;
        }

        final SessionManager store = SessionManager.requireCurrent();
        threadAdapter.refreshItems();
        updateToolbar();
        updateItemDecoration();
        composeFab.setVisibility(shouldHideFab() ? View.GONE : View.VISIBLE);
        if (initialLoad && threadAdapter.getSize() == 0) {
            messagesView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            buttonWrap.setVisibility(View.GONE);
            ((MainActivity)requireActivity()).setBottomBarVisible(true);
        }
        else if (!refreshing && threadAdapter.getSize() == 0) {
            messagesView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            buttonWrap.setVisibility(View.GONE);
            ((MainActivity)requireActivity()).setBottomBarVisible(true);
            final TextView titleTextView = emptyView.findViewById(R.id.inbox_empty_title);
            final Button unreadButton = emptyView.findViewById(R.id.inbox_empty_unread_button);
            final TextView msgTextView = emptyView.findViewById(R.id.inbox_empty_message);
            // With a max journal id above zero the empty title shows. During a search the message
            // is blank and the unread button is hidden. Without a search the send-message prompt
            // and the unread button appear. At zero or below, the welcome text shows unless a
            // search is active.
            if (store.getMaxJournalId() > 0){
                titleTextView.setText(R.string.inbox_empty_title);
                if(searchText.getText().length() > 0) {
                    msgTextView.setText("");
                    unreadButton.setVisibility(View.GONE);
                } else {
                    msgTextView.setVisibility(View.VISIBLE);
                    msgTextView.setText(R.string.inbox_empty_send_message);
                    unreadButton.setVisibility(View.VISIBLE);
                }
            } else {
                if (!SessionManager.getCurrent().isRefreshNeeded()) {
                    titleTextView.setText(R.string.inbox_intro_welcome_title);
                    msgTextView.setText(R.string.inbox_intro_welcome_message);

                } else{
                    titleTextView.setText(R.string.inbox_empty_title);
                    msgTextView.setText("");
                }
                unreadButton.setVisibility(View.GONE);
            }
            // Applied last, so it overrides the message visibility set above whenever sending is
            // disabled.
            msgTextView.setVisibility(store.isMessageSendingEnabled() ? View.VISIBLE : View.GONE);
        }
        else {
            messagesView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
            buttonWrap.setVisibility(archiveMode ? View.VISIBLE : View.GONE);
            ((MainActivity)requireActivity()).setBottomBarVisible(!archiveMode);
        }
    }

    private void updateItemDecoration() {
        final SessionManager store = SessionManager.requireCurrent();
        // Removing first means repeated calls never stack two copies. The header is added only
        // under unread-first sorting and when both the unread and the read groups are non-empty.
        recyclerView.removeItemDecoration(stickyHeaderDecoration);
        if (store.isInboxSortUnreadFirst()
                && threadAdapter.getUnreadCount() > 0
                && threadAdapter.getReadCount() > 0) {
            recyclerView.addItemDecoration(stickyHeaderDecoration);
        }
    }

    /**
     * Sending disabled always hides the button. An empty list, whether loading or truly empty,
     * shows it. Otherwise it is hidden exactly in archive mode. For example, sending enabled, 5
     * threads and archive mode on returns true.
     */
    private boolean shouldHideFab()
    {
        final SessionManager store = SessionManager.getCurrent();
        if (store != null && !store.isMessageSendingEnabled())
            return true;

        if (initialLoad && threadAdapter.getSize() == 0)
            return false;
        else if (!refreshing && threadAdapter.getSize() == 0)
            return false;
        else
            return archiveMode;
    }

    /**
     * Buckets the time since the last server request. For example, 150 s is 2 minutes, which gives
     * the N-minutes text with 2. 7,500 s is 125 minutes and 2 hours, which gives the N-hours text
     * with 2. A day or more shows the date and time in short format.
     */
    private void showLastContactTime() {
        // Tell the user how long it has been since the server was last reached
        dismissCoachMark();
        final Date lastRequestDate = ServerApi.getLastRequestTime();
        final String message;
        if (lastRequestDate == null)
            message = getString(R.string.server_contact_unknown);
        else {
            long diff = System.currentTimeMillis() - lastRequestDate.getTime();
            long seconds = diff / 1000;
            long minutes = seconds / 60;
            long hours = minutes / 60;
            if (seconds < 60)
                message = getString(R.string.server_contact_less_than_one_minute);
            else if (seconds < 120)
                message = getString(R.string.server_contact_about_one_minute);
            else if (minutes < 60)
                message = String.format(getString(R.string.server_contact_about_N_minutes), (int)minutes);
            else if (minutes < 120)
                message = getString(R.string.server_contact_about_one_hour);
            else if (hours < 24)
                message = String.format(getString(R.string.server_contact_about_N_hours), (int)hours);
            else
                message = String.format(getString(R.string.server_contact_dated), DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(lastRequestDate));
        }
        ToastHelper.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Archive controls show only when the adapter allows archiving. Hidden buttons also lose their
     * click listeners. In archive mode the archive-all button takes the place of the notification
     * icon. The title or the logo is chosen by the store's patient-centric setting, and the badge
     * shows the profile's notification count.
     */
    private void updateToolbar() {
        if (getView() == null)
            return;

        if (threadAdapter == null || !threadAdapter.isArchiveEnabled()) {
            archiveButton.setVisibility(View.INVISIBLE);
            archiveButton.setOnClickListener(null);
            notificationContainer.setVisibility(View.VISIBLE);
            archiveAllButton.setVisibility(View.INVISIBLE);
            archiveAllButton.setOnClickListener(null);
        }
        else {
            archiveButton.setVisibility(View.VISIBLE);
            archiveButton.setSelected(archiveMode);
            archiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!archiveMode)
                        enterArchiveMode();
                    else
                        exitArchiveMode();
                }
            });
            if (archiveMode) {
                archiveAllButton.setVisibility(View.VISIBLE);
                notificationContainer.setVisibility(View.GONE);
                archiveAllButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showArchiveAllConfirm();
                    }
                });
            }
            else {
                archiveAllButton.setVisibility(View.INVISIBLE);
                notificationContainer.setVisibility(View.VISIBLE);
                archiveAllButton.setOnClickListener(null);
            }
        }

        final SessionManager dataStore = SessionManager.getCurrent();
        if (null != dataStore && !dataStore.isPatientCentricMessaging()) {
            toolbarTitle.setVisibility(View.GONE);
            toolbarLogo.setVisibility(View.VISIBLE);
            toolbarLogo.setImageResource(NotificationSounds.getIcon());
        }
        else {
            toolbarTitle.setVisibility(View.VISIBLE);
            toolbarLogo.setVisibility(View.GONE);
        }

        if (dataStore != null && dataStore.getProfile().getNotifications().size() > 0) {
            // Concatenating with "" turns the count into text. For example, 3 notifications show
            // "3".
            notificationBadge.setText("" + dataStore.getProfile().getNotifications().size());
            notificationBadge.setVisibility(View.VISIBLE);
        }
        else {
            notificationBadge.setVisibility(View.GONE);
        }

    }

    /**
     * Wires the list once the activity exists. The adapter is wrapped by SwipeManager, and that
     * wrapped adapter feeds both the RecyclerView and the sticky header builder. onResume reads
     * threadAdapter, so this setup must come first.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogHelper.logDebug(TAG, "onActivityCreated: %s", this);

        // Returning here leaves threadAdapter and every listener below unset.
        if (!isAttachedAndActive())
            return;

        // Wire-up recycler view
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(R.color.seldeno_tint, R.color.seldeno_dark_tint, R.color.seldeno_tint, R.color.seldeno_dark_tint);
        layoutManager = new LinearLayoutManager(getContext());
        // Receives the view model's set, so selection toggles and the adapter work on the same set
        // instance.
        threadAdapter = new ThreadAdapter(viewModel.selectedThreadIds);
        threadAdapter.setItemClickListener(itemClickListener);
        threadAdapter.setArchiveListener(archiveListener);
        final TouchGuardManager scrollGuard = new TouchGuardManager();
        scrollGuard.setInterceptScrolling(true);
        scrollGuard.setEnabled(true);
        final SwipeManager swipeManager = new SwipeManager();
        final SwipeItemAnimator itemAnimator = new SwipeItemAnimator();
        final RecyclerView.Adapter wrappedAdapter = swipeManager.wrapAdapter(threadAdapter);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(wrappedAdapter);
        recyclerView.setItemAnimator(itemAnimator);
        recyclerView.addItemDecoration(new DividerDecoration(requireContext().getDrawable(R.drawable.table_row_divider), true));
        scrollGuard.attach(recyclerView);
        swipeManager.attach(recyclerView);

        clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Emptying the field fires searchWatcher, which leaves search and reloads the
               // inbox.
               searchText.setText("");
            }
        });

        // On every scroll it collapses any open swipe row and checks paging. Only vertical
        // movement dismisses the coach mark.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                threadAdapter.collapseSwipe();
                loadMoreIfNeeded();
                if (dy != 0)
                    dismissCoachMark();
            }
        });

        // Add sticky header support
        stickyHeaderDecoration = new StickyHeaderDecorationBuilder()
                .setAdapter(wrappedAdapter)
                .setRecyclerView(recyclerView)
                .setHeaderAdapter(new InboxHeaderCallbacks())
                .build();

        final Button cancelButton = buttonWrap.findViewById(R.id.inbox_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitArchiveMode();
            }
        });
        archiveSelectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                archiveSelectedThreads();
            }
        });
        notificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notificationBadge.setVisibility(View.GONE);
                Intent intent = new Intent(getActivity(), NotificationActivity.class);
                startActivity(intent);
            }
        });

        // Turns on showing archived threads in the store, and disables itself so repeated taps do
        // nothing.
        final Button unreadButton = emptyView.findViewById(R.id.inbox_empty_unread_button);
        unreadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unreadButton.setEnabled(false);
                SessionManager.requireCurrent().setShowArchivedThreads(true);
            }
        });

        // A success broadcast clears the flag, so the next failure shows the toast again.
        healthChatSuccessReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Network recovered. Reset state.
                networkStatusBad = false;
            }
        };

        healthChatFailureReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the first failure after a success shows the last-contact toast; repeated
                // failures stay silent.
                if (!networkStatusBad) {
                    // Network failed. Consecutive failures only notify the user once.
                    networkStatusBad = true;
                    if (isAttachedAndActive())
                        showLastContactTime();
                }
            }
        };

        composeFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissCoachMark();
                startActivity(NewThreadActivity.createIntent(getContext()));
            }
        });

        // Runs now that threadAdapter exists, so the archive buttons reflect whether the adapter
        // allows archiving.
        updateToolbar();
    }

}
