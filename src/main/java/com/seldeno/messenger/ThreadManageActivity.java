/*
 * Shows the settings screen for one thread, identified by the id in the launch intent. onCreate
 * resolves the thread from the current session and finishes when it is not found; on first
 * creation it adds a ThreadOptionsFragment, leaving fragments restored after recreation in place.
 * Back presses go first to a recipients fragment found under its tag, which can take over the
 * press.
 */
package com.seldeno.messenger;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import com.seldeno.messenger.data.models.HCThread;
import com.seldeno.messenger.fragments.ThreadOptionsFragment;
import com.seldeno.messenger.fragments.ThreadRecipientsFragment;
import com.seldeno.messenger.util.Analytics;
import com.seldeno.messenger.util.LogHelper;
import com.amsconnectapp.messenger.R;

import unnamed.SessionManager;

public class ThreadManageActivity extends BaseActivity {

    private static final String TAG = "ThreadManageActivity";

    private static final String EXTRA_THREAD_ID = "EXTRA_THREAD_ID";

    public static Intent createIntent(Context context, String threadId) {
        Intent intent = new Intent(context, ThreadManageActivity.class);
        intent.putExtra(ThreadManageActivity.EXTRA_THREAD_ID, threadId);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.logDebug(TAG, "onCreate: %s", this);
        if (isFinishing()) {
            return;
        }
        try {

            SessionManager appConfig = SessionManager.requireCurrent();
            String threadId = getIntent().getStringExtra(EXTRA_THREAD_ID);
            HCThread thread = appConfig.getThread(threadId);
            // An unknown thread closes the screen before any layout is set.
            if (thread == null) {
                LogHelper.logDebug(TAG, "thread id not set");
                finish();
                return;
            }

            SessionManager session = SessionManager.getCurrent();
            boolean screenshotDisabled = session.isScreenshotDisabled();
            if (screenshotDisabled) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            }

            setContentView(R.layout.thread_manage);
            setupToolbar(R.string.title_thread_manage, true);
            // Only on first creation; after recreation the fragment manager restores the fragments
            // already shown, so adding one here would duplicate it.
            if (savedInstanceState == null) {
                ThreadOptionsFragment fragment = ThreadOptionsFragment
                        .newInstance(threadId);
                showFragment(fragment);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        LogHelper.logDebug(TAG, "onBackPressed: %s", this);
        Fragment optionsFragment = getSupportFragmentManager().findFragmentByTag(
                "ThreadRecipientsFragment");
        if (optionsFragment instanceof ThreadRecipientsFragment) {
            // A true result means the fragment handled the press and the activity stays; otherwise
            // normal back handling runs.
            if (((ThreadRecipientsFragment) optionsFragment).trySaveAndExit()) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogHelper.logDebug(TAG, "onResume: %s", this);
        // Logged on every resume, including returns from other screens.
        Analytics.logEvent("View_Thread_Settings");
    }
}
