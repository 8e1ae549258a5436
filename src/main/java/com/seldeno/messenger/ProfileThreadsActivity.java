/*
 * Shows the message threads of one profile in a RecyclerView, loads more threads as the user
 * scrolls, and lets a swipe archive or unarchive a thread with an undo. The list, the paging
 * cursor (the last thread received) and the has-more flag live in a ViewModel, so they survive
 * recreation. onCreate still clears the cursor and reloads the first page, and the shared callback
 * replaces the list when the cursor is null and appends to it otherwise. Archiving changes the
 * thread locally first and reverts it if the server call fails. Tapping a thread opens it in
 * ThreadActivity.
 */
package com.seldeno.messenger;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seldeno.messenger.data.models.HCBase;
import com.seldeno.messenger.data.models.HCProfile;
import com.seldeno.messenger.data.models.HCThread;
import com.seldeno.messenger.util.LogHelper;
import com.amsconnectapp.messenger.R;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import unnamed.ApiRequestCallback;
import unnamed.SessionManager;
import unnamed.DividerDecoration;
import unnamed.TouchGuardManager;
import unnamed.ServerApi;
import unnamed.SwipeItemAnimator;
import unnamed.SwipeManager;
import unnamed.ThreadListAdapter;

public class ProfileThreadsActivity extends BaseActivity {
    private ViewGroup container;
    /**
     * True while a page request is running. loadMoreIfNeeded checks it so scroll events don't
     * start overlapping requests, and finishLoading clears it on success or failure.
     */
    private boolean loadingThreads;
    private LinearLayoutManager layoutManager;
    private ThreadListAdapter threadAdapter;
    private ThreadsViewModel viewModel;
    private HCProfile profile;
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Invalid positions and rows whose thread lookup returns null are ignored.
            if (position != AdapterView.INVALID_POSITION) {
                HCBase item = threadAdapter.getThreadAt(position);
                if (item != null) {
                    startActivity(ThreadActivity.createIntent(ProfileThreadsActivity.this, item.get_id()));
                }
            }
        }
    };
    private final ThreadListAdapter.SwipeListener archiveSwipeListener = new ThreadListAdapter.SwipeListener() {
        @Override
        public void onItemSwiped(int position) {
            HCThread thread = threadAdapter.getThreadAt(position);
            if (thread != null) {
                // The state before the swipe is saved so undo can restore it after the toggle
                // below. The snackbar text is chosen after the toggle, so a newly archived thread
                // shows the archived message. Undo calls the server again and redraws the list.
                boolean isArchived = thread.isArchived();
                setThreadArchived(thread, !thread.isArchived());
                Snackbar.make(container, thread.isArchived() ? R.string.thread_archived : R.string.thread_unarchived, Snackbar.LENGTH_LONG).setAction(R.string.undo, new View.OnClickListener() {
                    public void onClick(View view) {
                        setThreadArchived(thread, isArchived);
                        threadAdapter.notifyDataSetChanged();
                    }
                }).show();
            }
        }
    };
    private final ApiRequestCallback threadsCallback = new ApiRequestCallback() {
        public void apiRequestFailed(Exception exc) {
            finishLoading();
        }

        public void apiRequestSucceeded(Object obj) {
            ServerApi.ThreadListResult threadListResult = (ServerApi.ThreadListResult) obj;
            if (threadListResult != null) {
                // A null cursor means this is the first page, so the results replace whatever the
                // ViewModel kept from before.
                if (viewModel.lastThread == null) {
                    viewModel.threads.clear();
                }
                // The session's filterArchived is applied to each page before the threads are
                // appended.
                viewModel.threads.addAll(viewModel.appState.filterArchived(threadListResult.threads));
                viewModel.hasMore = threadListResult.more;
                // The cursor comes from the unfiltered page, so paging moves on even when every
                // thread in a page was filtered out; an empty page keeps the previous cursor.
                if (threadListResult.threads.size() > 0) {
                    viewModel.lastThread = threadListResult.threads.get(threadListResult.threads.size() - 1);
                }
                threadAdapter.notifyDataSetChanged();
            }
            finishLoading();
        }
    };

    /**
     * ViewModelProvider keeps this across configuration changes. The list instance is shared with
     * ThreadListAdapter, so after changing it, notifying the adapter is enough.
     */
    public static class ThreadsViewModel extends ViewModel {
        boolean hasMore;
        HCThread lastThread;
        final SessionManager appState = SessionManager.requireCurrent();
        final List<HCThread> threads = new ArrayList<>();
    }

    private void loadMoreIfNeeded() {
        if (!loadingThreads) {
            int visibleCount = layoutManager.getChildCount();
            // Loads when the last item is on screen. Example: with 30 items, first visible 22 and
            // 8 children attached, 30 − 22 = 8 ≤ 8, so the next page is requested if the server
            // said more exist and a cursor is set.
            if (layoutManager.getItemCount() - layoutManager.findFirstVisibleItemPosition() <= visibleCount) {
                if (viewModel.hasMore && viewModel.lastThread != null) {
                    threadAdapter.showLoadingFooter();
                    ServerApi.getInstance().loadProfileThreads(this, profile, viewModel.lastThread, threadsCallback);
                    loadingThreads = true;
                }
            }
        }
    }

    /**
     * The flag is set before the request and the request sends the new value; on failure it is set
     * back, and success leaves it as it is.
     */
    private void setThreadArchived(final HCThread thread, final boolean archived) {
        thread.setArchived(archived);
        ServerApi.getInstance().setThreadArchived(this, thread, thread.isArchived(), new ApiRequestCallback() {
            public void apiRequestFailed(Exception exception) {
                thread.setArchived(!archived);
            }

            public void apiRequestSucceeded(Object o) {
            }
        });
    }

    /**
     * The profile ID goes under EXTRA_PROFILE_NAME and the optional full name under
     * EXTRA_PROFILE_ID; onCreate reads the keys the same way.
     */
    public static Intent createIntent(Context context, HCProfile profile, String fullName) {
        Intent intent = new Intent(context, ProfileThreadsActivity.class);
        intent.putExtra("EXTRA_PROFILE_NAME", profile.get_id());
        if (fullName != null) {
            intent.putExtra("EXTRA_PROFILE_ID", fullName);
        }
        return intent;
    }

    private void finishLoading() {
        loadingThreads = false;
        threadAdapter.hideLoadingFooter();
    }

    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left_full, R.anim.slide_out_right_full);
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        LogHelper.logDebug("ProfileThreadsActivity", "onCreate: %s", this);
        if (!isFinishing()) {
            viewModel = new ViewModelProvider(this).get(ThreadsViewModel.class);
            // The ID must be in the session cache; otherwise the activity finishes.
            profile = viewModel.appState.findProfile(getIntent().getStringExtra("EXTRA_PROFILE_NAME"));
            if (profile != null) {
                String profileFullName = getIntent().getStringExtra("EXTRA_PROFILE_ID");
                if (SessionManager.getCurrent().isScreenshotDisabled()) {
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
                }
                setContentView(R.layout.profile_threads);
                // The title uses the full name when it is given and non-empty, and the profile's
                // first name otherwise.
                setupToolbar(getString(R.string.title_profile_threads, new Object[]{TextUtils.isEmpty(profileFullName) ? profile.getFirstName() : profileFullName}), true);
                container = (ViewGroup) findViewById(R.id.profile_threads_container);
                RecyclerView recyclerView = (RecyclerView) findViewById(R.id.profile_threads_list);
                layoutManager = new LinearLayoutManager(this);
                // The adapter works on the ViewModel's list directly, so retained threads show at
                // once after recreation.
                threadAdapter = new ThreadListAdapter(viewModel.threads);
                threadAdapter.setItemClickListener(itemClickListener);
                threadAdapter.setSwipeListener(archiveSwipeListener);
                TouchGuardManager scrollGuard = new TouchGuardManager();
                scrollGuard.setInterceptScrolling(true);
                scrollGuard.setEnabled(true);
                SwipeManager swipeManager = new SwipeManager();
                SwipeItemAnimator itemAnimator = new SwipeItemAnimator();
                // The RecyclerView gets the SwipeManager's wrapped adapter, while data-change
                // notifications are still sent on threadAdapter.
                RecyclerView.Adapter wrappedAdapter = swipeManager.wrapAdapter(threadAdapter);
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setAdapter(wrappedAdapter);
                recyclerView.setItemAnimator(itemAnimator);
                recyclerView.addItemDecoration(new DividerDecoration(getDrawable(R.drawable.table_row_divider), true));
                scrollGuard.attach(recyclerView);
                swipeManager.attach(recyclerView);
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        threadAdapter.onListScrolled();
                        loadMoreIfNeeded();
                    }
                });
                // The loading footer appears only when there is nothing to show; a retained list
                // stays visible without it while it refreshes.
                if (viewModel.threads.size() == 0) {
                    threadAdapter.showLoadingFooter();
                }
                // Reset so that the callback treats the reply as the first page and replaces the
                // retained list.
                viewModel.lastThread = null;
                ServerApi.getInstance().loadProfileThreads(this, profile, null, threadsCallback);
                loadingThreads = true;
            } else {
                LogHelper.logDebug("ProfileThreadsActivity", "profile not found in cache");
                finish();
            }
        }
    }

    protected void onResume() {
        super.onResume();
        // Rebinds every row each time the screen returns to the foreground.
        threadAdapter.notifyDataSetChanged();
    }
}
