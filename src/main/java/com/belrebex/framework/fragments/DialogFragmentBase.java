package com.belrebex.framework.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrebex.framework.GameActivityBase;

import java.util.ArrayList;

/**
 * Base of the app's dialogs: a body of title, message, explanation, custom view and up to three
 * button slots (1 positive, 2 negative, 3 extra; 0 means cancelled). Dialogs registered under an
 * id are found by getDialogByID. Until enableAndShowPendingDialogs runs, show holds a dialog back
 * unless setAlwaysShow was called.
 */
public class DialogFragmentBase extends DialogFragment
{
    /**
     * Maps each id to its dialog and is guarded by locking on itself. A later dialog with the same
     * id replaces the earlier one.
     */
    public static final SparseArray<DialogFragmentBase> dialogs = new SparseArray<>();
    /**
     * Holds dialogs held back before showing is enabled. Its lock also guards showEnabled and
     * dismissed.
     */
    public static final ArrayList<DialogFragmentBase> pendingDialogs = new ArrayList<>();
    public static boolean showEnabled;

    public int dialogId;
    public int layoutId;
    public boolean alwaysShow;
    public boolean fullScreen;
    public boolean dismissed;
    public String showTag;
    public FragmentManager shownIn;
    public String title;
    public String message;
    public String explanation;
    public View customView;
    /**
     * Indexed by slot 1 to 3. Index 0 stands for cancel and never gets a button.
     */
    public final String[] buttonText = new String[4];
    public final int[] buttonTextRes = new int[4];
    public final int[] buttonCommand = new int[4];
    public final boolean[] buttonEnabled = new boolean[4];
    public final Button[] buttonViews = new Button[4];
    public TextView titleView;
    public TextView messageView;
    public TextView explanationView;

    public DialogFragmentBase()
    {
        setStyle(STYLE_NO_TITLE, 0);
    }

    public static void runOnMain(Runnable r)
    {
        // Runs at once on the main thread and is otherwise posted there, so views are only touched
        // from the main thread.
        if (Looper.myLooper() == Looper.getMainLooper())
            r.run();
        else
            new Handler(Looper.getMainLooper()).post(r);
    }

    public static DialogFragmentBase getDialogByID(int id)
    {
        synchronized (dialogs)
        {
            return dialogs.get(id);
        }
    }

    public final void register(int id)
    {
        synchronized (dialogs)
        {
            dialogId = id;
            dialogs.put(id, this);
        }
    }

    public static void enableAndShowPendingDialogs(GameActivityBase activity)
    {
        ArrayList<DialogFragmentBase> held;
        synchronized (pendingDialogs)
        {
            showEnabled = true;
            // The queue is copied and cleared under the lock and shown outside it. With
            // showEnabled now set, none of the dialogs is queued again.
            held = new ArrayList<>(pendingDialogs);
            pendingDialogs.clear();
        }
        for (DialogFragmentBase d : held)
            d.show(activity.getFragmentManager(), d.showTag);
    }

    public void setAlwaysShow()
    {
        alwaysShow = true;
    }

    /** A full-screen dialog without a theme of its own (layoutId) covers the screen with no inset. */
    public void setFullScreen(boolean fullScreen)
    {
        this.fullScreen = fullScreen;
        // A theme of 0 lets DialogFragment pick its default. Like any setStyle call, this only
        // counts if made before the dialog is created.
        setStyle(STYLE_NO_TITLE, fullScreen ? android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen : 0);
    }

    public void setCustomView(View view)
    {
        customView = view;
    }

    public void setButtonInternal(int slot, int textResId, String text, int command, boolean enabled)
    {
        // Text wins over the resource, and with neither set the slot's button is hidden.
        buttonTextRes[slot] = textResId;
        buttonText[slot] = text;
        buttonCommand[slot] = command;
        buttonEnabled[slot] = enabled;
        runOnMain(this::applyContent);
    }

    public void setButtonEnable(int slot, boolean enabled)
    {
        buttonEnabled[slot] = enabled;
        runOnMain(this::applyContent);
    }

    public void setTitle(String title)
    {
        this.title = title;
        runOnMain(this::applyContent);
    }

    public void setMessage(String message)
    {
        this.message = message;
        runOnMain(this::applyContent);
    }

    public String getMessage()
    {
        return message;
    }

    public boolean isPreserveHeight()
    {
        // Subclasses return true to keep the message hidden.
        return false;
    }

    /** The base dialog closes on any button. */
    public void processButtonPressed(int slot, int command)
    {
        dismiss();
    }

