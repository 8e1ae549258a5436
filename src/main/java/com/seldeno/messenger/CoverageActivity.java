package com.seldeno.messenger;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager.LayoutParams;
import android.widget.Toast;

import com.seldeno.messenger.data.models.HCRecipient;
import com.seldeno.messenger.fragments.CoverageFragment;
import com.seldeno.messenger.fragments.RecipientPickerFragment;
import com.seldeno.messenger.util.Analytics;
import com.seldeno.messenger.util.LogHelper;
import com.amsconnectapp.messenger.R;

import java.util.List;

import unnamed.SessionManager;

public class CoverageActivity extends BaseActivity {

    private static boolean substituteMode;

    private Toast toast;
    private boolean hasShownTip;

    /**
     * Create an explicit intent referencing this class.
     *
     * @param context The context to use when generating the intent.
     *
     * @return The explicit intent.
     */
    public static Intent createIntent(Context context, boolean substitute) {
        Analytics.logEvent("User_Opened_Coverage_Search");
        substituteMode = substitute;
        return new Intent(context, CoverageActivity.class);
    }

    /**
     * Get the substitute profile ID from the resulting activity intent.
     *
     * @param intent The result intent.
     *
     * @return The profile ID.
     */
    public static String getProfileId(Intent intent) {
        return intent.getStringExtra("com.seldeno.messenger.output.profile.id");
    }

    @Override
    public void onBackPressed() {
        // Dismiss tip
        if (toast != null) {
            toast.cancel();
            toast = null;
        }

        // Propagate selected profile up to parent
        RecipientPickerFragment fragment = findFragment(CoverageFragment.class);

        if (fragment != null) {
            // Propagate the selected profile to the caller
            Intent intent = new Intent();
            List<HCRecipient> recipients = fragment.getRecipients();

            if (recipients.size() > 0) {
                Analytics.logEvent("User_Saved_Substitute");
                intent.putExtra("com.seldeno.messenger.output.profile.id", recipients.get(0).getID());
            }

            setResult(RESULT_OK, intent);
        }

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.logDebug("CoverageActivity", "onCreate: %s", this);

        // Prevent any UI updates if the Activity is in the process of being destroyed
        if (isFinishing()) {
            return;
        }

        if(SessionManager.getCurrent().isScreenshotDisabled()) {
            getWindow().setFlags(LayoutParams.FLAG_SECURE, LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.coverage);

        setupToolbar(R.string.title_coverage, true);

        // Show main fragment
        if (savedInstanceState == null) {
            showFragment(CoverageFragment.newInstance(substituteMode));
        }

        // Initialize state
        if (savedInstanceState != null) {
            hasShownTip = savedInstanceState.getBoolean("SAVED_SHOWED_TIP");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!hasShownTip) {
            toast = Toast.makeText(this, R.string.coverage_explanation, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            hasShownTip = true;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save state
        outState.putBoolean("SAVED_SHOWED_TIP", hasShownTip);
    }
}
