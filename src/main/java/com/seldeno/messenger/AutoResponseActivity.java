/*
 * Lets the user choose an auto-response mode and hands the choice back as the activity result when
 * the user presses back. The choices are the default message, custom text, or off. The three rows
 * are stored so that each row's index in modeRows equals its mode number, and currentMode holds
 * that index. The starting mode comes from saved state, from intent extras when opened from a
 * schedule, or else from the session profile. Picking the default mode before its text is loaded
 * first calls the server's updateStatus with "default", then shows the profile's message.
 */
package com.seldeno.messenger;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seldeno.messenger.data.models.HCProfile;
import com.seldeno.messenger.util.Analytics;
import com.seldeno.messenger.util.LogHelper;
import com.amsconnectapp.messenger.R;

import java.util.ArrayList;

import unnamed.ApiRequestCallback;
import unnamed.SessionManager;
import unnamed.ModeListAdapter;
import unnamed.ModeRowItem;
import unnamed.ServerApi;

public class AutoResponseActivity extends BaseActivity implements ModeListAdapter.ModeRow.ModeRowListener {

    private static final String EXTRA_AUTO_RESPONSE_MESSAGE = "EXTRA_AUTO_RESPONSE_MESSAGE";
    private static final String EXTRA_AUTO_RESPONSE_MODE = "EXTRA_AUTO_RESPONSE_MODE";
    private static final String EXTRA_FROM_SCHEDULE_STATUS = "EXTRA_FROM_SCHEDULE_STATUS";
    /**
     * These positions must match the order in which onCreate calls addModeRow.
     */
    private static final int MODE_POSITION_CUSTOM = 1;
    private static final int MODE_POSITION_DEFAULT = 0;
    private static final int MODE_POSITION_DISABLE = 2;
    private static final String SAVED_CURRENT_MODE_ROW = "SAVED_CURRENT_MODE_ROW";
    private static final String SAVED_HAS_DEFAULT_PREVIEW = "SAVED_HAS_DEFAULT_PREVIEW";
    private static final String TAG = "AutoResponseActivity";
    private EditText customText;
    private ModeListAdapter modeAdapter;
    private final ArrayList<ModeListAdapter.ModeRow> modeRows = new ArrayList();
    private ViewGroup defaultContainer;
    private TextView messageLabel;
    private SessionManager session;
    /**
     * True once messageLabel shows the default message, so selecting the default mode needs no
     * server request.
     */
    private boolean hasDefaultPreview;
    private boolean fromSchedule;
    private int currentMode;
    /**
     * Comes from the starting intent; it fills the text fields for restored or scheduled modes and
     * is returned for the default mode when fromSchedule is set.
     */
    private String savedMessage;

    /**
     * Rows are appended, so each row's position in modeRows is its mode number.
     */
    private void addModeRow(@StringRes int stringId) {
        ModeListAdapter.ModeRow modeRowItem = new ModeRowItem(getString(stringId), "");
        modeRowItem.setListener(this);
        this.modeRows.add(modeRowItem);
    }

    public static String getAutoResponseMessage(Intent intent) {
        return intent.getStringExtra(EXTRA_AUTO_RESPONSE_MESSAGE);
    }

    /**
     * The result carries the mode as a string ("default", "custom" or "disable"), while onCreate
     * reads the same key from its starting intent as an int position.
     */
    public static String getAutoResponseMode(Intent intent) {
        return intent.getStringExtra(EXTRA_AUTO_RESPONSE_MODE);
    }

    public static Intent createIntent(Context context) {
        Analytics.logEvent("User_Opened_Auto_Response");
        return new Intent(context, AutoResponseActivity.class);
    }

    /**
     * Switches immediately unless the default mode is requested with no preview outside a
     * schedule. For example, with a custom profile, tapping Default sends a request, and on
     * success the recursive call takes the immediate path because hasDefaultPreview is now true.
     */
    private void selectMode(final int mode) {
        if (mode != MODE_POSITION_DEFAULT || this.hasDefaultPreview || this.fromSchedule) {
            this.currentMode = mode;
            this.modeAdapter.refresh();
            updateModeViews();
            return;
        }
        // The default message has to be loaded before it can be previewed
        showProgress();
        ServerApi.getInstance().updateStatus(this, null, null, "default", null, new ApiRequestCallback() {
            @Override
            public void apiRequestFailed(Exception exc) {
                // isActive guards against touching views after the activity has gone; on failure
                // the selected mode stays unchanged.
                if (AutoResponseActivity.this.isActive()) {
                    AutoResponseActivity.this.hideProgress();
                }
            }

            @Override
            public void apiRequestSucceeded(Object obj) {
                if (AutoResponseActivity.this.isActive()) {
                    AutoResponseActivity.this.hideProgress();
                    HCProfile currentProfile = AutoResponseActivity.this.session.getProfile();
                    // Reads the default message from the session profile after the request
                    // succeeds.
                    AutoResponseActivity.this.messageLabel.setText(currentProfile.getAutoResponseMessage());
                    AutoResponseActivity.this.hasDefaultPreview = true;
                    AutoResponseActivity.this.selectMode(mode);
                }
            }
        });
    }

