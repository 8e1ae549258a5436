/*
 * Shows one message thread by hosting a ThreadFragment for the thread id in the launch intent.
 * onCreate looks the thread up in the current session and restarts from the main screen when it
 * can't. While resumed, the activity listens for data-store broadcasts and marks the thread active
 * with ActionDispatcher, undoing both in onPause. The receiver ignores other threads, closes the
 * screen when a broadcast has no thread id, and otherwise refreshes the fragment, coalescing
 * thread updates through a delayed runnable. Menu, activity results and permission results are
 * decided from, or passed to, the thread and fragment.
 */
package com.seldeno.messenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.seldeno.messenger.data.models.HCThread;
import com.seldeno.messenger.fragments.InboxFragment;
import com.seldeno.messenger.fragments.ThreadFragment;
import com.seldeno.messenger.util.Analytics;
import com.seldeno.messenger.util.DataStoreBroadcastManager;
import com.seldeno.messenger.util.LogHelper;
import com.amsconnectapp.messenger.R;

import unnamed.ActionDispatcher;
import unnamed.SessionManager;

public class ThreadActivity extends BaseActivity {

    private static final String TAG = "ThreadActivity";

    private static final String EXTRA_THREAD_ID = "EXTRA_THREAD_ID";

    private ThreadFragment threadFragment;

    private HCThread thread;

    private SessionManager session;

    /**
     * Message total last seen by refreshMessages, used to notice messages that arrived while the
     * list was not at the bottom.
     */
    private int messageCount = 0;

    /**
     * Refreshes the message list and restores the position that was kept
     * while older messages were loading.
     */
    private final Handler handler = new Handler();
    /**
     * The position is restored only when the pre-load position is positive and differs from the
     * thread's message count; it is counted back from the end, so with 80 adapter rows and a
     * pre-load position of 30 the list selects row 50.
     */
    private final Runnable refreshRunnable = new Runnable() {

        @Override
        public void run() {
            ThreadFragment fragment = getThreadFragment();
            if (fragment == null || fragment.getAdapter() == null) {
                return;
            }
            fragment.refreshMessages();
            if ((fragment.getPreLoadPosition() > 0)
                    && (fragment.getPreLoadPosition() != thread.getMessages().size())) {
                (fragment.getListView()).setSelection((fragment.getAdapter()
                        .getCount()) - (fragment.getPreLoadPosition()));
                fragment.resetPreLoadPosition();
            }
        }
    };

    /**
     * Built in an instance initializer so it can reach the activity's fields and methods; it is
     * registered only between onResume and onPause.
     */
    private final BroadcastReceiver threadReceiver;

