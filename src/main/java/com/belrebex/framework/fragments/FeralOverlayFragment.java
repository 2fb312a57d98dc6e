/*
 * Hosts a full-screen dialog overlay whose content slides in from the left edge while a background
 * colour fades in. Native code drives it through animatePosition, animatePositionEnd, animateOpen
 * and showTab. Position updates reach the UI thread through OverlayPositionRunnable, which shows
 * the dialog once the activity has started and afterwards calls showOverlay and applyOffset.
 * hideOverlay and showOverlay toggle the dialog's visibility and focus flags and report each
 * change to native code. A tab asked for before onStart is kept in pendingTab and replayed there.
 */
package com.belrebex.framework.fragments;

import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.ArrayMap;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.belrebex.framework.ActionRunnable;
import com.belrebex.framework.GameActivityBase;
import com.belrebex.nativeframework.FeralGameActivityInterface;
import com.belrebex.nativeframework.fragments.FeralOverlayInterface;

import java.util.Set;

public class FeralOverlayFragment extends FeralOverlayInterface implements View.OnClickListener, DialogInterface.OnKeyListener
{
	public static final int ZERO_INDEX = 0;
	public Dialog dialog;
	/**
	 * Alpha of the background colour resource, the fade's full value when the content is fully in
	 * view.
	 */
	public int alphaMax;
	public View contentView;
	public GameActivityBase activity;
	public GameActivityBase gameActivity;
	public int screenWidth;
	public ColorDrawable backgroundDrawable;
	public boolean shown;
	/**
	 * -1 means no position has been set yet; onStart then hides the overlay straight away.
	 */
	public float position;
	public boolean started;
	public boolean opened;
	public final ArrayMap tabArgs;
	/**
	 * -1 means no tab is waiting to be replayed in onStart.
	 */
	public int pendingTab;
	public boolean overlayOpen;
	
	public FeralOverlayFragment()
	{
		super(0);
		setFullScreen(true);
		position = -1.f;
		tabArgs = new ArrayMap();
		pendingTab = -1;
	}

	/**
	 * x runs from -screenWidth, with the content fully off to the left, to 0, fully in. Alpha
	 * scales with the visible share: screenWidth 1000 and x -250 give 750/1000, so alpha is 0.75
	 * of alphaMax. Positive x is capped at full alpha.
	 */
	public final void applyOffset(float x)
	{
		contentView.setTranslationX(x);

		float visibleWidth = (screenWidth + x);
		float v = visibleWidth / (float) screenWidth;

		v = Math.min(v, 1.F);

		final int alphaAtV = (int)((float)alphaMax * v);

		backgroundDrawable.setAlpha(alphaAtV);
	}

	@Override
	public final void animateOpen(boolean open)
	{
		if (activity != null)
		{
			// ActionRunnable with code 2 carries the open flag to the UI thread; calls made before
			// onAttach or after onDetach are dropped because activity is null then.
			activity.runOnUiThread(new ActionRunnable(this, 2, open));
		}
	}

	@Override
	public final void animatePosition(float pos)
	{
		if(activity != null)
		{
			activity.runOnUiThread(new OverlayPositionRunnable(this, pos));
		}
	}

	@Override
	public final void animatePositionEnd(float pos)
	{
		// A release past the midpoint finishes opening, otherwise the overlay closes: with
		// screenWidth 1000, 600 opens and 400 closes. Before the view exists, position is reset to
		// 0 instead.
		View view = contentView;
		if(view != null)
			animateOpen(pos >= screenWidth / 2.F);
		else
			position = 0.f;
	}

	public final void showDialogIfReady()
	{
		if (!shown)
		{
			GameActivityBase activity = this.activity;
			// The dialog fragment is shown once only, and not until the activity reports it has
			// started.
			if(activity != null && activity.started)
			{
				FragmentManager fragmentManager = activity.getFragmentManager();
				this.show(fragmentManager, "overlay");
				shown = true;
			}
		}
	}

	public final void hideOverlay()
	{
		dialog.hide();
		// Making the hidden window not focusable, with the alt-focusable IME flag, stops it taking
		// key and input focus away from the game.
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
			WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
			WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

		final Integer tab = pendingTab;

		if (tabArgs.get(tab) != null)
			throw new ClassCastException();

		// Native code is told only on a real change from open to closed, and only when
		// gameActivity is set.
		if (overlayOpen)
		{
			overlayOpen = false;

			if(gameActivity != null)
				FeralGameActivityInterface.nativeOverlayUpdated(false);
		}
	}

