/*
 * Builds an AlertDialog from title, message and positive-button text kept in the fragment's
 * arguments Bundle. onCreateDialog asks createBuilder for a builder, creates the dialog and hands
 * it to customizeDialog, so subclasses can add buttons in createBuilder or adjust the built dialog
 * afterward. The setters write the arguments, which are read only when the dialog is created.
 */
package com.seldeno.messenger.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.seldeno.messenger.util.LogHelper;

public class BaseDialogFragment extends DialogFragment {

	protected static final String ARG_TITLE = "ARG_TITLE";
	protected static final String ARG_MESSAGE = "ARG_MESSAGE";
	protected static final String ARG_POSITIVE = "ARG_POSITIVE";
	protected static final String ARG_NEGATIVE = "ARG_NEGATIVE";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LogHelper.logDebug("AppDialog", "onCreateDialog: %s", this);
		AlertDialog dialog = createBuilder().create();
		customizeDialog(dialog);
		return dialog;
	}

	/**
	 * Kept only on this instance, not in the arguments, so a fragment recreated by the system has
	 * no listener and the positive button then only closes the dialog.
	 */
	DialogInterface.OnClickListener positiveListener;

	/**
	 * Runs after create() and before the dialog is returned; empty here.
	 */
	public void customizeDialog(AlertDialog dialog) {
	}

	public void setTitle(String title) {
		putStringArg(ARG_TITLE, title);
	}

	public void setMessage(String message) {
		putStringArg(ARG_MESSAGE, message);
	}

	public void setPositiveText(String positiveText) {
		putStringArg(ARG_POSITIVE, positiveText);
	}

	public void setPositiveListener(DialogInterface.OnClickListener positiveListener) {
		this.positiveListener = positiveListener;
	}

	public void putIntArg(String key, int value) {
		// Reuses the existing Bundle so earlier arguments are kept; each key holds its last value.
		Bundle args = getArguments();
		if (args == null) {
			args = new Bundle();
		}
		args.putInt(key, value);
		setArguments(args);
	}

	public void putStringArg(String key, String value) {
		Bundle args = getArguments();
		if (args == null) {
			args = new Bundle();
		}
		args.putString(key, value);
		setArguments(args);
	}

	AlertDialog.Builder createBuilder() {
		String title = null, message = null, positive = null;
		Bundle args = getArguments();
		if (args != null) {
			title = args.getString(ARG_TITLE);
			message = args.getString(ARG_MESSAGE);
			positive = args.getString(ARG_POSITIVE);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
		if (title != null) {
			builder.setTitle(title);
		}
		if (message != null) {
			builder.setMessage(message);
		}
		// The button is always added; a null text falls back to the platform OK string.
		builder.setPositiveButton(positive == null ? getString(android.R.string.ok) : positive, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (positiveListener != null) {
					positiveListener.onClick(dialog, which);
				}
			}
		});
		return builder;
	}
}
