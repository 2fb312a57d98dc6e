package com.belrebex.framework.fragments;

import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

public class OverlayFadeListener extends AnimatorListenerAdapter implements ValueAnimator.AnimatorUpdateListener
{
	public final FeralOverlayFragment fragment;
	public final int startAlpha;
	public final int alphaDelta;

	/**
	 * Starts a 500 ms slide of the content to x and fades the background alpha from its current
	 * value toward targetAlpha over the same time.
	 */
	public OverlayFadeListener(final FeralOverlayFragment overlay, final float x, final int targetAlpha)
	{
		fragment = overlay;
		startAlpha = overlay.backgroundDrawable.getAlpha();
		alphaDelta = targetAlpha - startAlpha;

		overlay.contentView.animate()
			.setListener(this)
			.setUpdateListener(this)
			.setDuration(500)
			.translationX(x);
	}

	@Override
	public final void onAnimationUpdate(final ValueAnimator animation)
	{
		final float fraction = animation.getAnimatedFraction();
		// For example, from 200 toward 0 at fraction 0.25 this gives 200 + round(-200 × 0.25) =
		// 150.
		final int alpha = startAlpha + Math.round(alphaDelta * fraction);
		fragment.backgroundDrawable.setAlpha(alpha);
	}
}