    /**
     * Any other mode value leaves the visibility of both views unchanged.
     */
    private void updateModeViews() {
        if (this.currentMode == MODE_POSITION_DEFAULT) {
            this.customText.setVisibility(View.GONE);
            this.defaultContainer.setVisibility(View.VISIBLE);
        } else if (this.currentMode == MODE_POSITION_CUSTOM) {
            this.customText.setVisibility(View.VISIBLE);
            this.defaultContainer.setVisibility(View.GONE);
        } else if (this.currentMode == MODE_POSITION_DISABLE) {
            this.customText.setVisibility(View.GONE);
            this.defaultContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void refreshItemState(ModeListAdapter.ModeRow modeRow) {
        // A row is checked exactly when its index equals currentMode.
        if (modeRow instanceof ModeRowItem) {
            ((ModeRowItem) modeRow).setChecked(this.modeRows.indexOf(modeRow) == this.currentMode);
        }
    }

    @Override
    public void onItemClicked(ModeListAdapter.ModeRow modeRow) {
        if (modeRow instanceof ModeRowItem) {
            int position = this.modeRows.indexOf(modeRow);
            // Taps on the current row, or on a row missing from the list, are ignored.
            if (position != -1 && position != this.currentMode) {
                selectMode(position);
            }
        }
    }

    @Override
    public void onSettingsItemClicked(ModeListAdapter.ModeRow modeRow) {
    }

    @Override
    public void onBackPressed() {
        String message = null;
        LogHelper.logDebug(TAG, "onBackPressed: %s", this);
        String mode = "disable";
        if (this.currentMode == MODE_POSITION_DEFAULT) {
            if (this.fromSchedule) {
                message = this.savedMessage;
            }
            mode = "default";
        } else if (this.currentMode == MODE_POSITION_CUSTOM) {
            String customMessage = this.customText.getText().toString().trim();
            // An empty custom message leaves the mode at "disable"
            if (customMessage.length() > 0) {
                mode = "custom";
                message = customMessage;
            }
        } else if (this.currentMode != MODE_POSITION_DISABLE) {
            LogHelper.logDebug(TAG, "invalid mode row");
            mode = null;
        }
        if (mode != null) {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_AUTO_RESPONSE_MODE, mode);
            if (message != null) {
                intent.putExtra(EXTRA_AUTO_RESPONSE_MESSAGE, message);
            }
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED);
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        LogHelper.logDebug(TAG, "onCreate: %s", this);
        if (!isFinishing()) {
            if (SessionManager.getCurrent().isScreenshotDisabled()) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            }
            setContentView(R.layout.auto_response);
            setupToolbar(R.string.title_auto_response, true);
            this.session = SessionManager.requireCurrent();
            // createIntent adds no extras, so these take their defaults unless the caller supplies
            // them.
            this.fromSchedule = getIntent().getBooleanExtra(EXTRA_FROM_SCHEDULE_STATUS, false);
            int requestedMode = getIntent().getIntExtra(EXTRA_AUTO_RESPONSE_MODE, MODE_POSITION_DEFAULT);
            this.savedMessage = getIntent().getStringExtra(EXTRA_AUTO_RESPONSE_MESSAGE);
            // Saved state overrides the requested mode and skips the profile lookup further down.
            if (bundle != null) {
                this.hasDefaultPreview = bundle.getBoolean(SAVED_HAS_DEFAULT_PREVIEW);
                this.currentMode = bundle.getInt(SAVED_CURRENT_MODE_ROW);
            }
            RecyclerView recyclerView = findViewById(R.id.auto_response_mode_list);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            this.modeAdapter = new ModeListAdapter(this, this.modeRows);
            recyclerView.setAdapter(this.modeAdapter);
            this.customText = findViewById(R.id.auto_response_custom_text_view);
            this.defaultContainer = findViewById(R.id.auto_response_default_container);
            this.messageLabel = findViewById(R.id.auto_response_message_label);
            // This order defines the mode numbers and must match the MODE_POSITION constants.
            addModeRow(R.string.auto_response_mode_default);
            addModeRow(R.string.auto_response_mode_custom);
            addModeRow(R.string.auto_response_mode_off);
            this.modeAdapter.refresh();
            // Restored or scheduled modes take their text from savedMessage rather than the
            // profile, and the default mode counts as already previewed.
            if (bundle != null || this.fromSchedule) {
                this.currentMode = bundle != null ? this.currentMode : requestedMode;
                if (this.currentMode == MODE_POSITION_CUSTOM) {
                    this.customText.setText(this.savedMessage);
                } else {
                    if (this.currentMode == MODE_POSITION_DEFAULT) {
                        this.hasDefaultPreview = true;
                    }
                    this.messageLabel.setText(this.savedMessage);
                }
            } else {
                HCProfile currentProfile = this.session.getProfile();
                // A custom response wins over an empty one; otherwise the default mode is chosen
                // and its text is shown from the profile.
                if (currentProfile.hasCustomAutoResponse()) {
                    this.currentMode = MODE_POSITION_CUSTOM;
                    this.customText.setText(currentProfile.getAutoResponseMessage());
                } else if (currentProfile.hasNoAutoResponse()) {
                    this.currentMode = MODE_POSITION_DISABLE;
                } else {
                    this.currentMode = MODE_POSITION_DEFAULT;
                    this.hasDefaultPreview = true;
                    this.messageLabel.setText(currentProfile.getAutoResponseMessage());
                }
            }
            // Sets view visibility to match the chosen mode before the screen is first drawn.
            updateModeViews();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        LogHelper.logDebug(TAG, "onSaveInstanceState: %s", this);
        // Keeping hasDefaultPreview across recreation avoids repeating the server request after a
        // rotation.
        bundle.putBoolean(SAVED_HAS_DEFAULT_PREVIEW, this.hasDefaultPreview);
        bundle.putInt(SAVED_CURRENT_MODE_ROW, this.currentMode);
    }

}
