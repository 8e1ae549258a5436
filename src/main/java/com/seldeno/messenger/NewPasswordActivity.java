/*
 * Runs a screen for changing the account password, with the server supplying the rules and judging
 * strength. On a fresh start the form stays hidden while the password requirements are fetched;
 * showRequirements then reveals it and sets the minimum length. Each edit to the new password
 * restarts a 500 ms delay, after which a long-enough password is sent for a server strength check
 * whose result colours the label and enables or disables the change button. Submitting validates
 * both fields locally, shows progress and sends the change; success shows a toast and finishes,
 * and failure shows an error dialog. The minimum length and the strength result survive recreation
 * through the saved instance state.
 */
package com.seldeno.messenger;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.seldeno.messenger.ui.BaseDialogFragment;
import com.seldeno.messenger.util.LogHelper;
import com.amsconnectapp.messenger.R;

import unnamed.ApiCallback;
import unnamed.ApiCallbacks;
import unnamed.ServerApi;
import unnamed.SessionManager;

public class NewPasswordActivity extends BaseActivity {

	/**
	 * The intent carries no extras, so after a change showChangeSuccess finds no store id and only
	 * finishes.
	 */
	public static Intent newIntent(Context context) {
		Intent intent = new Intent(context, NewPasswordActivity.class);
		return intent;
	}

	private TextView requirementsLabel;
	private EditText currentPassword;
	private EditText newPassword;
	private Button changeButton;
	private ProgressBar progressBar;

	/**
	 * Stays zero until the requirements arrive; onCreate reads zero as not yet loaded, and
	 * showRequirements turns a zero from the server into 8.
	 */
	private int minPasswordLength;

	/**
	 * Bound to the looper of the thread that constructs the activity, so the delayed check runs
	 * there and can touch the views.
	 */
	private final Handler handler = new Handler();
	private final Runnable passwordCheckTask = new Runnable() {
		@Override
		public void run() {
			// Reads the field when the delay expires, so only the latest text is checked.
			final String password = readText(newPassword);
			// With minPasswordLength 8, a 7-character password is judged weak locally, while an
			// 8-character one goes to the server.
			if (password.length() >= minPasswordLength) {
				ServerApi.getInstance().checkPassword(NewPasswordActivity.this, password,
						checkCallback);
			} else {
				// Length check fail does not require a server call. Assume the
				// strength check is also false.
				updateStrengthIndicator(false);
			}
		}
	};

	private final ApiCallback checkCallback = new ApiCallback() {
		@Override
		public void apiRequestSucceeded(Object result) {
			ApiCallbacks.apiRequestSucceeded(this, result);
		}

		@Override
		public void apiRequestFailed(Exception cause) {
			ApiCallbacks.apiRequestFailed(this, cause);
		}

		@Override
		public void onResponse(ServerApi.ApiResponse response, Exception error) {
			// A null response counts as weak, so a failed check leaves the change button disabled.
			if (response != null) {
				// OK.
				final boolean strong = response.getJson().optBoolean(
						"result");
				updateStrengthIndicator(strong);
			} else {
				updateStrengthIndicator(false);
			}
		}
	};

	private final ApiCallback requirementsCallback = new ApiCallback() {
		@Override
		public void apiRequestSucceeded(Object result) {
			ApiCallbacks.apiRequestSucceeded(this, result);
		}

		@Override
		public void apiRequestFailed(Exception cause) {
			ApiCallbacks.apiRequestFailed(this, cause);
		}

		@Override
		public void onResponse(ServerApi.ApiResponse response, Exception error) {
			// org.json's optInt gives 0 for a missing "min_length", which showRequirements
			// replaces with 8, and optString gives an empty string for missing "requirements",
			// which keeps the label's existing text.
			if (response != null) {
				// OK.
				showRequirements(response.getJson().optString("requirements"),
						response.getJson().optInt("min_length"));
			} else {
				// Fall back to the default requirements if the request fails.
				showRequirements(null, 0);
			}
		}
	};

