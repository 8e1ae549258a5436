/*
 * Adds a negative button, whose text comes from the arguments or falls back to the platform Cancel
 * string, and keeps taps outside the dialog from closing it.
 */
package com.seldeno.messenger.ui;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

public class ConfirmDialogFragment extends BaseDialogFragment {

	/**
	 * Like the positive listener, lives only on this instance and is not restored with the
	 * arguments.
	 */
	DialogInterface.OnClickListener negativeListener;

	@Override
	public void customizeDialog(AlertDialog dialog) {
		super.customizeDialog(dialog);
		dialog.setCanceledOnTouchOutside(false);
	}

	public void setNegativeText(String negativeText) {
		putStringArg(ARG_NEGATIVE, negativeText);
	}

	public void setNegativeListener(DialogInterface.OnClickListener negativeListener) {
		this.negativeListener = negativeListener;
	}

	@Override
	AlertDialog.Builder createBuilder() {
		// The base builder already holds title, message and positive button; only the negative one
		// is added.
		AlertDialog.Builder builder = super.createBuilder();
		String negative = null;
		Bundle args = getArguments();
		if (args != null) {
			negative = args.getString(ARG_NEGATIVE);
		}
		builder.setNegativeButton(negative == null ? getString(android.R.string.cancel) : negative, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (negativeListener != null) {
					negativeListener.onClick(dialog, which);
				}
			}
		});
		return builder;
	}
}
