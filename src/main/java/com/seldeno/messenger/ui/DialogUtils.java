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
			f.S1(args);
			return f;
		}

		@Override
		public Dialog p2(Bundle savedInstanceState) {
			Z1(true);

			Bundle args = L1();
			String title = args.getString("title");
			String message = args.getString("message");

			AlertDialog.Builder builder = new AlertDialog.Builder(M1());

			if (title != null) {
				builder.u(title);
			}

			if (message != null) {
				builder.i(message);
			}

			builder.p(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			return builder.a();
		}

	}

	/**
	 * Shows a dialog that leads to the app's system settings.
	 *
	 * @param activity       the hosting activity.
	 * @param onPressTitle   title of dialog.
	 * @param onPressMessage message of dialog.
	 * @param canOverride    true to finish the activity once the dialog is answered.
	 */
	public static void showSettingsDialog(
			final Activity activity,
			int onPressTitle,
			int onPressMessage,
			final boolean canOverride) {

		if(activity == null || activity.isFinishing()){
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.u(activity.getString(onPressTitle));
		builder.i(activity.getString(onPressMessage));
		builder.d(false);
		builder.p(R.string.open_settings, new DialogInterface.OnClickListener() {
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
		builder.k(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if(canOverride)
					activity.finish();
			}
		});
		AlertDialog alertDialog = builder.a();
		alertDialog.show();
	}
}
