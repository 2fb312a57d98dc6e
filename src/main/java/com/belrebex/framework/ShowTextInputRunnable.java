/*
 * Shows a text input dialog and replaces any that is open. Multiline requests get a
 * PlainInputMarker and others a TextInputDialogFragment, and either one is configured through
 * TextInputController. The request is stored on the activity as textInputDialog, and the fragment
 * gets its host before it is shown with the tag text_input.
 */
package com.belrebex.framework;

import android.os.LocaleList;

import com.belrebex.framework.fragments.DialogFragmentBase;
import com.belrebex.framework.fragments.PlainInputMarker;
import com.belrebex.framework.fragments.TextInputController;
import com.belrebex.framework.fragments.TextInputDialogFragment;
import com.belrebex.nativeframework.FeralGameActivityInterface;
import com.google.common.base.Strings;

public final class ShowTextInputRunnable implements Runnable {

    public final boolean multiline;
    public final String title;
    public final int flags;
    public final int inputType;
    public final GameActivityBase activity;
    public final boolean closeOnEnter;
    public final int maxLength;
    public final String initialText;

    public ShowTextInputRunnable(GameActivityBase activity, String title, boolean multiline, int inputType, int flags, boolean closeOnEnter, String initialText, int maxLength) {
        this.activity = activity;
        this.title = title;
        this.multiline = multiline;
        this.inputType = inputType;
        this.flags = flags;
        this.closeOnEnter = closeOnEnter;
        this.initialText = initialText;
        this.maxLength = maxLength;
    }

    public void run()
    {
        // Only one text input dialog is kept, so an open one is hidden before the new request
        // replaces it.
        if (this.activity.textInputDialog != null) {
            this.activity.hideTextInputDialog();
        }

        // A null or empty title falls back to a string resource, and only the single-line dialog
        // shows the title.
        Object dialogTitle = this.title;
        if (Strings.isNullOrEmpty((String)this.title)) {
            dialogTitle = this.activity.getString(2131692318);
        }

        LocaleList imeLocales = this.activity.textInputLocales;
        textinput.TextInputRequest dialogRequest = new textinput.TextInputRequest();
        TextInputController dialogController;

        dialogRequest.activity = this.activity;
        if (this.multiline) {
            PlainInputMarker multilineDialog = new PlainInputMarker();
            // Flag bit 2 sets multiline on the marker and bit 0x10 sets closeOnEnter; for example,
            // flags 0x12 set both.
            if ((this.flags & 2) != 0) {
                multilineDialog.multiline = true;
            }
            if ((this.flags & 0x10) != 0) {
                multilineDialog.closeOnEnter = true;
            }
            dialogController = multilineDialog;
        } else {
            TextInputDialogFragment singleDialog = new TextInputDialogFragment(0);
            singleDialog.setMessage((String)dialogTitle);
            dialogController = singleDialog;
        }

        dialogController.setRequest(dialogRequest);
        dialogController.setInputType(textinput.TextInputRequest.combineFlags(this.inputType, this.flags));
        dialogController.setFilterEnabled(this.closeOnEnter);
        dialogController.setMaxLength(this.maxLength);
        dialogController.setImeLocales(imeLocales);

        if (this.initialText != null) {
            dialogController.setTextOnUiThread(this.initialText, this.activity);
        }

        // The request is stored on the activity before show, and the show call below reads the
        // dialog back from there.
        dialogRequest.dialog = dialogController;
        this.activity.textInputDialog = dialogRequest;

        DialogFragmentBase controller = (DialogFragmentBase)dialogRequest.dialog;
        // host is a field of each concrete fragment type, so it is set through a cast to the
        // matching type.
        if (controller instanceof PlainInputMarker) {
            ((PlainInputMarker)controller).host = this.activity;
        } else {
            ((TextInputDialogFragment)controller).host = this.activity;
        }

        // Native code is told of the overlay only for the single-line dialog.
        if (!this.multiline) {
            FeralGameActivityInterface.nativeOverlayUpdated(true);
        }

        ((TextInputController)(DialogFragmentBase)this.activity.textInputDialog.dialog).show(this.activity.getFragmentManager(), "text_input");
    }
}
