package com.belrebex.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import engine.NativeEngine;
import java.security.Permission;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The licence check at startup, over the licensing service stand-in that always refuses. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    /**
     * Each entry is compared whole, so a change to the wording or the button order fails every
     * test that uses it.
     */
    private static final String NOT_LICENSED =
            "Application not licensed | This application is not licensed. Please buy it from Google Play. | [Support] | [Quit] | [Buy]";

    private static boolean called(String name) {
        return NativeEngine.calls.stream().anyMatch(c -> c.name.equals(name));
    }

    /** Clicks a button of the latest alert dialog; the exit it asks for is stopped and reported as true. */
    @SuppressWarnings("removal")
    private static boolean clickExits(int button) {
        SecurityManager old = System.getSecurityManager();
        // Turns System.exit into an exception, because a real exit would end the whole test run.
        System.setSecurityManager(new SecurityManager() {
            // Allows everything else, so setting the old manager back in finally is not refused.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            click(button);
            // The click ended without asking to exit.
            return false;
        } catch (RuntimeException e) {
            // The exit may arrive wrapped by the click handler or looper, so the cause chain is
            // searched.
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof SecurityException) {
                    // Only exit status 0 counts; any other status reports false.
                    return t.getMessage().equals("exit 0");
                }
            }
            // Any failure other than an exit is rethrown.
            throw e;
        } finally {
            System.setSecurityManager(old);
        }
    }

    private static void click(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        // Work posted by the click has to run before the test asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void refusalShowsNotLicensedDialog() {
        GameActivityBase activity = Launch.start();
        assertTrue(Screens.dialogs(activity).contains(NOT_LICENSED));
        // While refused, the engine is never told that startup finished.
        assertFalse(called("nativeStartupComplete"));
    }

    @Test
    public void quitExits() {
        GameActivityBase activity = Launch.start();
        // The negative button is Quit.
        assertTrue(clickExits(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void buyOpensStorePageThenExits() {
        GameActivityBase activity = Launch.start();
        // The positive button is Buy; the store intent is started before the exit.
        assertTrue(clickExits(DialogInterface.BUTTON_POSITIVE));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storedLicensedAnswerStillAsksTheService() {
        GameActivityBase first = Launch.start();
        // As a licensed answer from the service would: the policy takes it and stores it.
        first.serviceConnection.validator.processServerResponse(21047, null);
        // Dismissed so that the second start's dialog becomes the latest one.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        GameActivityBase second = Launch.start();
        assertEquals(21047, second.serviceConnection.validator.lastResponse); // read back from preferences
        // A stored licensed answer doesn't skip the check; the refusing service still decides.
        assertTrue(Screens.dialogs(second).contains(NOT_LICENSED));
    }

    @Test
    public void retryAnswerShowsRetryDialog() {
        GameActivityBase activity = Launch.start();
        // Dismissed so that the retry dialog is the latest one and the click below reaches it.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        activity.licenseCallback.dontAllow(2584);
        Screens.settle();
        assertTrue(Screens.dialogs(activity).contains("Licence check failed | The licence could not be checked. "
                + "Please check your network connection and try again. | [Support] | [Quit] | [Retry]"));
        // Retry restarts by opening this same activity again and finishing the current one.
        click(DialogInterface.BUTTON_POSITIVE);
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getComponentName(), restart.getComponent());
        assertTrue(activity.isFinishing());
    }
}
