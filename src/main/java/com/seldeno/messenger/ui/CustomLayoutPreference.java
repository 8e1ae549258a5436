/*
 * Base preference whose layout resource comes from getLayoutResId, set in each constructor.
 */
package com.seldeno.messenger.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

class CustomLayoutPreference extends Preference {

	CustomLayoutPreference(Context context) {
		super(context);
		initLayout();
	}

	CustomLayoutPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLayout();
	}

	CustomLayoutPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initLayout();
	}

	private void initLayout() {
		// Runs during construction, before subclass fields are set, so overrides must return a
		// constant.
		setLayoutResource(getLayoutResId());
	}

	// subclasses supply their layout resource
	protected int getLayoutResId() {
		throw null;
	}

	public void refreshPreference() {
		// Marks the preference changed so its host rebinds it and onBindViewHolder runs again.
		notifyChanged();
	}
}