    @Override
    public void show(FragmentManager manager, String tag)
    {
        synchronized (pendingDialogs)
        {
            // A dismissed dialog is never shown, even when show is called after the dismissal.
            if (dismissed)
                return;
            showTag = tag;
            // While showing is not enabled, the dialog is queued once however often show is
            // called, and it keeps the latest tag.
            if (!showEnabled && !alwaysShow)
            {
                if (!pendingDialogs.contains(this))
                    pendingDialogs.add(this);
                return;
            }
        }
        // Kept so dismiss can run a show transaction that is still pending.
        shownIn = manager;
        super.show(manager, tag);
    }

    @Override
    public void dismiss()
    {
        // Marked closed at once, from any thread, so a held-back or later show is dropped.
        closed();
        runOnMain(() -> {
            // A show whose transaction has not run yet is finished first, so it can be removed.
            if (shownIn != null && !isAdded() && !shownIn.isDestroyed())
                shownIn.executePendingTransactions();
            // super.dismiss is only called once the fragment has been added.
            if (isAdded())
                super.dismiss();
        });
    }

    /** Drops the dialog from the registry and the held-back queue; it is never shown again. */
    public void closed()
    {
        synchronized (pendingDialogs)
        {
            dismissed = true;
            pendingDialogs.remove(this);
        }
        synchronized (dialogs)
        {
            // Removed only while the id still maps to this dialog, so a newer dialog with the same
            // id stays registered.
            if (dialogs.get(dialogId) == this)
                dialogs.remove(dialogId);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        // closed() can run more than once, so it also runs here after dismiss().
        closed();
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);
        // A cancel counts as a press of slot 0 with command 0.
        processButtonPressed(0, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // layoutId is passed as the dialog's theme and takes the place of the theme given to
        // setStyle.
        if (layoutId != 0)
            return new Dialog(getActivity(), layoutId);
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Context context = inflater.getContext();
        // Converts 16 dp to pixels, giving 32 px at density 2.
        int pad = Math.round(16 * context.getResources().getDisplayMetrics().density);
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(pad, pad, pad, pad);

        titleView = new TextView(context);
        titleView.setTextSize(20);
        body.addView(titleView);
        messageView = new TextView(context);
        messageView.setTextSize(16);
        body.addView(messageView);
        explanationView = new TextView(context);
        explanationView.setTextSize(13);
        body.addView(explanationView);

        if (customView != null)
        {
            // A view can have only one parent, so it leaves its old one when the body is rebuilt.
            if (customView.getParent() != null)
                ((ViewGroup)customView.getParent()).removeView(customView);
            body.addView(customView);
        }

        LinearLayout buttonBar = new LinearLayout(context);
        buttonBar.setGravity(Gravity.END);
        // Slot 0 gets no button. Slots 1 to 3 are added in order and aligned to the end.
        for (int slot = 1; slot < buttonViews.length; slot++)
        {
            final int s = slot;
            Button button = new Button(context);
            button.setOnClickListener(v -> processButtonPressed(s, buttonCommand[s]));
            buttonViews[slot] = button;
            buttonBar.addView(button);
        }
        body.addView(buttonBar);

        // Fills the new views with whatever was set before they existed.
        applyContent();
        return body;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Dialog dialog = getDialog();
        // Runs after super.onStart, once the window exists. Full screen stretches the window to
        // the parent in both directions.
        if (fullScreen && dialog != null && dialog.getWindow() != null)
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /** Writes the stored texts and buttons into the views, once they exist. */
    public void applyContent()
    {
        // Changes made before the views exist, or while no activity is attached, are only stored.
        // onCreateView applies them later.
        if (titleView == null || getActivity() == null)
            return;
        titleView.setText(title);
        messageView.setText(message);
        explanationView.setText(explanation);
        for (int slot = 1; slot < buttonViews.length; slot++)
        {
            String label = buttonText[slot] != null ? buttonText[slot]
                : buttonTextRes[slot] != 0 ? getActivity().getString(buttonTextRes[slot]) : null;
            buttonViews[slot].setText(label);
            buttonViews[slot].setEnabled(buttonEnabled[slot]);
            buttonViews[slot].setVisibility(label != null ? View.VISIBLE : View.GONE);
        }
        updateContentVisibility();
    }

    /** Shows the title, message and explanation only when they are set. */
    public void updateContentVisibility()
    {
        titleView.setVisibility(title != null ? View.VISIBLE : View.GONE);
        // isPreserveHeight hides the message even when one is set.
        messageView.setVisibility(message != null && !isPreserveHeight() ? View.VISIBLE : View.GONE);
        explanationView.setVisibility(explanation != null ? View.VISIBLE : View.GONE);
    }
}
