package com.belrebex.framework.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrebex.framework.GameActivityBase;
import com.belrebex.nativeframework.FeralGameActivityInterface;
import com.belrebex.nativeframework.fragments.FeralCommonDialogInterface;

/**
 * The app's alert and progress dialogs. A button press goes to the callback as (slot, command,
 * extras) through GuardedDismissRunnable; while that runs, further presses are ignored. Native code
 * hears through nativeSetDialogsOpen whether any of these dialogs is on screen.
 */
public class DialogFactory extends DialogFragmentBase
{
    /**
     * Counts dialogs of this class that have started and are not yet dismissed. Native code is
     * told only on the change from 0 to 1 and back.
     */
    public static int openDialogs;

    public FragmentCallbacks callback;
    /**
     * Set by the first press, and every press after it is dropped.
     */
    public boolean pending;
    public Object[] extras;
    /**
     * Shows whether this dialog is in openDialogs, so repeated onStart or onDismiss calls change
     * the count only once.
     */
    public boolean counted;
    public boolean hasProgress;
    public String progressTitle;
    public String progressMessage;
    public float progress;
    public TextView progressTitleView;
    public TextView progressMessageView;
    public ProgressBar progressBar;

    public DialogFactory()
    {
        setCancelable(false);
    }

    /** The engine's dialog: buttons[i] goes in slot i + 1 with command buttonIds[i]. */
    public static DialogFactory show(int dialogId, GameActivityBase activity, FragmentCallbacks callbacks, String title, String message, String explanation, String[] buttons, int[] buttonIds, FeralCommonDialogInterface.Component[] components)
    {
        DialogFactory d = new DialogFactory();
        d.callback = callbacks;
        d.title = title;
        d.message = message;
        d.explanation = explanation;
        // Only slots 1 to 3 exist, so any buttons past the third are dropped. buttonIds must have
        // at least as many entries as the buttons used.
        for (int i = 0; buttons != null && i < buttons.length && i < 3; i++)
            d.setButtonInternal(i + 1, 0, buttons[i], buttonIds[i], true);
        // The components travel with every button press as extras.
        d.extras = components;
        d.register(dialogId);
        return d.open(activity);
    }

    /** Positive in slot 1 with command 1, negative (null: none) in slot 2 with command 2. */
    public static DialogFactory showAlert(GameActivityBase activity, FragmentCallbacks callbacks, String title, String message, String positive, String negative)
    {
        DialogFactory d = new DialogFactory();
        d.callback = callbacks;
        d.title = title;
        d.message = message;
        d.setButtonInternal(1, 0, positive, 1, true);
        // A null negative label hides that button, because applyContent hides any slot with
        // neither text nor resource.
        d.setButtonInternal(2, 0, negative, 2, true);
        return d.open(activity);
    }

    /** A progress bar (p < 0: indeterminate) labelled detail, and one button (null: none) in slot 2. */
    public static DialogFactory showProgressDialog(int dialogId, GameActivityBase activity, FragmentCallbacks callbacks, float progress, String title, String message, String detail, String button, int buttonCommand)
    {
        DialogFactory d = new DialogFactory();
        d.callback = callbacks;
        d.title = title;
        d.message = message;
        d.hasProgress = true;
        d.progressTitle = detail;
        // Runs from 0 to 1 and is shown out of 1000. A negative value makes the bar indeterminate.
        d.progress = progress;
        d.setButtonInternal(2, 0, button, buttonCommand, true);
        d.register(dialogId);
        return d.open(activity);
    }

    public final DialogFactory open(GameActivityBase activity)
    {
        // Shown on the UI thread, so any thread can open a dialog. The dialog is returned before
        // it appears on screen.
        activity.runOnUiThread(() -> show(activity.getFragmentManager(), "dialog"));
        return this;
    }

    public void setExplanation(String explanation)
    {
        this.explanation = explanation;
        runOnMain(this::applyContent);
    }

    public void setButtonCommand(int slot, int command)
    {
        // Changes no view. The click listener reads the command at click time, so the next press
        // uses the new one.
        buttonCommand[slot] = command;
    }

    /** Null leaves a text as it is. */
    public void updateProgress(String title, String message, float progress, int componentIndex)
    {
        if (title != null)
            progressTitle = title;
        if (message != null)
            progressMessage = message;
        // Unlike the texts, the progress value is always replaced.
        this.progress = progress;
        runOnMain(this::applyContent);
    }

    @Override
    public void processButtonPressed(int slot, int command)
    {
        if (pending)
            return;
        pending = true;
        // The press is handled on a later main-loop turn, not inside the click itself.
        new Handler(Looper.getMainLooper()).post(new GuardedDismissRunnable(this, slot, command, extras));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The progress views must be set as the custom view before the base builds the body around
        // it.
        if (hasProgress)
        {
            Context context = inflater.getContext();
            LinearLayout component = new LinearLayout(context);
            component.setOrientation(LinearLayout.VERTICAL);
            progressTitleView = new TextView(context);
            component.addView(progressTitleView);
            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setMax(1000);
            component.addView(progressBar);
            progressMessageView = new TextView(context);
            component.addView(progressMessageView);
            setCustomView(component);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void applyContent()
    {
        super.applyContent();
        // Only progress dialogs have a bar, and only once their view exists.
        if (progressBar == null)
            return;
        progressTitleView.setText(progressTitle);
        progressTitleView.setVisibility(progressTitle != null ? View.VISIBLE : View.GONE);
        progressMessageView.setText(progressMessage);
        progressMessageView.setVisibility(progressMessage != null ? View.VISIBLE : View.GONE);
        progressBar.setIndeterminate(progress < 0);
        // For example, 0.25 shows 250 of 1000.
        progressBar.setProgress(Math.round(progress * 1000));
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if (!counted)
        {
            counted = true;
            // The postfix increment tests the old value, so only the first open dialog tells
            // native code.
            if (openDialogs++ == 0)
                FeralGameActivityInterface.nativeSetDialogsOpen(true);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        if (counted)
        {
            counted = false;
            // The prefix decrement tests the new value, so the last dialog to close reports that
            // none is open.
            if (--openDialogs == 0)
                FeralGameActivityInterface.nativeSetDialogsOpen(false);
        }
    }
}
