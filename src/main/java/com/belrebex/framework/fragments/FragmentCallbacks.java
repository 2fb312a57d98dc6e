package com.belrebex.framework.fragments;

/**
 * Receives a DialogFactory button: requestCode is the slot (1 positive, 2 negative or the progress
 * button, 0 cancelled), resultCode the button's command. Returning false dismisses the dialog.
 */
public interface FragmentCallbacks
{
    /**
     * This is also called with requestCode 0 when the dialog is cancelled, not only for buttons.
     */
    boolean onDialogResult(DialogFactory dialog, int requestCode, int resultCode, Object[] extras);
}
