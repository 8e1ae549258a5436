/*
 * Lists the threads for one patient, related to a given thread, by hosting a
 * PatientThreadsFragment. createIntent always marks the launch as thread-related and passes both
 * ids; onCreate requires the patient id and finishes without it. A launch not marked
 * thread-related is treated as unsupported and also finishes.
 */
package com.seldeno.messenger;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.seldeno.messenger.fragments.PatientThreadsFragment;
import com.seldeno.messenger.util.LogHelper;
import com.amsconnectapp.messenger.R;

import unnamed.SessionManager;

public class ThreadsListActivity extends BaseActivity {

    private static final String TAG = "ThreadsListActivity";

    private static final String EXTRA_IS_THREAD_RELATED = "EXTRA_IS_THREAD_RELATED";
    private static final String EXTRA_THREAD_ID = "EXTRA_THREAD_ID";
    private static final String EXTRA_PATIENT_ID = "EXTRA_PATIENT_ID";

    /**
     * threadId may be null; it is passed to the fragment as given, and only patientId is checked
     * in onCreate.
     */
    public static Intent createIntent(Context context, String threadId, String patientId) {
        Intent intent = new Intent(context, ThreadsListActivity.class);
        intent.putExtra(ThreadsListActivity.EXTRA_IS_THREAD_RELATED, true);
        intent.putExtra(ThreadsListActivity.EXTRA_THREAD_ID, threadId);
        intent.putExtra(ThreadsListActivity.EXTRA_PATIENT_ID, patientId);
        return intent;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back uses the same slide animations as the thread screen.
        overridePendingTransition(R.anim.slide_in_left_full,
                R.anim.slide_out_right_full);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.logDebug(TAG, "onCreate: %s", this);
        if (isFinishing()) {
            return;
        }
        Intent launchIntent = getIntent();
        String threadId = launchIntent.getStringExtra(EXTRA_THREAD_ID);
        String patientId = launchIntent.getStringExtra(EXTRA_PATIENT_ID);
        if (patientId == null) {
            LogHelper.logDebug(TAG, "Patient id not found");
            finish();
            return;
        }

        SessionManager session = SessionManager.getCurrent();
        boolean screenshotDisabled = session.isScreenshotDisabled();
        if (screenshotDisabled) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.threads_list);
        setupToolbar(R.string.ctn_all_threads_title, true);
        // Only on first creation; after recreation the fragment manager restores the existing
        // fragment, so the flag is not checked again.
        if (savedInstanceState == null) {
            // The false default means any intent not built by createIntent finishes here.
            if (launchIntent.getBooleanExtra(EXTRA_IS_THREAD_RELATED, false)) {
                PatientThreadsFragment fragment = PatientThreadsFragment.newInstance(patientId, threadId);
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
            } else {
                LogHelper.logDebug(TAG, "Configuration not supported");
                finish();
            }
        }
    }
}