	public final void showOverlay()
	{
		if (!overlayOpen)
		{
			overlayOpen = true;

			final Integer tab = pendingTab;

			if (tabArgs.get(tab) != null)
				throw new ClassCastException();

			getDialog().show();

			final Window window = getDialog().getWindow();

			// Clearing both flags lets the visible overlay take focus and keys again, undoing what
			// hideOverlay set.
			if (window != null)
				window.setFlags(0, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

			if (gameActivity != null)
				FeralGameActivityInterface.nativeOverlayUpdated(true);
		}
	}

	@Override
	public final boolean isOverlayOpened()
	{
		return overlayOpen;
	}

	@Override
	public final void onAttach(Context context)
	{
		super.onAttach(context);
		// The cast requires the host activity to be a GameActivityBase.
		activity = (GameActivityBase)getActivity();
	}

	@Override
	public final void onClick(View view)
	{
		if (view.getId() == (2131296370))
			animateOpen(false);
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final GameActivityBase activity = this.activity;

		// The dialog, background drawable and screen width are built once and reused on later
		// calls.
		if (dialog == null)
		{
			dialog = new Dialog(activity, 2131755406);

			final Resources res = getResources();
			final Resources.Theme theme = null;

			final int background = res.getColor(2131099713, theme);
			backgroundDrawable = new ColorDrawable(background);
			// The background starts fully transparent; applyOffset and the fade listeners raise it
			// toward alphaMax.
			backgroundDrawable.setAlpha(ZERO_INDEX);

			alphaMax = Color.alpha(background);

			final Window window = dialog.getWindow();

			if (window != null)
			{
				final Drawable drawable = backgroundDrawable;
				window.setBackgroundDrawable(drawable);
			}

			final Dialog dialog = this.dialog;
			dialog.setOnKeyListener(this);

			final Point size = new Point();
			final Window dialogWindow = dialog.getWindow();
			final WindowManager manager = dialogWindow.getWindowManager();
			final Display display = manager.getDefaultDisplay();

			display.getSize(size);

			// screenWidth is measured only here, when the dialog is first built, and every offset
			// and midpoint test uses it.
			screenWidth = size.x;
		}

		return dialog;
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		contentView = inflater.inflate(2131492908, container, false);

		contentView.findViewById(2131296370).setOnClickListener(this);

		if (savedInstanceState == null && tabArgs.isEmpty() == false)
		{
			final Set keyedTabs = tabArgs.keySet();
			final Object firstKey = keyedTabs.toArray()[ZERO_INDEX];

			Integer firstTab = (Integer)firstKey;

			if (tabArgs.get(firstTab) != null)
				throw new ClassCastException();
		}

		// An unset position of -1 clamps to 0, so the content starts fully off-screen at
		// -screenWidth.
		final float clamp = Math.max(position, 0.F);
		applyOffset(-screenWidth + clamp);
		return contentView;
	}

	@Override
	public final void onDetach()
	{
		super.onDetach();
		activity = null;
	}

	@Override
	public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
	{
		boolean result = false;
		// Back closes the overlay with animation and is consumed; other keys are left to the
		// dialog's default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			animateOpen(false);
			result = true;
		}

		return result;
	}

	@Override
	public final void onStart()
	{
		super.onStart();
		started = true;
		// overlayOpen is reset so that the next hideOverlay or showOverlay call starts from a
		// closed state.
		overlayOpen = false;

		if (position == -1.F)
			hideOverlay();

		// Replays a tab asked for before the fragment started; pendingTab is cleared first so the
		// tab is replayed only once.
		if (opened && pendingTab != -1)
		{
			int tab = pendingTab;
			pendingTab = -1;
			showTab(tab);
		}
	}

	@Override
	public final Object sendCommand(int tab, int command, Object payload)
	{
		if (tabArgs.get(tab) != null)
			throw new ClassCastException();

		return null;
	}

	@Override
	public final void showTab(int tab)
	{
		// Before onStart the tab is stored and opened is set, so that onStart can replay the
		// request.
		if (started)
		{
			if (tab != pendingTab && tabArgs.get(tab) != null)
				throw new ClassCastException();

			animateOpen(true);
		}
		else
		{
			opened = true;
			pendingTab = tab;
		}
	}
}
