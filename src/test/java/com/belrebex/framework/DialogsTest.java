package com.belrebex.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import com.belrebex.framework.fragments.FeralOverlayFragment;
import com.belrebex.nativeframework.fragments.FeralCommonDialogInterface;
import com.belrebex.nativeframework.types.CursorIcon;
import engine.NativeEngine;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The dialogs, text input, overlay, mouse cursor and notch screens, driven as the engine drives the activity. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /** The first view of that type (with that text, when given) in the dialogs showing now. */
    private static <T extends View> T find(Class<T> type, String text) {
        // Breadth-first walk from each showing dialog's decor view, so the first match is the
        // shallowest one. The list grows while it is read, which is why the loop indexes it
        // instead of iterating it. When text is given, type must be a TextView kind or the cast
        // fails.
        ArrayList<View> views = new ArrayList<>();
        ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).forEach(d -> views.add(d.getWindow().getDecorView()));
        for (int i = 0; i < views.size(); i++) {
            View v = views.get(i);
            // Views that are not shown never match, so hidden buttons of an open dialog are
            // skipped.
            if (type.isInstance(v) && v.isShown() && (text == null || ((TextView) v).getText().toString().equals(text))) {
                return type.cast(v);
            }
            for (int j = 0; v instanceof ViewGroup && j < ((ViewGroup) v).getChildCount(); j++) {
                views.add(((ViewGroup) v).getChildAt(j));
            }
        }
        return null;
    }

    private static boolean showing(GameActivityBase activity, String prefix) {
        // Prefix match: "LoadingDialogFragment" alone matches a loading screen with any suffix.
        return Screens.dialogs(activity).stream().anyMatch(d -> d.startsWith(prefix));
    }

    /** Startup run to its end: past the licence, and the sign-in notice it shows answered with OK. */
    private static GameActivityBase running() {
        GameActivityBase activity = Launch.pastLicence();
        // Startup shows the sign-in notice; if no OK button is showing, find returns null and this
        // throws.
        find(Button.class, "OK").performClick();
        Screens.settle();
        assertTrue(activity.startupComplete);
        // Each test then sees only the engine calls it caused itself.
        NativeEngine.calls.clear();
        return activity;
    }

    @Test
    public void loadingScreenStaysUntilEngineHidesIt() {
        GameActivityBase activity = running();
        // The loading screen outlives the end of startup; only the engine's hide call removes it.
        assertTrue(showing(activity, "LoadingDialogFragment: (progress)"));
        activity.hideLoadingScreen();
        Screens.settle();
        assertFalse(showing(activity, "LoadingDialogFragment"));
    }

    @Test
    public void reviewPromptYesOpensThePlayStoreOnce() {
        GameActivityBase activity = running();
        // True only for the first request. The second call below returns false, so the prompt
        // appears at most once.
        assertTrue(activity.onRequestPlaystoreReview());
        Screens.settle();
        find(Button.class, activity.getString(R.string.button_yes)).performClick();
        Screens.settle();
        assertEquals("com.android.vending", shadowOf(activity).getNextStartedActivity().getPackage());
        assertFalse(activity.onRequestPlaystoreReview());
    }

    @Test
    public void alertPressReachesEngineWithIdAndButtonAndCloses() {
        GameActivityBase activity = running();
        FeralCommonDialogInterface.Component[] parts = {new FeralCommonDialogInterface.Component()};
        // Button ids are paired with labels by position. Pressing "No" must report 7, not its
        // index 1. A -1 timeout leaves the alert up until a button is pressed.
        int id = activity.showAlertDialog("Save", "Overwrite?", "Slot 2", new String[] {"Yes", "No"}, new int[] {5, 7}, parts, -1f);
        Screens.settle();
        assertTrue(showing(activity, "DialogFactory: Save | Overwrite? | Slot 2 | [Yes] | [No]"));

        find(Button.class, "No").performClick();
        Screens.settle();
        // The completion carries the dialog id, the button id, the same components and false for
        // not cancelled.
        assertEquals("[nativeDialogComplete(" + id + ", 7, " + java.util.Arrays.toString(parts) + ", false)]",
                Screens.calls("nativeDialogComplete").toString());
        assertFalse(showing(activity, "DialogFactory: Save"));
        // Dialogs-open is reported once as true when the alert appears and once as false when it
        // closes.
        assertEquals("[nativeSetDialogsOpen(true), nativeSetDialogsOpen(false)]", Screens.calls("nativeSetDialogsOpen").toString());
    }

    @Test
    public void alertTimeoutClosesItAsCancelledAndZeroTimeoutCompletesAtOnce() {
        GameActivityBase activity = running();
        int id = activity.showAlertDialog("Saved", "Done", null, new String[] {"OK"}, new int[] {1}, null, 1.5f);
        Screens.settle();
        assertTrue(showing(activity, "DialogFactory: Saved | Done | [OK]"));
        // Idling 2 s passes the 1.5 s timeout. The expiry reports button 0, no components and
        // cancelled.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Screens.settle();
        assertEquals("[nativeDialogComplete(" + id + ", 0, null, true)]", Screens.calls("nativeDialogComplete").toString());
        assertFalse(showing(activity, "DialogFactory: Saved"));

        NativeEngine.calls.clear();
        // A zero timeout completes at once with the same cancelled result, and the alert is never
        // shown.
        int quick = activity.showAlertDialog("Gone", "Never shown", null, new String[] {"OK"}, new int[] {1}, null, 0f);
        Screens.settle();
        assertEquals("[nativeDialogComplete(" + quick + ", 0, null, true)]", Screens.calls("nativeDialogComplete").toString());
        assertFalse(showing(activity, "DialogFactory: Gone"));
    }

    @Test
    public void engineRewritesAndHidesAlertsAndDialogsOpenIsSentForFirstAndLast() {
        GameActivityBase activity = running();
        int first = activity.showAlertDialog("One", "First", null, new String[] {"OK"}, new int[] {1}, null, -1f);
        int second = activity.showAlertDialog("Two", "Second", null, new String[] {"OK"}, new int[] {1}, null, -1f);
        // A null title keeps "One"; only the message and the third line are replaced.
        activity.setAlertMessage(first, null, "Rewritten", "More");
        Screens.settle();
        assertTrue(showing(activity, "DialogFactory: One | Rewritten | More | [OK]"));

        activity.hideAlertDialog(first, 1, false);
        Screens.settle();
        assertFalse(showing(activity, "DialogFactory: One"));
        // Hiding the first alert while the second is still open sends no false; that waits for the
        // last one.
        assertEquals("[nativeSetDialogsOpen(true)]", Screens.calls("nativeSetDialogsOpen").toString());
        activity.hideAlertDialog(second, 0, true);
        Screens.settle();
        // Each hide reports the button and cancelled flag it was given, in the order they were
        // hidden.
        assertEquals("[nativeDialogComplete(" + first + ", 1, null, false), nativeDialogComplete(" + second + ", 0, null, true)]",
                Screens.calls("nativeDialogComplete").toString());
        assertEquals("[nativeSetDialogsOpen(true), nativeSetDialogsOpen(false)]", Screens.calls("nativeSetDialogsOpen").toString());
    }

    @Test
    public void customDialogCompletesWithTheTappedButtonOrOnDismissal() {
        GameActivityBase activity = running();
        int tapped = activity.showCustomDialog("overlay", false, false);
        Screens.settle();
        Dialog first = ShadowDialog.getLatestDialog();
        // Back does nothing on a dialog opened as not cancellable; it still needs the OK tap.
        first.onBackPressed(); // not cancellable: stays
        find(Button.class, "OK").performClick();
        Screens.settle();
        assertFalse(first.isShowing());

        int hidden = activity.showCustomDialog("overlay", true, true);
        Screens.settle();
        Dialog second = ShadowDialog.getLatestDialog();
        activity.hideAlertDialog(hidden, 0, true);
        Screens.settle();
        assertFalse(second.isShowing());
        // A tapped button reports its own name, "overlay_close". A dialog hidden by the engine
        // reports "dismiss".
        assertEquals("[nativeDialogCompleteCustom(" + tapped + ", overlay_close), nativeDialogCompleteCustom(" + hidden
                + ", dismiss)]", Screens.calls("nativeDialogCompleteCustom").toString());
    }

    @Test
    public void progressDialogUpdatedThenHidden() {
        GameActivityBase activity = running();
        activity.showProgressDialog(0.25f, "Saving", "Please wait", "Step 1", "Stop", 3);
        Screens.settle();
        assertTrue(showing(activity, "DialogFactory: Saving | Please wait | Step 1 | (progress) | [Stop]"));

        // Null title and null button keep the earlier "Saving" and "[Stop]"; only the texts given
        // are replaced.
        activity.showProgressDialog(0.5f, null, "Almost", "Step 2", null, 0);
        Screens.settle();
        assertTrue(showing(activity, "DialogFactory: Saving | Almost | Step 2 | (progress) | [Stop]"));
        // The bar's scale is a thousandth: a fraction of 0.5 shows as 500.
        assertEquals(500, activity.progressDialog.progressBar.getProgress());

        activity.hideProgressDialog();
        Screens.settle();
        assertFalse(showing(activity, "DialogFactory"));
        // The field is cleared on hide, so a later show builds a new dialog.
        assertNull(activity.progressDialog);
        assertEquals("[nativeSetDialogsOpen(true), nativeSetDialogsOpen(false)]", Screens.calls("nativeSetDialogsOpen").toString());
    }

    private static EditText openTextInput(GameActivityBase activity) {
        activity.showTextInputDialog(false, 0, 0, false, "Your name", "Ann", 0);
        Screens.settle();
        assertTrue(showing(activity, "TextInputDialogFragment: "));
        // A soft-keyboard input dialog counts as the overlay being open, and starting it is
        // reported exactly once.
        assertEquals("[nativeOverlayUpdated(true)]", Screens.calls("nativeOverlayUpdated").toString());
        assertEquals(1, Screens.calls("nativeTextInputStarted").size());
        return find(EditText.class, null);
    }

    @Test
    public void textTypedReachesEngineAndOkCompletesIt() {
        GameActivityBase activity = running();
        EditText field = openTextInput(activity);
        assertEquals("Ann", field.getText().toString());

        NativeEngine.calls.clear();
        // Text is fed through the input connection, as a soft keyboard does, not through setText.
        InputConnection ime = field.onCreateInputConnection(new EditorInfo());
        ime.setComposingText("Bo", 1);
        ime.commitText("Bob", 1);
        Screens.settle();
        // Composing "Bo" reports it with the span 0 to 2. The commit reports an empty composing
        // text with -1 positions.
        assertEquals("[nativeTextInputUpdate(Bo, Bo, 0, 2, 1), nativeTextInputUpdate(Bob, , -1, -1, 0)]",
                Screens.calls("nativeTextInputUpdate").toString());

        find(Button.class, activity.getString(R.string.button_ok)).performClick();
        Screens.settle();
        // OK reports not cancelled with the text as typed, and the overlay is reported closed.
        assertEquals("[nativeTextInputComplete(false, Bob, false)]", Screens.calls("nativeTextInputComplete").toString());
        assertEquals("[nativeOverlayUpdated(false)]", Screens.calls("nativeOverlayUpdated").toString());
        assertNull(activity.textInputDialog);
        assertFalse(showing(activity, "TextInputDialogFragment"));
    }

    @Test
    public void textInputCancelReportsTheOldText() {
        GameActivityBase activity = running();
        EditText field = openTextInput(activity);
        field.setText("Bob");

        NativeEngine.calls.clear();
        find(Button.class, activity.getString(R.string.button_cancel)).performClick();
        Screens.settle();
        // Cancel reports the text the dialog opened with, not the edited "Bob".
        assertEquals("[nativeTextInputComplete(true, Ann, false)]", Screens.calls("nativeTextInputComplete").toString());
        assertNull(activity.textInputDialog);
        assertFalse(showing(activity, "TextInputDialogFragment"));
    }

    @Test
    public void japaneseOnlyInputKeepsKanjiAndCjkPunctuation() {
        GameActivityBase activity = running();
        // The ja-JP locale limits what the field accepts. Kanji, kana and the ideographic comma
        // and full stop must pass through unchanged.
        activity.setTextInputLocales(new String[] {"ja-JP"});
        activity.showTextInputDialog(true, 0, 0, false, "Name", "", 0);
        Screens.settle();
        EditText field = find(EditText.class, null);
        field.setText("漢字、かな。");
        assertEquals("漢字、かな。", field.getText().toString());
    }

    @Test
    public void hardKeyboardInputCompletesOnEnterUnlessMultiLine() {
        GameActivityBase activity = running();
        activity.showTextInputDialog(false, 0, 0, true, "Chat", "hi", 0x2);
        Screens.settle();
        EditText field = find(EditText.class, "hi");
        // Under flags 0x2, Enter on a hardware keyboard leaves the dialog open and completes
        // nothing.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Screens.settle();
        assertEquals("[]", Screens.calls("nativeTextInputComplete").toString());

        activity.showTextInputDialog(false, 0, 0, true, "Chat", "hi", 0x12);
        Screens.settle();
        find(EditText.class, "hi").dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Screens.settle();
        // Under flags 0x12, the same Enter completes with the current text. The last flag is true,
        // unlike the OK-button path.
        assertEquals("[nativeTextInputComplete(false, hi, true)]", Screens.calls("nativeTextInputComplete").toString());
        // The hardware-keyboard input never reports the overlay opening or closing.
        assertEquals("[]", Screens.calls("nativeOverlayUpdated").toString());
        assertNull(activity.textInputDialog);
        assertFalse(showing(activity, "PlainInputMarker: "));
    }

    @Test
    public void overlayOpensAndClosesTellingTheEngine() {
        GameActivityBase activity = running();
        FeralOverlayFragment overlay = (FeralOverlayFragment) activity.getFeralOverlay();
        overlay.animateOpen(true);
        Screens.settle();
        // The open animation runs on the main looper; idling lets it end before the state is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(overlay.isOverlayOpened());
        assertTrue(overlay.getDialog().isShowing());
        assertEquals("[nativeOverlayUpdated(true)]", Screens.calls("nativeOverlayUpdated").toString());

        overlay.animateOpen(false);
        Screens.settle();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(overlay.isOverlayOpened());
        assertFalse(overlay.getDialog().isShowing());
        assertEquals("[nativeOverlayUpdated(true), nativeOverlayUpdated(false)]", Screens.calls("nativeOverlayUpdated").toString());
    }

    @Test
    public void overlayDraggedOpenIsReportedOpenAndClosedForADialog() {
        GameActivityBase activity = running();
        FeralOverlayFragment overlay = (FeralOverlayFragment) activity.getFeralOverlay();
        // Dragging the overlay to a position opens it as fully as animateOpen does.
        overlay.animatePosition(300f);
        Screens.settle();
        assertTrue(overlay.getDialog().isShowing());
        assertTrue(overlay.isOverlayOpened());

        activity.showAlertDialog("Saved", "Done", null, new String[] {"OK"}, new int[] {0}, null, -1f);
        Screens.settle();
        // Showing an alert closes an overlay that was dragged open.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(overlay.isOverlayOpened());
    }

    @Test
    public void overlayClosedBeforeTheActivityStartsStaysClosed() {
        Launch.start(); // for its reset of what earlier tests left in static state
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Created but not started, so the tab and close calls below reach the overlay before the
        // activity starts.
        ActivityController<GameActivityBase> controller = Robolectric.buildActivity(GameActivityBase.class, launch).create();
        FeralOverlayFragment overlay = controller.get().overlay;
        overlay.showTab(1);
        overlay.animateOpen(false);
        controller.start().resume().visible();
        Screens.settle();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(overlay.getDialog().isShowing());
        // Starting afterwards neither shows the overlay nor reports it to the engine.
        assertEquals("[]", Screens.calls("nativeOverlayUpdated").toString());
    }

    @Test
    public void mouseOverlayAppearsWithCursorOnlyWhenMouseConnected() throws Exception {
        GameActivityBase activity = running();
        CursorIcon cursor = activity.createCursor(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), 1, 1, 8, 8, 2, 2);
        activity.setCursorIcon(cursor);
        Screens.settle();
        // A cursor icon alone creates no mouse overlay; it waits for a mouse device.
        assertNull(activity.mouseOverlay);

        InputManager input = activity.getSystemService(InputManager.class);
        shadowOf(input).addInputDevice(InputDeviceBuilder.newBuilder().setId(41).setName("USB Mouse").setVendorId(0x46d)
                .setProductId(0xc077).setSources(InputDevice.SOURCE_MOUSE).build());
        try {
            activity.inputDeviceDetector.onInputDeviceAdded(41);
            // Polls for up to 50 × 100 ms = 5 s.
            for (int i = 0; i < 50 && Screens.calls("nativeOnMouseConnected").isEmpty(); i++) {
                Thread.sleep(100); // the monitor adds a device 250 ms after Android reports it
            }
            Screens.settle();
            assertEquals(1, Screens.calls("nativeOnMouseConnected").size());
            assertNotNull(activity.mouseOverlay);
            assertTrue(showing(activity, "MouseOverlayFragment: "));
            assertEquals(cursor, activity.mouseOverlay.captureView.cursorIcon);
            int flags = activity.mouseOverlay.getDialog().getWindow().getAttributes().flags;
            // The overlay window takes no touches, so they fall through to the game beneath it.
            assertEquals(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

            activity.setCursorClamp(true);
            activity.updateCursorIconLocation(120, 45);
            Screens.settle();
            assertEquals(120f, activity.mouseOverlay.captureView.cursorX, 0f);
            // The clamp and the location the engine sets are passed on to the capture view.
            assertTrue(activity.mouseOverlay.captureView.clamp);

            activity.inputDeviceDetector.onInputDeviceRemoved(41);
            Screens.settle();
            // Removing the mouse tears the overlay down and clears the field.
            assertNull(activity.mouseOverlay);
            assertFalse(showing(activity, "MouseOverlayFragment: "));
        } finally {
            // Runs even when an assertion fails, so the fake mouse is gone from the shadow input
            // manager afterwards.
            shadowOf(input).removeInputDevice(41);
        }
    }

    @Test
    public void notchCalibrationHandsItsViewToTheEngineAndSetsTheOverride() {
        GameActivityBase activity = running();
        activity.onRequestNotchCalibration();
        Screens.settle();
        assertTrue(showing(activity, "NotchCalibrationFragment: "));
        View view = activity.getFragmentManager().findFragmentByTag("NotchCallibration").getView();
        assertEquals("FeralNotchCalibrationView", view.getClass().getSimpleName());
        // The engine receives the calibration view object itself.
        assertEquals("[nativePerformNotchCalibration(" + view + ")]", Screens.calls("nativePerformNotchCalibration").toString());

        // Full screen with no inset: a finger lifted at screen x=70 sets the override to 70.
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 70 - at[0], 10, 0));
        assertEquals("[nativeSetNotchSizeOverride(70)]", Screens.calls("nativeSetNotchSizeOverride").toString());
        // The calibration view spans the whole window width, so view x and screen x differ only by
        // its on-screen offset.
        assertEquals(activity.getWindow().getDecorView().getWidth(), view.getWidth());

        activity.setRenderUnderNotch(false);
        Screens.settle();
        // The default of true means a missing preference fails the check. Only a stored false
        // passes.
        assertFalse(activity.getPreferences().getBoolean("RenderUnderNotch", true));
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
    }
}
