package com.seldeno.messenger.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.amsconnectapp.messenger.R;

public class DialogUtils {

	public static class MessageDialogFragment extends DialogFragment {

		/**
		 * Creates the dialog fragment with its arguments.
		 *
		 * @param title   the title of the Dialog
		 * @param message the message to be displayed in the body of the Dialog
		 * @return A {@link MessageDialogFragment} object that displays a
		 *         dialog box with the provided title (or none) and message in the body.
		 */
		public static MessageDialogFragment newInstance(String title, String message) {
			MessageDialogFragment f = new MessageDialogFragment();

			Bundle args = new Bundle();
			if (title != null) {
				args.putString("title", title);
			}
			if (message != null) {
				args.putString("message", message);
			}
			f.setArguments(args);
			return f;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			setRetainInstance(true);

			Bundle args = requireArguments();
			String title = args.getString("title");
			String message = args.getString("message");

			AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());

			if (title != null) {
				builder.setTitle(title);
			}

			if (message != null) {
				builder.setMessage(message);
			}

			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			return builder.create();
		}

	}

	/**
	 * Shows a dialog that leads to the app's system settings.
	 *
	 * @param activity       the hosting activity.
	 * @param titleResId   title of dialog.
	 * @param messageResId message of dialog.
	 * @param canOverride    true to finish the activity once the dialog is answered.
	 */
	public static void showSettingsDialog(
			final Activity activity,
			int titleResId,
			int messageResId,
			final boolean canOverride) {

		if(activity == null || activity.isFinishing()){
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setTitle(activity.getString(titleResId));
		builder.setMessage(activity.getString(messageResId));
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.open_settings, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent i = new Intent( Settings.ACTION_APPLICATION_DETAILS_SETTINGS ) ;
				i.setData( Uri.parse( "package:" + activity.getPackageName() ) ) ;
				if(i.resolveActivity( activity.getPackageManager() ) != null)
				{
					activity.startActivity( i ) ;
					if(canOverride)
						activity.finish();
				}

			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if(canOverride)
					activity.finish();
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
}
