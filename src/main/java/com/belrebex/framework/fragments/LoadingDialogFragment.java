package com.belrebex.framework.fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Full-screen loading screen with a spinner; it cannot be cancelled and goes away when the
 * activity hides it.
 */
public class LoadingDialogFragment extends DialogFragmentBase
{
    /**
     * Set in the constructor so they already hold when the dialog is built; Back and outside
     * touches cannot dismiss the spinner.
     */
    public LoadingDialogFragment()
    {
        setCancelable(false);
        setFullScreen(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The frame fills the full-screen window so the spinner is centred on the screen.
        FrameLayout screen = new FrameLayout(inflater.getContext());
        screen.addView(new ProgressBar(inflater.getContext()), new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return screen;
    }
}