    {
        threadReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                LogHelper.logDebug(TAG, "got broadcast - %s", intent);

                String action = intent.getAction();

                String threadId = intent.getStringExtra("thread_id");
                if (threadId == null) {
                    // a broadcast without a thread id closes this screen
                    ThreadFragment fragment = getThreadFragment();
                    if (fragment != null) {
                        fragment.getAdapter().notifyDataSetInvalidated();
                    }

                    InboxFragment.disableRefreshOnResume();

                    finish();
                    return;
                } else if (!thread.get_id().equals(threadId)) {
                    // Different thread
                    return;
                } else if ("com.seldeno.messenger.intent.action.THREAD_UPDATED".equals(action)) {
                    // Removing any pending run first means a burst of updates yields one refresh,
                    // 100 ms after the last broadcast.
                    handler.removeCallbacks(refreshRunnable);
                    handler.postDelayed(refreshRunnable, 100);
                } else if ("com.seldeno.messenger.intent.action.MESSAGE_ADDED".equals(action)) {
                    // New messages are handled at once, without the delay used for thread updates.
                    refreshMessages();
                } else if ("com.seldeno.messenger.intent.action.RECIPIENTS_UPDATED"
                            .equals(action)) {
                    ThreadFragment threadFragment = getThreadFragment();
                    if (threadFragment != null) {
                        threadFragment.refreshAdapter();
                    }

                    refreshToolbar();

                }
            }

        };
    }

    public static Intent createIntent(Context context, String threadId) {
        Intent intent = new Intent(context, ThreadActivity.class);
        intent.putExtra(ThreadActivity.EXTRA_THREAD_ID, threadId);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.logDebug(TAG, "onCreate: %s", this);
        if (isFinishing()) {
            return;
        }
        session = SessionManager.getCurrent();
        if (session != null) {
            String threadId = getIntent().getStringExtra(ThreadActivity.EXTRA_THREAD_ID);
            // Without a session or a thread id, thread stays null and the check below sends the
            // user back to the main screen.
            thread = threadId != null ? session.getThread(threadId) : null;
        }
        if (thread == null) {
            // Restart from the main activity
            Context context = getApplicationContext();
            Intent i = MainActivity.newIntent(context);
            context.startActivity(i);
            // finishAffinity also closes the activities below this one in the task that share its
            // affinity, so back does not return to a screen without a thread.
            finishAffinity();
            return;
        }

        // Baseline for the new-message check in refreshMessages.
        messageCount = thread.getMessages().size();

        SessionManager currentSession = SessionManager.getCurrent();
        boolean screenshotDisabled = currentSession.isScreenshotDisabled();
        if (screenshotDisabled) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.thread);
        setupToolbar(null, true);

        // Find the fragment
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        // After recreation the fragment manager restores the existing fragment, so a new one is
        // created only on first launch.
        if (fragment instanceof ThreadFragment) {
            threadFragment = (ThreadFragment) fragment;
        } else {
            // create the fragment and add to container view
            threadFragment = ThreadFragment.newInstance(thread.isExternal());
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.fragment_container, threadFragment, "security")
                    .commit();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intentResults) {
        super.onActivityResult(requestCode, resultCode, intentResults);

        // Results reach the composer only while the fragment is attached and active and has one.
        if (getThreadFragment() != null && getThreadFragment().getComposer() != null) {
            getThreadFragment().getComposer().handleActivityResult(requestCode, resultCode,
                    intentResults);
        }

        // Request code 5000 is logged as an attachment event whatever the result code.
        if (requestCode == 5000) {
            Analytics.logEvent("User_Added_Attachment");
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Read-only threads get no menu items, while true is still returned.
        if (!isReadOnly()) {
            // Inflate the menu; this adds items to the action bar if it is
            // present.
            getMenuInflater().inflate(R.menu.thread, menu);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // A null thread means onCreate returned early, so no menu is shown.
        if (thread == null) {
            return false;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_settings:
                openSettings();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        LogHelper.logDebug(TAG, "onBackPressed");
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left_full,
                R.anim.slide_out_right_full);
        InboxFragment.disableRefreshOnResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);

        // Only request code 220 is passed on to the fragment.
        if (requestCode == 220) {
            ThreadFragment threadFragment = getThreadFragment();
            if (threadFragment != null) {
                threadFragment.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        DataStoreBroadcastManager.getInstance()
                .unregisterReceiver(threadReceiver);
        // Pairs with the registration in onResume, so broadcasts are handled only while the screen
        // is in the foreground.
        ActionDispatcher.getInstance().clearActiveThread();
    }

    @Override
    protected void onResume() {
        super.onResume();

        DataStoreBroadcastManager.getInstance()
                .registerReceiver(threadReceiver,
                        "com.seldeno.messenger.intent.action.THREAD_UPDATED",
                        "com.seldeno.messenger.intent.action.MESSAGE_ADDED",
                        "com.seldeno.messenger.intent.action.RECIPIENTS_UPDATED");

        refreshToolbar();

        // thread is non-null here, since onCreate finishes the activity whenever it is null and a
        // finished activity is not resumed.
        ActionDispatcher.getInstance().setActiveThread(thread.get_id());
    }

    /**
     * Returns null unless the fragment is attached and active, so every caller checks for null
     * first.
     */
    private ThreadFragment getThreadFragment() {
        if (threadFragment != null && threadFragment.isAttachedAndActive()) {
            return threadFragment;
        } else {
            return null;
        }
    }

    /**
     * Refresh the messages if the list is scrolled to the bottom. Otherwise
     * inform the fragment that it has missed some messages.
     */
    private void refreshMessages() {
        ThreadFragment fragment = getThreadFragment();
        if (fragment != null) {
            // messageCount changes only in the not-at-bottom branch, so the next check compares
            // against the size at the last missed update rather than at the last redraw.
            if (fragment.isScrolledToBottom()) {
                fragment.getAdapter().notifyDataSetChanged();
                fragment.scrollToBottom();
                fragment.allNewMessagesViewed = true;
            } else if (messageCount != thread.getMessages().size()) {
                fragment.allNewMessagesViewed = false;
                messageCount = thread.getMessages().size();
            }

            fragment.updateTitle();
        }
    }

    private void openSettings() {
        if (thread.isExternal()) {
            startActivity(ThreadManageActivity.createIntent(this, thread.get_id()));
        } else {
            startActivity(ThreadManageActivity.createIntent(this, thread.get_id()));
        }
    }

    /**
     * ******************************** Accessors
     * ********************************
     */
    public HCThread getThread() {
        return thread;
    }

    /**
     * Only external threads can be read-only: once expired, or once no recipient other than the
     * current user remains, using the session stored in onCreate.
     */
    public boolean isReadOnly() {
        return thread.isExternal()
                && (thread.isExpired() || thread
                .getRecipientIdsWithoutMe(session).size() == 0);
    }
}