	private final ApiCallback changeCallback = new ApiCallback() {
		@Override
		public void apiRequestSucceeded(Object result) {
			ApiCallbacks.apiRequestSucceeded(this, result);
		}

		@Override
		public void apiRequestFailed(Exception cause) {
			ApiCallbacks.apiRequestFailed(this, cause);
		}

		@Override
		public void onResponse(ServerApi.ApiResponse response, Exception error) {
			// Runs before the branch so the progress indicator is cleared on both success and
			// failure.
			hideProgress();
			if (response != null) {
				// OK, password changed.
				showChangeSuccess();
			} else {
				showChangeError(error);
			}
		}
	};

	private String readText(EditText source) {
		return source.getText().toString();
	}

	/**
	 * Reached from both the success and the failure path of the requirements request, and undoes
	 * the hidden loading state that onCreate sets up.
	 */
	private void showRequirements(String requirements, int length) {
		if (length == 0)
			length = 8;
		if (!TextUtils.isEmpty(requirements))
			requirementsLabel.setText(requirements);
		minPasswordLength = length;

		requirementsLabel.setVisibility(View.VISIBLE);
		currentPassword.setVisibility(View.VISIBLE);
		newPassword.setVisibility(View.VISIBLE);
		changeButton.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		showKeyboard(currentPassword);
	}

	/**
	 * With no exception only the title is shown, without a message.
	 */
	private void showChangeError(Exception error) {
		BaseDialogFragment dialog = new BaseDialogFragment();
		dialog.setTitle(getString(R.string.password_change_error));
		if (error != null)
			dialog.setMessage(error.getLocalizedMessage());
		dialog.show(getSupportFragmentManager(), "error-dialog");
	}

	private void showChangeSuccess() {
		Toast.makeText(this, R.string.password_change_success,
				Toast.LENGTH_LONG).show();
		// The navigator is used only when the launching intent holds a store id; finish runs in
		// either case.
		String storeId = getIntent().getStringExtra("EXTRA_DATA_STORE_ID");
		if (storeId != null)
			getNavigator().launchTargetOrFinish(SessionManager.get(storeId), getIntent().getBooleanExtra("EXTRA_ADDING_ACCOUNT", false), true);
		finish();
	}

	/**
	 * Keeps the button's enabled state equal to the strength result, which onSaveInstanceState
	 * relies on.
	 */
	private void updateStrengthIndicator(boolean strong) {
		requirementsLabel.setTextColor(ContextCompat.getColor(this,
				strong ? R.color.password_good : R.color.password_bad));
		changeButton.setEnabled(strong);
		newPassword.setError(strong ? null
				: getString(R.string.password_change_weak));
		// A resource id of 0 means no drawable, so the check icon appears at the end of the field
		// only when the password is strong.
		newPassword.setCompoundDrawablesWithIntrinsicBounds(0,
				0,
				strong ? R.drawable.ic_check_monochrome_24dp : 0, 0);
	}

