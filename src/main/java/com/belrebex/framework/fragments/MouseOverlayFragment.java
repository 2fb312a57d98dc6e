package com.belrebex.framework.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.belrebex.framework.GameActivityBase;
import com.belrebex.nativeframework.types.CursorIcon;

/**
 * Transparent full-screen window over the game that draws the mouse cursor. It takes neither
 * touches nor focus, so input stays with the game.
 */
public class MouseOverlayFragment extends DialogFragmentBase
{
    public CursorIcon cursorIcon;
    public FeralMouseCaptureView captureView;
    public GameActivityBase host;

    public MouseOverlayFragment()
    {
        setCancelable(false);
        setFullScreen(true);
    }

    /**
     * The int argument is ignored; this builds the same overlay as the no-argument constructor.
     */
    public MouseOverlayFragment(int i)
    {
        this();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Throws ClassCastException if the hosting activity is not a GameActivityBase.
        host = (GameActivityBase)getActivity();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        host = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        captureView = new FeralMouseCaptureView(inflater.getContext());
        // An icon set before the view exists is applied here. Later changes must go through
        // captureView.setCursorIcon.
        if (cursorIcon != null)
            captureView.setCursorIcon(cursorIcon);
        return captureView;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Done in onStart because the dialog window exists only by then; touches and key focus
        // pass to the game window below.
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    public void refreshCursor()
    {
        // Does nothing before onCreateView has run.
        if (captureView != null)
            captureView.invalidate();
    }
}
