package com.belrebex.framework.fragments;

import android.animation.Animator;

/**
 * Slides the overlay fully off screen while fading the background to alpha 0, then hides it
 * however the animation stops.
 */
public final class HideOverlayAnimatorListener extends OverlayFadeListener
{
	public final FeralOverlayFragment fragment2;

	public HideOverlayAnimatorListener(final FeralOverlayFragment t)
	{
		super(t, -t.screenWidth + 0.0F, 0);
		fragment2 = t;
	}

	@Override
	public final void onAnimationCancel(final Animator animation)
	{
		fragment2.hideOverlay();
	}

	@Override
	public final void onAnimationEnd(final Animator animation)
	{
		fragment2.hideOverlay();
	}
}
