/*
 * Base screen for a pull-to-refresh list of message threads. The adapter is never assigned here,
 * so a subclass must set it before onViewCreated, and must implement loadThreads and call
 * onRefreshComplete when loading ends. onResume registers for thread-updated broadcasts and starts
 * a refresh, and onPause unregisters. Swiping a row toggles its archived state locally, sends the
 * change to the server and offers an undo snackbar. A failed server call reverts the local flag.
 */
package com.seldeno.messenger.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.seldeno.messenger.data.models.HCThread;
import com.seldeno.messenger.util.DataStoreBroadcastManager;
import com.seldeno.messenger.util.LogHelper;
import com.amsconnectapp.messenger.R;
import com.google.android.material.snackbar.Snackbar;

import unnamed.ApiRequestCallback;
import unnamed.DividerDecoration;
import unnamed.ServerApi;
import unnamed.SwipeItemAnimator;
import unnamed.SwipeManager;
import unnamed.ThreadListAdapter;
import unnamed.TouchGuardManager;

public abstract class ThreadListFragment extends BaseActivityFragment implements SwipeRefreshLayout.OnRefreshListener {
    protected ThreadListAdapter adapter;
    /**
     * Handles a swiped row by flipping that thread's archived flag.
     */
    private final ThreadListAdapter.SwipeListener archiveListener;
    protected TextView headerTitle;
    protected LinearLayoutManager layoutManager;
    private RelativeLayout emptyView;
    protected RecyclerView recyclerView;
    /**
     * Prevents overlapping loads. It is set in onRefresh and cleared only in onRefreshComplete, so
     * if a subclass never calls onRefreshComplete, every later refresh is ignored.
     */
    private boolean refreshing;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeLayout;
    private final BroadcastReceiver threadUpdateReceiver;