	/**
	 * Checks the current password first, then the new one; the first failing field gets the error
	 * and the focus, and no request is sent. Strength is not rechecked here, because both entry
	 * points call this only while the button is enabled.
	 */
	private void submitPasswordChange() {
		// Validate current password.
		final String oldPassword = readText(currentPassword);
		if (oldPassword.length() == 0) {
			currentPassword
					.setError(getString(R.string.password_change_current_empty));
			currentPassword.requestFocus();
			return;
		} else {
			currentPassword.setError(null);
		}

		// Validate new password.
		final String password = readText(newPassword);
		// With minPasswordLength 8, "abc" has length 3 and fails, so the message is formatted with
		// 8.
		if (password.length() < minPasswordLength) {
			String msg = getString(R.string.password_change_new_empty,
					minPasswordLength);
			newPassword.setError(msg);
			newPassword.requestFocus();
			return;
		} else {
			newPassword.setError(null);
		}

		// Update the password.
		showProgress(R.string.password_change_wait);
		ServerApi.getInstance().changePassword(this,
				oldPassword, password, changeCallback);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogHelper.logDebug("NewPasswordActivity", "onCreate: %s", this);
		// Skips the layout and the server calls when the activity is already finishing.
		if (isFinishing())
			return;

		// FLAG_SECURE keeps the window's contents out of screenshots and screen recordings when
		// the session asks for it.
		if (SessionManager.getCurrent().isScreenshotDisabled()) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
					WindowManager.LayoutParams.FLAG_SECURE);
		}

		setContentView(R.layout.new_password);
		setupToolbar(R.string.title_change_password, true);

		requirementsLabel = findViewById(R.id.password_requirements_label);
		currentPassword = findViewById(R.id.current_password);
		newPassword = findViewById(R.id.new_password);
		changeButton = findViewById(R.id.password_change_button);
		progressBar = findViewById(R.id.password_progress_bar);

		newPassword.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Do nothing.
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Do nothing.
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Check password strength after a short delay, restarting the
				// delay on every change while the user is typing.
				handler.removeCallbacks(passwordCheckTask);
				// Typing three characters 200 ms apart posts only one check, 500 ms after the last
				// keystroke.
				handler.postDelayed(passwordCheckTask, 500);
			}
		});
		newPassword.setOnEditorActionListener((v, actionId, event) -> {
			// Returning false also lets the keyboard's default Done handling proceed.
			if (actionId == EditorInfo.IME_ACTION_DONE && changeButton.isEnabled()) {
				submitPasswordChange();
			}
			return false;
		});
		// Because onCreateActionMode returns false, no selection action mode starts, so no copy or
		// paste menu appears. Together with turning off long click and selection, this keeps text
		// from being copied out of or pasted into the field.
		currentPassword.setCustomSelectionActionModeCallback(
				new ActionMode.Callback() {

					@Override
					public boolean onCreateActionMode(ActionMode mode,
							Menu menu) {
						// Do nothing.
						return false;
					}

					@Override
					public boolean onPrepareActionMode(ActionMode mode,
							Menu menu) {
						// Return false to disable context menu.
						return false;
					}

					@Override
					public boolean onActionItemClicked(ActionMode mode,
							MenuItem item) {
						// Do nothing.
						return false;
					}

					@Override
					public void onDestroyActionMode(ActionMode mode) {
						// Do nothing.
					}
				});
		currentPassword.setLongClickable(false);
		currentPassword.setTextIsSelectable(false);
		// The same restriction as on the current-password field, applied to the new password.
		newPassword.setCustomSelectionActionModeCallback(
				new ActionMode.Callback() {

					@Override
					public boolean onCreateActionMode(ActionMode mode,
							Menu menu) {
						// Do nothing.
						return false;
					}

					@Override
					public boolean onPrepareActionMode(ActionMode mode,
							Menu menu) {
						// Return false to disable context menu.
						return false;
					}

					@Override
					public boolean onActionItemClicked(ActionMode mode,
							MenuItem item) {
						// Do nothing.
						return false;
					}

					@Override
					public void onDestroyActionMode(ActionMode mode) {
						// Do nothing.
					}
				});
		newPassword.setLongClickable(false);
		newPassword.setTextIsSelectable(false);
		changeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitPasswordChange();
			}
		});

		// After recreation the saved strength is reapplied to the label and button; a fresh start
		// keeps the button disabled until a check reports the password as strong.
		if (savedInstanceState != null) {
			minPasswordLength = savedInstanceState
					.getInt("SAVED_MIN_PASSWORD_LENGTH");
			updateStrengthIndicator(savedInstanceState
					.getBoolean("SAVED_SECURITY_STATE"));
		} else {
			changeButton.setEnabled(false);
		}

		// Also true after recreation if the requirements had not arrived before the activity was
		// destroyed, so they are fetched again.
		if (minPasswordLength == 0) {
			// Hide the UI until loaded.
			requirementsLabel.setVisibility(View.INVISIBLE);
			currentPassword.setVisibility(View.INVISIBLE);
			newPassword.setVisibility(View.INVISIBLE);
			changeButton.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);

			// Fetch requirements from server.
			ServerApi.getInstance().checkPasswordStatus(this,
					requirementsCallback);
		}
	}

	@Override
	protected void onDestroy() {
		// Drops any pending delayed check so it does not run after the activity is destroyed.
		handler.removeCallbacks(passwordCheckTask);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("SAVED_MIN_PASSWORD_LENGTH", minPasswordLength);
		// The button's enabled state is saved as the strength result, since
		// updateStrengthIndicator keeps the two equal.
		outState.putBoolean("SAVED_SECURITY_STATE", changeButton.isEnabled());
	}
}
