/*
 * Shows the app version and a link to the bundled legal notices, and hides the screen from
 * screenshots when the current session asks for it. A long press on the logo logs an analytics
 * event and opens a yes/no dialog. Choosing yes calls back into this activity, which asks
 * MainController to switch to the current session's own profile. The dialog fragment holds no
 * reference to the activity and looks it up only at click time.
 */
package com.seldeno.messenger;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.seldeno.messenger.util.AppInfo;
import com.seldeno.messenger.util.Analytics;
import com.seldeno.messenger.util.LogHelper;
import com.seldeno.messenger.util.MainController;
import com.amsconnectapp.messenger.R;

import unnamed.SessionManager;

public class AboutActivity extends BaseActivity {

    private static final String TAG = "AboutActivity";

    /**
     * Reached only from the clear-cache dialog's positive button. Without a current session
     * nothing happens. Otherwise the session's profile id goes to switchUser with the flags true
     * and 0.
     */
    private void triggerForcedReset() {
        LogHelper.logDebug(TAG, "Triggering forced reset");
        SessionManager sessionManager = SessionManager.getCurrent();
        if (sessionManager != null) {
            MainController.getInstance().switchUser(this, sessionManager.getProfileId(), true,0);
        }
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, AboutActivity.class);
    }

    /**
     * A public static nested fragment can be re-created by the fragment manager with its
     * no-argument constructor. For that reason it keeps no state and reaches the activity through
     * getActivity.
     */
    public static class ClearCacheDialogFragment extends DialogFragment {
        static ClearCacheDialogFragment newInstance() {
            return new ClearCacheDialogFragment();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            builder
                    .setTitle(R.string.about_clear_cache_message)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // getActivity returns null once the fragment is detached from its
                            // activity, hence the check. The cast assumes the dialog is only ever
                            // shown by AboutActivity.
                            AboutActivity activity = (AboutActivity) getActivity();
                            if (activity != null) {
                                activity.triggerForcedReset();
                            }
                        }
                    })
                    .setNegativeButton(R.string.no, null);
            return builder.create();
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogHelper.logDebug(TAG, "onCreate: %s", this);

		// Once the activity is finishing, no layout or listeners are set up.
		if (isFinishing()) {
			return;
		}

        if (SessionManager.getCurrent() != null) {
            if (SessionManager.getCurrent().isScreenshotDisabled()) {
                // FLAG_SECURE blocks screenshots and keeps the window off non-secure displays
                // while this session setting is on.
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                        WindowManager.LayoutParams.FLAG_SECURE);
            }
        }

		setContentView(R.layout.about);
		setupToolbar(R.string.title_about, true);

		ImageView logoImageView = (ImageView) findViewById(R.id.app_logo);
		logoImageView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
                Analytics.logEvent("Reset_Data_Clicked");
                AboutActivity.ClearCacheDialogFragment.newInstance().show(getSupportFragmentManager(), "clear-cache-dialog");
				// Returning true consumes the long press, so no ordinary click is delivered after
				// it.
				return true;
			}
		});

		TextView versionTextView = (TextView) findViewById(R.id.app_version_text);
		versionTextView.setText(AppInfo.getVersionText(this));
	}

	/**
	 * Takes a View so it can act as a click handler. It opens the local notices.html asset in
	 * WebViewActivity under the legal-notices title, with null as the last argument.
	 */
	public void onClickNotices(View view) {
		startActivity(WebViewActivity.createIntent(this, "file:///android_asset/notices.html",
				getString(R.string.about_legal_notices), null));
	}
}
