/*
 * Preference row showing the signed-in user's avatar, full name and institution, read from the
 * current session on each bind.
 */
package com.seldeno.messenger.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;

import com.seldeno.messenger.data.models.HCProfile;
import com.seldeno.messenger.util.AvatarLoader;
import com.amsconnectapp.messenger.R;

import unnamed.SessionManager;

public class ProfilePreference extends CustomLayoutPreference {
	private ImageView profileImageView;

	public ProfilePreference(Context context) {
		super(context);
	}

	public ProfilePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProfilePreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.preference_profile_item;
	}

	/**
	 * Null until the first bind with a session; after that, it is the image view from the latest
	 * bind.
	 */
	public ImageView getProfileImageView() {
		return profileImageView;
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);

		SessionManager session = SessionManager.getCurrent();
		if (null != session) {
			HCProfile profile = session.getProfile();

			// Looked up on every bind because each call may pass a different holder.
			profileImageView = (ImageView) holder.findViewById(R.id.profile_image_view);
			View borderView = holder.findViewById(R.id.profile_border_view);
			TextView promptLabel = (TextView) holder.findViewById(R.id.profile_prompt_label);

			int promptVisibility;
			// Without a profile image, the view is cleared, a filled border is drawn and the
			// prompt shows. With one, the avatar loads and the prompt turns INVISIBLE, which keeps
			// its space.
			if (!profile.hasProfileImage()) {
				profileImageView.setImageDrawable(null);
				borderView.setBackgroundResource(R.drawable.profile_filled_border);
				promptVisibility = View.VISIBLE;
			} else {
				AvatarLoader.loadProfileAvatar(getContext(), profileImageView, profile);
				borderView.setBackgroundResource(R.drawable.profile_image_border);
				promptVisibility = View.INVISIBLE;
			}
			promptLabel.setVisibility(promptVisibility);

			TextView nameLabel = (TextView) holder.findViewById(R.id.profile_name_label);
			nameLabel.setText(profile.getFullName());

			TextView institutionLabel = (TextView) holder.findViewById(R.id.profile_institution_label);
			institutionLabel.setText(profile.getInstitutionName());
		}
	}
}
