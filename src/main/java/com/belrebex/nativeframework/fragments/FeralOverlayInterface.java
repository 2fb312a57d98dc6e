package com.belrebex.nativeframework.fragments;

import com.belrebex.framework.fragments.DialogFragmentBase;

public abstract class FeralOverlayInterface extends DialogFragmentBase
{
    public FeralOverlayInterface() {}

    public abstract void animateOpen(boolean open);
    public abstract void animatePosition(float position);
    public abstract void animatePositionEnd(float position);
    public abstract boolean isOverlayOpened();
    /**
     * Returns Object so each command can answer with its own type.
     */
    public abstract Object sendCommand(int tab, int command, Object payload);
    public abstract void showTab(int tab);

    /**
     * The int argument is ignored.
     */
    public FeralOverlayInterface(int i) {}
}
