/*
 * Lets a user request a password-reset email in two server steps. The entered address is checked
 * locally, then looked up to get a user ID, and only a non-empty ID starts the reset request.
 * Success shows a confirmation that names the address, an empty ID shows a no-user dialog, and
 * failures only hide the progress indicator. One inline error area below the field shows invalid
 * input and is cleared as soon as the text changes.
 */
package com.seldeno.messenger;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.seldeno.messenger.ui.BaseDialogFragment;
import com.seldeno.messenger.util.AlphaAnimator;
import com.amsconnectapp.messenger.R;

import unnamed.ApiCallback;
import unnamed.SessionManager;
import unnamed.ServerApi;

public class ResetPasswordActivity extends BaseActivity {
    /**
     * Set to the activity itself in onCreate and passed to the server calls.
     */
    private Context context;
    private EditText emailField;
    /**
     * These stay null if the layout lacks the views, and then showError does nothing.
     */
    private View errorLine = null;
    private TextView errorText = null;
    private ViewGroup errorView = null;
    private Button sendButton;

    /**
     * The progress shown here is hidden on failure, on success before the confirmation, and in
     * onResponse.
     */
    private void sendResetEmail(String userId) {
        showProgress();
        ServerApi.getInstance().sendPasswordReset(this.context, userId, new ApiCallback() {
            public void apiRequestFailed(Exception exc) {
                hideProgress();
            }

            public void apiRequestSucceeded(Object obj) {
                hideProgress();
                showResetConfirmation();
            }

            @Override
            public void onResponse(ServerApi.ApiResponse apiResponse, Exception exc) {
                hideProgress();
            }
        });
    }

    /**
     * A message ID of 0 means no error: grey line, empty text and a hidden area.
     */
    private void clearError(boolean animate) {
        showError(0, animate);
    }

    public static boolean isValidEmail(CharSequence email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private void showError(int messageResId, boolean animate) {
        if (!(this.errorLine == null || this.errorView == null || this.errorText == null)) {
            this.errorLine.setBackgroundColor(getColor(messageResId == 0 ? R.color.boot_light_gray : R.color.boot_error));
            this.errorText.setText(messageResId == 0 ? "" : getString(messageResId));
            // Animated changes fade the area in or out over 300 ms; otherwise its visibility
            // switches at once.
            if (animate) {
                if (messageResId == 0) {
                    AlphaAnimator.instance.fadeOut(this.errorView, 300L);
                } else {
                    AlphaAnimator.instance.fadeIn(this.errorView, 300L);
                }
            } else {
                this.errorView.setVisibility(messageResId == 0 ? View.GONE : View.VISIBLE);
            }
        }
    }

    private void showResetConfirmation() {
        BaseDialogFragment dialog = new BaseDialogFragment();
        // The message reads the address before the field is cleared; swapping these lines would
        // show an empty address.
        dialog.setMessage(getString(R.string.reset_confirmation_detail, new Object[]{this.emailField.getText().toString()}));
        dialog.show(getSupportFragmentManager(), "reset-password-confirm-dialog");
        this.emailField.setText("");
    }

    private void showNoUserDialog() {
        BaseDialogFragment dialog = new BaseDialogFragment();
        dialog.setMessage(getString(R.string.reset_no_user_found));
        dialog.show(getSupportFragmentManager(), "reset-password-no-user-dialog");
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (SessionManager.getCurrent() != null && SessionManager.getCurrent().isScreenshotDisabled()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_reset_password);
        setupToolbar(getString(R.string.reset_password_label), true);
        this.context = this;
        this.emailField = (EditText) findViewById(R.id.reset_email_field);
        this.sendButton = (Button) findViewById(R.id.reset_password_send_button);
        this.errorLine = findViewById(R.id.boot_child_field_error_line);
        this.errorView = (ViewGroup) findViewById(R.id.boot_child_field_error_view);
        this.errorText = (TextView) findViewById(R.id.boot_child_field_error_text);
        // Starts with the error area hidden, without animation.
        clearError(false);
        this.emailField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                // Any edit clears the error at once, so a message never stays next to text it no
                // longer describes.
                clearError(false);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        this.sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // An empty field and an address failing isValidEmail both fade in the same
                // message.
                if (emailField.getText().toString().length() <= 0) {
                    showError(R.string.boot_email_address_missing_error, true);
                } else if (!ResetPasswordActivity.isValidEmail(ResetPasswordActivity.this.emailField.getText().toString())) {
                    showError(R.string.boot_email_address_missing_error, true);
                } else {
                    hideKeyboard();
                    showProgress();
                    // The string form of the lookup result is used as the user ID; an empty string
                    // means no account matches.
                    ServerApi.getInstance().lookupUserByEmail(context, emailField.getText().toString(), new ApiCallback() {
                        public void apiRequestFailed(Exception exc) {
                            hideProgress();
                        }

                        public void apiRequestSucceeded(Object result) {
                            hideProgress();
                            String userId = result.toString();
                            if (userId.length() > 0) {
                                sendResetEmail(userId);
                            } else {
                                showNoUserDialog();
                            }
                        }

                        @Override
                        public void onResponse(ServerApi.ApiResponse apiResponse, Exception exc) {
                            hideProgress();
                        }
                    });
                }
            }
        });
    }
}
