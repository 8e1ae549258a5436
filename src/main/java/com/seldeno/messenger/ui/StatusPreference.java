/*
 * Settings row with a radio group for the user's status, set from the current profile on each
 * bind; getStatus maps the checked button to "busy", "off" or "available".
 */
package com.seldeno.messenger.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;

import com.seldeno.messenger.data.models.HCProfile;
import com.amsconnectapp.messenger.R;

import unnamed.SessionManager;

public class StatusPreference extends CustomLayoutPreference {

	private RadioGroup radioGroup;
	public StatusPreference(Context context) {
		super(context);
	}

	public StatusPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StatusPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	@Override
	protected int getLayoutResId() {
		return R.layout.preference_status_item;
	}
	
	public String getStatus() {
		// Null before the first bind; any other checked id, including none (-1), counts as
		// "available".
		if (radioGroup != null) {
			if (radioGroup.getCheckedRadioButtonId() == R.id.user_status_busy_radio) {
				return "busy";
			} else if (radioGroup.getCheckedRadioButtonId() == R.id.user_status_off_radio) {
				return "off";
			} else {
				return "available";
			}
		}
		return null;
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);

		SessionManager sessionManager = SessionManager.getCurrent();
		if(sessionManager == null){
			return;
		}

		final HCProfile currentProfile = sessionManager.getProfile();
		radioGroup = (RadioGroup) holder.findViewById(R.id.user_status_group);
		// Removed before check() so setting the profile's status does not report a change, then
		// reinstalled below.
		radioGroup.setOnCheckedChangeListener(null);
		// Busy takes precedence when the profile is both busy and off service.
		if (currentProfile.isBusy()) {
			radioGroup.check(R.id.user_status_busy_radio);
		} else if (currentProfile.isOffService()) {
			radioGroup.check(R.id.user_status_off_radio);
		} else {
			radioGroup.check(R.id.user_status_available_radio);
		}
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Reports the change with a null value; the chosen status must be read through
				// getStatus.
				callChangeListener(null);
			}
		});

		TextView offDutyText = (TextView) holder.findViewById(R.id.user_status_off_duty_label);
		// Follows the profile, not the current radio choice, so it updates only on the next bind.
		offDutyText.setVisibility(currentProfile.isOffService() ? View.VISIBLE : View.GONE);
	}
}
