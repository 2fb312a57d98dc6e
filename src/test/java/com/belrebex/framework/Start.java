package com.belrebex.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import engine.NativeEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: the program is hosted, and Robolectric is its host here. Builds the launcher activity from the manifest's
 * launcher intent, lets the main looper run its queued work, and prints what the screen shows and the native calls
 * the engine stand-in received, in order. Run only when asked for: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Null when the manifest declares no launcher activity, which fails on the next line.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // Only created, so the first print shows the screen before start and resume run.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, launch).create();
        System.out.println("== " + type.getName() + " created");
        print(controller.get());
        controller.start().resume().visible();
        // Lets queued startup work and the engine calls it causes finish before the second print.
        Screens.settle();
        System.out.println("== after startup ran");
        print(controller.get());
        System.out.println("== native calls the engine received, in order");
        // Held while iterating so appends cannot interleave with the printout.
        synchronized (NativeEngine.calls) {
            for (NativeEngine.Call call : NativeEngine.calls) {
                System.out.println("  " + call);
            }
        }
    }

    private static void print(Activity activity) {
        System.out.println("  screen: " + Screens.content(activity));
        for (String dialog : Screens.dialogs(activity)) {
            System.out.println("  dialog: " + dialog);
        }
    }
}
