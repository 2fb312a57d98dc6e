/*
 * Applies a position from native code on the UI thread. Once the fragment has started, it opens
 * the overlay and offsets the content to position minus screenWidth. Before that, it stores the
 * position and tries to show the dialog.
 */
package com.belrebex.framework.fragments;

public final class OverlayPositionRunnable implements Runnable
{
	public final FeralOverlayFragment fragment;
	public final float position;

	public OverlayPositionRunnable(final FeralOverlayFragment overlay, final float pos)
	{
		fragment = overlay;
		position = pos;
	}

	@Override
	public final void run()
	{
		if (fragment.started)
		{
			final float x = -fragment.screenWidth + position;

			fragment.showOverlay();
			fragment.applyOffset(x);
			return;
		}

		if (fragment.shown == false)
		{
			fragment.position = position;
			fragment.showDialogIfReady();
		}
	}
}
