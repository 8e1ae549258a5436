package com.seldeno.messenger.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.seldeno.messenger.util.LogHelper;
import com.amsconnectapp.messenger.R;

/**
 * A notification banner popup window.
 *
 * This banner extends {@link android.widget.PopupWindow}
 */
public class BannerPopup extends PopupWindow {

	private static final String TAG = LogHelper.getTag(BannerPopup.class);
	private View contentView;
	private final Handler handler = new Handler();
	private final long durationMs;
	private long elapsedMs = 0;
	private ProgressBar progressBar;
	private boolean hasProgress;

	BannerPopup(long durationMs) {
		super(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		this.durationMs = durationMs;
	}

	private final Runnable dismissTask = new Runnable() {
		@Override
		public void run() {
			elapsedMs += 100;
			if (elapsedMs > durationMs) {
				try {
					dismiss();
				} catch (IllegalArgumentException ex) {
					LogHelper.logError(TAG, "error dismissing banner", ex);
				}
			} else {
				handler.postDelayed(dismissTask, 100);
			}
			updateProgress();
		}
	};

	private void updateProgress() {
		int progress = Math.round((float) elapsedMs / durationMs * 100);
		progressBar.setProgress(progress);
	}

	/**
	 * Removes the dismiss timer.
	 */
	public void cancelAutoDismiss() {
		if (hasProgress) {
			handler.removeCallbacks(dismissTask);
		}
	}

	protected <T extends View> T findViewById(int res) {
		return contentView.findViewById(res);
	}

	/**
	 * Sets up the structure of the popup.
	 *
	 * @param context the context, typically the activity associated with the
	 *                popup.
	 * @see #setupLayout(android.content.Context, int)
	 */
	protected void configure(Context context) {
		setFocusable(false);
		setOutsideTouchable(false);
	}

	/**
	 * Sets the Layout for the view & looks up the progress bar.
	 *
	 * @param context The context of the view.
	 * @param layout  The layout to be set.
	 */
	void setupLayout(Context context, int layout) {
		contentView = LayoutInflater.from(context).inflate(layout, null);
		setContentView(contentView);
		progressBar = (ProgressBar) contentView.findViewById(R.id.banner_progress_bar);
		hasProgress = progressBar != null;
		ImageButton dismissButton = (ImageButton) contentView.findViewById(R.id.banner_dismiss);
		dismissButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (hasProgress) {
					handler.removeCallbacks(dismissTask);
				}
				dismiss();
			}
		});
	}

	/**
	 * Displays the Banner at the bottom of the screen and, when it has a
	 * progress bar, begins a count down which will dismiss the view upon completion.
	 *
	 * @param activity the activity hosting the window.
	 * @param view     the parent view to which the view should be attached, such
	 *                 as the rootview.
	 */
	public void showBanner(Activity activity, View view) {

		configure(activity);

		int gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
		Window window = activity.getWindow();
		int keyboardHeight = 0;
		if (window != null) {
			Rect r = new Rect();
			window.getDecorView().getWindowVisibleDisplayFrame(r);
			int screenHeight = window.getDecorView().getHeight();

			keyboardHeight = screenHeight - r.bottom;
		}

		showAtLocation(view, gravity, 0, keyboardHeight);

		if (hasProgress) {
			elapsedMs = 0;
			handler.postDelayed(dismissTask, 100);
		}
	}
}
