/*
 * Slides the overlay content back to -screenWidth while fading the background to alpha 0, then
 * hides the overlay whether the animation ends or is cancelled.
 */
package com.belrebex.framework.fragments;

import android.animation.Animator;

public final class HideOverlayAnimatorListener extends OverlayFadeListener
{
	public final FeralOverlayFragment overlay;

	public HideOverlayAnimatorListener(final FeralOverlayFragment fragment)
	{
		super(fragment, -fragment.screenWidth + 0.0F, 0);
		overlay = fragment;
	}

	@Override
	public final void onAnimationCancel(final Animator animation)
	{
		overlay.hideOverlay();
	}

	@Override
	public final void onAnimationEnd(final Animator animation)
	{
		overlay.hideOverlay();
	}
}
