package com.belrebex.framework;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import engine.NativeEngine;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** What the running program shows, read as a person would: the texts and buttons on screen, for the start and the tests. */
public final class Screens {
    private Screens() {
    }

    /** Runs the main looper and the background work it waits on until nothing new happens for a while. */
    public static void settle() {
        int quiet = 0;
        // Starts at -1 so the first round never counts as quiet.
        int calls = -1;
        for (int i = 0; i < 200 && quiet < 5; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            try {
                // A real sleep gives background threads time to post their work and make native
                // calls before the next idle.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag. The loop goes on, so later waits in the same thread
                // see the interrupt.
                Thread.currentThread().interrupt();
            }
            quiet = NativeEngine.calls.size() == calls ? quiet + 1 : 0;
            calls = NativeEngine.calls.size();
        }
    }

    /** The dialogs showing now, each as its fragment's name and its texts, buttons in brackets. */
    public static List<String> dialogs(Activity activity) {
        // Only dialogs owned by a DialogFragment get a name prefix. Any other dialog is listed
        // with its texts alone.
        Map<Dialog, String> names = new HashMap<>();
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                names.put(((DialogFragment) f).getDialog(), f.getClass().getSimpleName() + ": ");
            }
        }
        List<String> out = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Only dialogs still showing and with a window are read.
            if (d.isShowing() && d.getWindow() != null) {
                out.add(names.getOrDefault(d, "") + String.join(" | ", texts(d.getWindow().getDecorView(), new ArrayList<>())));
            }
        }
        return out;
    }

    /** The activity's own screen (its content, not its dialogs), as its texts. */
    public static String content(Activity activity) {
        return String.join(" | ", texts(activity.getWindow().getDecorView(), new ArrayList<>()));
    }

    private static List<String> texts(View v, List<String> out) {
        // A hidden or gone view hides its whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (v instanceof ProgressBar) {
            out.add("(progress)");
        }
        // A Button is also a TextView, so it takes this branch and gets brackets. Empty texts are
        // left out.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            String t = ((TextView) v).getText().toString();
            out.add(v instanceof Button ? "[" + t + "]" : t);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
        return out;
    }

    /** The native calls named so, each as "name(args)", in order. */
    public static List<String> calls(String name) {
        List<String> out = new ArrayList<>();
        // Reads the list under its own lock, as Start does.
        synchronized (NativeEngine.calls) {
            for (NativeEngine.Call call : NativeEngine.calls) {
                if (call.name.equals(name)) {
                    out.add(call.toString());
                }
            }
        }
        return out;
    }

    /** Presses the button so labelled on the dialogs showing now, as a player would. */
    public static void press(String label) {
        // The first matching button on the first shown dialog is pressed, and only that one.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            ArrayList<View> found = new ArrayList<>();
            if (dialog.isShowing()) {
                dialog.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
            }
            for (View button : found) {
                // findViewsWithText matches any text containing the label, ignoring case. This
                // exact comparison keeps, say, "OK" from pressing "Book".
                if (button instanceof Button && ((Button) button).getText().toString().equals(label)) {
                    button.performClick();
                    settle();
                    return;
                }
            }
        }
        throw new AssertionError("no button " + label);
    }
}
