/*
 * Fades views in or out with the view property animator through one shared instance. The $default
 * helpers supply a 300 ms duration when bit 2 of the mask is set. A fade-out ends by setting the
 * view GONE through HideOnEnd.
 */
package com.seldeno.messenger.util;

import android.view.View;

public final class AlphaAnimator
{
	public static final AlphaAnimator instance;
	
	private AlphaAnimator() {}
	
	/**
	 * Bit 2 of defaultsMask marks the duration as omitted, so a mask of 2 turns any passed value
	 * into 300 ms.
	 */
	public static void fadeOut$default(final AlphaAnimator animator, final View view, long durMillis, int defaultsMask, final Object unused)
	{
		if ((defaultsMask & 2) != 0) {
			durMillis = 300;
		}
		animator.fadeOut(view, durMillis);
	}
	
	public static void fadeIn$default(final AlphaAnimator animator, final View view, long durMillis, int defaultsMask, final Object unused)
	{
		if ((defaultsMask & 2) != 0) {
			durMillis = 300;
		}
		animator.fadeIn(view, durMillis);
	}
	
	public final void fadeOut(final View view, long duration)
	{
		if (view == null) {
			return;
		}
		// If starting the animation throws, the view is hidden at once, so it still ends up GONE.
		try {
			view.animate()
					.alpha(0.0F)
					.setDuration(duration)
					.setListener(new HideOnEnd(view));
		} catch (Exception e) {
			view.setVisibility(View.GONE);
		}
	}
	
	public final void fadeIn(final View view, long duration)
	{
		if (view == null) {
			return;
		}
		try {
			// Alpha is reset to zero before the view is shown, so it starts transparent instead of
			// at its old alpha.
			view.setAlpha(0.0F);
			view.setVisibility(View.VISIBLE);
			view.animate()
					.alpha(1.0F)
					.setDuration(duration)
					.setListener(null);
		} catch (Exception e) {
			view.setVisibility(View.VISIBLE);
		}
	}
	
	static
	{
		instance = new AlphaAnimator();
	}
}