    public ThreadListFragment() {
        super();
        this.archiveListener = new ThreadListAdapter.SwipeListener() {
            @Override
            public void onItemSwiped(int viewPosition) {
                // If no thread is found at the position, the swipe changes nothing.
                HCThread thread = ThreadListFragment.this.adapter.getThreadAt(viewPosition);
                if(thread == null) {
                    return;
                }

                // oldValue is captured before the change so that undo restores the state from
                // before the swipe. Example: swiping an unarchived thread sets newValue to true,
                // and undo sets it back to false.
                boolean oldValue = thread.isArchived();
                boolean newValue = !thread.isArchived();
                ThreadListFragment.this.setThreadArchived(thread, newValue);
                // The message is chosen after setThreadArchived, so it reflects the new state: a
                // thread that was just archived shows thread_archived.
                Snackbar.make(ThreadListFragment.this.swipeLayout, (thread.isArchived() ? R.string.thread_archived : R.string.thread_unarchived), Snackbar.LENGTH_LONG).setAction(R.string.undo, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ThreadListFragment.this.setThreadArchived(thread, oldValue);
                        ThreadListFragment.this.adapter.notifyDataSetChanged();
                    }
                }).show();
            }
        };
        // Redraws the list and the empty view when the data store reports a thread update. It is
        // registered only between onResume and onPause.
        this.threadUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if("com.seldeno.messenger.intent.action.THREAD_UPDATED".equals(intent.getAction())) {
                    ThreadListFragment.this.adapter.notifyDataSetChanged();
                    ThreadListFragment.this.updateEmptyView();
                }
            }
        };
    }

    /**
     * Optimistic update: the local flag changes and onThreadChanged runs before the server
     * replies. On failure the flag is set back and onThreadChanged runs again. Success needs no
     * further action.
     */
    private void setThreadArchived(final HCThread thread, final boolean archived) {
        thread.setArchived(archived);
        this.onThreadChanged();
        ServerApi.getInstance().setThreadArchived(this.requireContext(), thread, thread.isArchived(), new ApiRequestCallback() {
            @Override
            public void apiRequestFailed(Exception ex) {
                thread.setArchived(!archived);
                ThreadListFragment.this.onThreadChanged();
            }

            @Override
            public void apiRequestSucceeded(Object result) {
            }
        });
    }

    /**
     * Shows the empty view only when the adapter has no items. Nothing happens until both the view
     * and the adapter exist.
     */
    private void updateEmptyView() {
        if(this.emptyView != null && this.adapter != null) {
            this.emptyView.setVisibility((this.adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE));
        }
    }

    protected abstract void loadThreads(String query);

    /**
     * Subclasses call this when loadThreads finishes. The progress bar is hidden at once, but the
     * refreshing flag and the swipe spinner are cleared in a post to the swipe layout, so they
     * change after the current message has been handled.
     */
    protected void onRefreshComplete() {
        LogHelper.logDebug("ThreadListFragment", "onRefreshComplete");
        this.progressBar.setVisibility(View.GONE);
        this.swipeLayout.post(new Runnable() {
            @Override
            public void run() {
                ThreadListFragment.this.refreshing = false;
                ThreadListFragment.this.swipeLayout.setRefreshing(false);
            }
        });
        this.updateEmptyView();
    }

    @Override
    public void onTabReselected() {
        if(this.recyclerView == null) {
            return;
        }

        this.recyclerView.smoothScrollToPosition(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogHelper.logDebug("ThreadListFragment", "onCreateView: %s", this);
        View result = inflater.inflate(R.layout.thread_list_fragment, container, false);
        this.headerTitle = (TextView)result.findViewById(R.id.thread_list_header_title);
        this.swipeLayout = (SwipeRefreshLayout)result.findViewById(R.id.thread_list_swipe_layout);
        this.recyclerView = (RecyclerView)result.findViewById(R.id.thread_list_view);
        this.emptyView = (RelativeLayout)result.findViewById(R.id.thread_list_empty_view);
        this.progressBar = (ProgressBar)result.findViewById(R.id.thread_list_progress_bar);
        this.swipeLayout.setOnRefreshListener(this);
        this.swipeLayout.setColorSchemeResources(R.color.seldeno_tint, R.color.seldeno_dark_tint, R.color.seldeno_tint, R.color.seldeno_dark_tint);
        this.layoutManager = new LinearLayoutManager(this.getActivity());
        this.recyclerView.setLayoutManager(this.layoutManager);
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        LogHelper.logDebug("ThreadListFragment", "onPause: %s", this);
        DataStoreBroadcastManager.getInstance().unregisterReceiver(this.threadUpdateReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        LogHelper.logDebug("ThreadListFragment", "onResume: %s", this);
        DataStoreBroadcastManager.getInstance().registerReceiver(this.threadUpdateReceiver, "com.seldeno.messenger.intent.action.THREAD_UPDATED");
        // Redraws the rows before reloading so that changes made while the screen was paused show
        // immediately.
        this.adapter.notifyDataSetChanged();
        // Starts a reload on every resume; it is ignored if a load is still running.
        this.onRefresh();
    }

    @Override
    public void onRefresh() {
        LogHelper.logDebug("ThreadListFragment", "onRefresh");
        // A second pull or a resume during a load returns here and does not start another
        // loadThreads.
        if(this.refreshing) {
            return;
        }

        this.refreshing = true;
        this.loadThreads(null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogHelper.logDebug("ThreadListFragment", "onViewCreated: %s", this);
        this.adapter.setSwipeListener(this.archiveListener);
        TouchGuardManager selectionTracker = new TouchGuardManager();
        selectionTracker.setInterceptScrolling(true);
        selectionTracker.setEnabled(true);
        SwipeManager factory = new SwipeManager();
        SwipeItemAnimator itemAnim = new SwipeItemAnimator();
        // The swipe manager wraps the thread adapter so rows can be swiped to archive
        RecyclerView.Adapter dataAdapter = factory.wrapAdapter(this.adapter);
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.recyclerView.setAdapter(dataAdapter);
        this.recyclerView.setItemAnimator(itemAnim);
        this.recyclerView.addItemDecoration(new DividerDecoration(this.requireContext().getDrawable(R.drawable.table_row_divider), true));
        selectionTracker.attach(this.recyclerView);
        factory.attach(this.recyclerView);
    }

    /**
     * Hook that runs after each local archive change and again after a failed request reverts it.
     * It does nothing by default.
     */
    protected void onThreadChanged() {
    }

    protected void refreshAdapterData() {
        this.adapter.refreshData();
    }

    protected void resetAdapter() {
        this.adapter.reset();
    }
}
