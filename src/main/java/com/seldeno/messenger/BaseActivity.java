package com.seldeno.messenger;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.seldeno.messenger.data.models.HCBase;
import com.seldeno.messenger.data.models.HCPatient;
import com.seldeno.messenger.data.models.HCProfile;
import com.seldeno.messenger.data.models.HCRecipientGroup;
import com.seldeno.messenger.data.models.HCRole;
import com.seldeno.messenger.data.models.HCThread;
import com.seldeno.messenger.ui.BaseDialogFragment;
import com.amsconnectapp.messenger.R;

import unnamed.SessionManager;

/**
 * The base of the app's activities: the toolbar, the progress dialog, the soft keyboard, the fragment
 * container and activity results.
 */
public class BaseActivity extends AppCompatActivity {

	private ProgressDialog progressDialog;

	public SeldeNoApplication getApp() {
		return (SeldeNoApplication) getApplication();
	}

	/**
	 * The navigator of the boot screens, which is the application.
	 */
	public SeldeNoApplication getNavigator() {
		return getApp();
	}

	/**
	 * Is the activity still alive (not finishing and not destroyed)?
	 */
	public boolean isActive() {
		return !isFinishing() && !isDestroyed();
	}

	// Toolbar

	/**
	 * Sets up the toolbar of the layout (if it has one) as the action bar.
	 *
	 * @param title The title, or null to keep the toolbar without a title.
	 * @param showBack Whether to show the back (up) button.
	 */
	public void setupToolbar(String title, boolean showBack) {
		Toolbar toolbar = findViewById(R.id.cureatr_toolbar);
		// A theme with a window action bar keeps it; the layout's toolbar becomes the action bar otherwise
		if (toolbar != null && getSupportActionBar() == null) {
			setSupportActionBar(toolbar);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(title);
			actionBar.setDisplayHomeAsUpEnabled(showBack);
		}
	}

	public void setupToolbar(int titleRes, boolean showBack) {
		setupToolbar(titleRes != 0 ? getString(titleRes) : null, showBack);
	}

	/**
	 * Redraws the toolbar's menu items.
	 */
	public void refreshToolbar() {
		supportInvalidateOptionsMenu();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// Progress

	public void showProgress() {
		showProgress(0);
	}

	/**
	 * Shows a progress dialog that the user cannot cancel.
	 *
	 * @param messageRes The message, or 0 for none.
	 */
	public void showProgress(int messageRes) {
		if (!isActive()) {
			return;
		}
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
		}
		progressDialog.setMessage(messageRes != 0 ? getString(messageRes) : null);
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	public void hideProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Is a progress dialog showing (the user has to wait)?
	 */
	public boolean isBlocking() {
		return progressDialog != null && progressDialog.isShowing();
	}

	// Keyboard

	public void hideKeyboard() {
		View view = getCurrentFocus();
		if (view == null) {
			view = getWindow().getDecorView();
		}
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public void showKeyboard(View view) {
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * The recipient field of a hosted fragment has the focus (tapped, or focused by the fragment when it
	 * shows its search): show the soft keyboard for it.
	 */
	public void onRecipientsFocused() {
		View view = getCurrentFocus();
		if (view != null) {
			showKeyboard(view);
		}
	}

	// Fragments

	/**
	 * Replaces the fragment in the fragment container, without a back stack entry.
	 *
	 * @param fragment The new fragment.
	 * @param animate Whether to fade the new fragment in.
	 */
	public void replaceFragment(Fragment fragment, boolean animate) {
		pushFragment(fragment, animate ? 2 : 0, false);
	}

	/**
	 * Shows a fragment in the fragment container.
	 *
	 * @param fragment The new fragment.
	 * @param animation 0 for none, 1 to slide in from the right, 2 to fade, 3 to slide in from the left.
	 * @param addToBackStack Whether back returns to the current fragment.
	 */
	public void pushFragment(Fragment fragment, int animation, boolean addToBackStack) {
		if (!isActive()) {
			return;
		}
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		switch (animation) {
			case 1:
				transaction.setCustomAnimations(R.anim.slide_in_right_full, R.anim.slide_out_left_full,
						R.anim.slide_in_left_full, R.anim.slide_out_right_full);
				break;
			case 2:
				transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
						android.R.anim.fade_in, android.R.anim.fade_out);
				break;
			case 3:
				transaction.setCustomAnimations(R.anim.slide_in_left_full, R.anim.slide_out_right_full,
						R.anim.slide_in_right_full, R.anim.slide_out_left_full);
				break;
			default:
				break;
		}
		transaction.replace(R.id.fragment_container, fragment, fragment.getClass().getSimpleName());
		if (addToBackStack) {
			transaction.addToBackStack(null);
		}
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Shows a fragment in the fragment container, in place of the current one.
	 */
	public void showFragment(Fragment fragment) {
		pushFragment(fragment, 0, false);
	}

	/**
	 * Finds a fragment of the given class that was shown with showFragment or pushFragment.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Fragment> T findFragment(Class<T> fragmentClass) {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentClass.getSimpleName());
		if (fragmentClass.isInstance(fragment)) {
			return (T) fragment;
		}
		return null;
	}

	// Profiles

	/**
	 * Opens the profile of a person, the members of a service or a group.
	 *
	 * @param item The profile, role or group.
	 * @param animate Whether to slide the new screen in.
	 * @param thread The conversation the item was opened from, or null.
	 */
	public void showProfile(HCBase item, boolean animate, HCThread thread) {
		Intent intent = null;
		if (item instanceof HCProfile) {
			intent = ProfileActivity.createProfileIntent(this, (HCProfile) item, thread);
		} else if (item instanceof HCRole) {
			intent = ServiceUsersActivity.createRoleIntent(this, (HCRole) item);
		} else if (item instanceof HCRecipientGroup) {
			HCRecipientGroup group = (HCRecipientGroup) item;
			SessionManager session = SessionManager.getCurrent();
			intent = GroupProfileActivity.createIntent(this, group, session == null || !group.isEditable(session));
		}
		if (intent != null) {
			startActivity(intent);
			if (animate) {
				overridePendingTransition(R.anim.slide_in_right_full, R.anim.slide_out_left_full);
			}
		}
	}

	/**
	 * Opens a patient's profile.
	 *
	 * @param patient The patient.
	 * @param accessToken The token that gives access to the patient (such as the id of the conversation
	 *                    about them), or null.
	 */
	public void showPatient(HCPatient patient, String accessToken) {
		startActivity(PatientProfileActivity.createIntent(this, patient, accessToken));
		overridePendingTransition(R.anim.slide_in_right_full, R.anim.slide_out_left_full);
	}

	// Results

	/**
	 * Finishes with a result code and extras given as key, value pairs.
	 */
	public void finishWithResult(int resultCode, String... keyValuePairs) {
		Intent data = new Intent();
		for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
			data.putExtra(keyValuePairs[i], keyValuePairs[i + 1]);
		}
		setResult(resultCode, data);
		finish();
	}

	/**
	 * Delivers a result to this activity as if a started activity had returned it.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Handles an action that waited for this screen: a message for the user (such as why they were
	 * signed out).
	 */
	public void handleAppAction(String message) {
		if (!isActive()) {
			return;
		}
		BaseDialogFragment dialog = new BaseDialogFragment();
		dialog.setMessage(message);
		dialog.show(getSupportFragmentManager(), "app-action-dialog");
	}

	@Override
	protected void onDestroy() {
		hideProgress();
		super.onDestroy();
	}
}
