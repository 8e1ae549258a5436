/*
 * Shows a bottom banner popup for an account on top of BannerPopup: showBanner calls configure,
 * which inflates the banner layout and then fills the title and, when an account is given, the
 * avatar, name and email.
 */
package com.seldeno.messenger.ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldeno.messenger.data.models.HCAccount;
import com.seldeno.messenger.util.AvatarLoader;
import com.amsconnectapp.messenger.R;

public class AccountBanner extends BannerPopup {

	private final int titleResId;
	private final String titleText;
	private final HCAccount account;

	public AccountBanner(HCAccount account, int resId, long durationMs) {
		super(durationMs);
		this.account = account;
		this.titleResId = resId;
		this.titleText = null;
	}

	public AccountBanner(HCAccount account, String text, long durationMs) {
		super(durationMs);
		this.account = account;
		this.titleResId = 0;
		this.titleText = text;
	}

	@Override
	public void configure(Context context) {
		super.configure(context);
		setupLayout(context, R.layout.authentication_banner);

		ImageView profileImageView = findViewById(R.id.profile_image);
		TextView titleTextView = findViewById(R.id.title);
		TextView nameTextView = findViewById(R.id.name);
		TextView emailTextView = findViewById(R.id.email);

		// A nonzero resource id wins, so the string constructor sets it to 0 to fall through to
		// titleText.
		if (titleResId != 0) {
			titleTextView.setText(titleResId);
		} else {
			titleTextView.setText(titleText);
		}
		if (account != null) {
			AvatarLoader.loadAccountAvatar(getContentView().getContext(), profileImageView, account);
			// For full name "A B" and institution short name "XYZ" this shows "A B (XYZ)".
			nameTextView.setText(String.format("%s (%s)", account.getFullName(), account.getInstitutionShortName()));
			emailTextView.setText(account.getEmailAddress());
		} else {
			// Without an account only the title is filled; the avatar view keeps whatever the
			// layout gives it.
			nameTextView.setVisibility(View.GONE);
			emailTextView.setVisibility(View.GONE);
		}
	}
}
