/*
 * Animator listener that sets the held view to GONE when the animation ends. AlphaAnimator
 * attaches it to fade-outs so the faded view also gives up its layout space.
 */
package com.seldeno.messenger.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public final class HideOnEnd extends AnimatorListenerAdapter
{
	final View view;
	
	HideOnEnd(View view)
	{
		super();
		this.view = view;
	}
	
	public void onAnimationEnd(final Animator animation, boolean isReverse)
	{
		super.onAnimationEnd(animation, isReverse);
		view.setVisibility(View.GONE);
	}
}
