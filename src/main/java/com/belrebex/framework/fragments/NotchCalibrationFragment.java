package com.belrebex.framework.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.belrebex.framework.GameActivityBase;
import com.belrebex.nativeframework.FeralGameActivityInterface;

/**
 * Full-screen notch calibration: the calibration view is handed to native code when the screen
 * starts; touching moves the yellow line, and lifting sets the notch size override to it (native
 * code may settle on another value, which the line then shows). Back closes it.
 */
public class NotchCalibrationFragment extends DialogFragmentBase
{
    public GameActivityBase activity;
    public FeralNotchCalibrationView view;

    public NotchCalibrationFragment()
    {
    }

    /**
     * The int argument is ignored.
     */
    public NotchCalibrationFragment(int i)
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = new FeralNotchCalibrationView(getActivity(), null);
        view.setOnTouchListener((v, event) -> {
            // Every move updates the line, but only ACTION_UP commits it to native code.
            view.lineX = Math.round(event.getX());
            if (event.getAction() == MotionEvent.ACTION_UP)
                view.lineX = FeralGameActivityInterface.nativeSetNotchSizeOverride(view.lineX);
            view.invalidate();
            // Consumes every touch so the view receives the whole gesture.
            return true;
        });
        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Native code gets the view only if activity was set before the screen starts.
        if (activity != null)
            activity.doPerformNotchCalibration(view);
    }
}
