package com.belrebex.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.input.InputManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.os.Vibrator;
import android.os.vibrator.StepSegment;
import android.view.DisplayCutout;
import android.view.InputDevice;
import android.view.View;
import androidx.window.layout.FoldingFeature;
import androidx.window.layout.WindowInfoTracker;
import androidx.window.layout.WindowLayoutInfo;
import com.belrebex.nativeframework.FeralVibrationInterface;
import com.belrebex.nativeframework.types.BatteryStatus;
import engine.NativeEngine;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVibrator;

/** The device monitors the activity starts, each driven as Android drives it, reporting to the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceMonitorTest {

    /** The native calls received under a name, each as its argument list. */
    private static List<String> calls(String name) {
        List<String> out = new ArrayList<>();
        synchronized (NativeEngine.calls) {
            for (NativeEngine.Call c : NativeEngine.calls) {
                if (c.name.equals(name)) {
                    // deepToString shows array arguments by their contents.
                    out.add(Arrays.deepToString(c.args));
                }
            }
        }
        return out;
    }

    /** Waits (the vibration timer runs on its own thread) until the condition holds, running the main looper. */
    private static void await(BooleanSupplier condition) {
        // Up to 50 rounds of settling, then an assert, so a timeout fails the test here.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            Screens.settle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void vibrateReachesVibratorAndStopAllStopsIt() {
        GameActivityBase activity = Launch.start();
        ShadowVibrator vibrator = shadowOf(activity.getSystemService(Vibrator.class));

        FeralVibrationInterface.staticVibrate(200, 0);
        await(vibrator::isVibrating);
        FeralVibrationInterface.staticStopAllVibration();
        await(() -> !vibrator.isVibrating());
    }

    @Test
    public void patternWithNoRunningEffectPlaysWhole() {
        GameActivityBase activity = Launch.start();
        ShadowVibrator vibrator = shadowOf(activity.getSystemService(Vibrator.class));

        // With nothing already running, the pattern's durations pass through unchanged.
        FeralVibrationInterface.staticVibratePattern(new int[] {255, 0, 255}, new long[] {30, 20, 30}, 0);
        await(vibrator::isVibrating);
        assertArrayEquals(new long[] {30, 20, 30}, vibrator.getPattern());
        FeralVibrationInterface.staticStopAllVibration();
    }

    @Test
    public void patternOverRunningEffectIsBoostedInEveryPlayedChunk() throws Exception {
        // Amplitude control is set on the application's vibrator before launch, so the monitor
        // sees it.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator.class)).setHasAmplitudeControl(true);
        Launch.start();
        int[] amplitudes = new int[300];
        long[] durations = new long[300];
        Arrays.fill(amplitudes, 50);
        Arrays.fill(durations, 1);
        try {
            // The force-no-amplitude flag is static, so it is restored in finally.
            FeralVibrationInterface.staticSetForceNoAmplitude(false);
            FeralVibrationInterface.staticVibrate(100, 0);
            // Gives the amplitude-100 vibration time to start before the pattern arrives.
            Thread.sleep(150);
            // The part after the running period is played in chunks of 100 steps; each chunk played gets the running
            // effect's 100 added once.
            FeralVibrationInterface.staticVibratePattern(amplitudes, durations, 0);
            Thread.sleep(1000);
            // The shadow keeps played segments in a private static field, which is read by
            // reflection.
            Field played = ShadowVibrator.class.getDeclaredField("vibrationEffectSegments");
            played.setAccessible(true);
            List<?> steps = (List<?>) played.get(null);
            assertFalse(steps.isEmpty());
            for (Object step : steps) {
                // Each step is 50 + 100 = 150 on the 0–255 scale, so 150 / 255 ≈ 0.588.
                assertEquals(150 / 255f, ((StepSegment) step).getAmplitude(), 0.001f);
            }
        } finally {
            FeralVibrationInterface.staticStopAllVibration();
            FeralVibrationInterface.staticSetForceNoAmplitude(true);
        }
    }

    @Test
    public void audioDeviceReachesPollAndFocusChangeReachesNative() throws Exception {
        GameActivityBase activity = Launch.start();
        AudioManager audio = activity.getSystemService(AudioManager.class);
        AudioDeviceInfo headphones = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build();
        Field port = AudioDeviceInfo.class.getDeclaredField("mPort");
        port.setAccessible(true);
        Field role = port.getType().getSuperclass().getDeclaredField("mRole");
        role.setAccessible(true);
        // Without this role the device would not count as an output.
        role.setInt(port.get(headphones), 2); // a sink

        shadowOf(audio).addOutputDevice(headphones, true);
        Screens.settle();
        // Adding the Bluetooth sink reports true, true, false. Removing it reports all false.
        assertEquals(Collections.singletonList("[true, true, false]"), calls("nativeAudioDevicesChanged"));
        shadowOf(audio).removeOutputDevice(headphones, true);
        Screens.settle();
        assertEquals(Arrays.asList("[true, true, false]", "[false, false, false]"), calls("nativeAudioDevicesChanged"));

        activity.getAudioDeviceDetector().requestAudioFocus();
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // Focus granted reports true, and the loss then reports false.
        assertEquals(Arrays.asList("[true]", "[false]"), calls("nativeAudiofocusChanges"));
        ((AudioDeviceMonitor) activity.getAudioDeviceDetector()).pollTask.cancel(true);
    }

    @Test
    public void focusIsNotRequestedWhileOtherMusicPlays() {
        GameActivityBase activity = Launch.start();
        AudioManager audio = activity.getSystemService(AudioManager.class);
        // With other music active, focus is never requested and false is reported at once.
        shadowOf(audio).setIsMusicActive(true);

        activity.getAudioDeviceDetector().requestAudioFocus();
        assertEquals(Collections.singletonList("[false]"), calls("nativeAudiofocusChanges"));
        assertNull(shadowOf(audio).getLastAudioFocusRequest());
    }

    @Test
    public void inputDeviceAddedAndRemovedReachesNative() {
        GameActivityBase activity = Launch.start();
        InputManager input = activity.getSystemService(InputManager.class);
        InputDevice keyboard = ShadowInputDevice.makeInputDeviceNamed("Keychron K10 Pro Keyboard");
        // Vendor 0x3434 and product 0x0a10 reach the engine in decimal as 13364 and 2576.
        shadowOf(keyboard).setVendorId(0x3434);
        shadowOf(keyboard).setProductId(0x0a10);
        int id = keyboard.getId();
        shadowOf(input).addInputDevice(keyboard);

        activity.inputDeviceDetector.onInputDeviceAdded(id);
        // Additions reach the engine asynchronously, hence the wait.
        await(() -> !calls("nativeInputDeviceAdded").isEmpty());
        assertEquals(Collections.singletonList("[" + id + ", k, Keychron K10 Pro Keyboard, 13364, 2576, "
                + keyboard.getKeyboardType() + ", null]"), calls("nativeInputDeviceAdded"));
        assertEquals(1, calls("nativeOnKeyboardConnected").size());

        // The device leaves the manager before the callback, as Android does.
        shadowOf(input).removeInputDevice(id);
        activity.inputDeviceDetector.onInputDeviceRemoved(id);
        assertEquals(Collections.singletonList("[" + id + "]"), calls("nativeInputDeviceRemoved"));
        assertEquals(1, calls("nativeOnKeyboardDisconnected").size());
    }

    @Test
    public void deviceGoneWithoutCallbackIsRemovedOnNextChange() {
        GameActivityBase activity = Launch.start();
        InputManager input = activity.getSystemService(InputManager.class);
        InputDevice keyboard = ShadowInputDevice.makeInputDeviceNamed("Keychron K10 Pro Keyboard");
        shadowOf(keyboard).setVendorId(0x3434);
        shadowOf(input).addInputDevice(keyboard);
        activity.inputDeviceDetector.onInputDeviceAdded(keyboard.getId());
        await(() -> activity.inputDeviceDetector.isKeyboardConnected());

        // No removal callback arrives. A change for an id the manager no longer knows is treated
        // as a removal.
        shadowOf(input).removeInputDevice(keyboard.getId());
        activity.inputDeviceDetector.onInputDeviceChanged(keyboard.getId());
        assertEquals(Collections.singletonList("[" + keyboard.getId() + "]"), calls("nativeInputDeviceRemoved"));
        assertEquals(1, calls("nativeOnKeyboardDisconnected").size());
        assertFalse(activity.inputDeviceDetector.isKeyboardConnected());
    }

    @Test
    public void batteryIntentShowsInStatusAndThermalChangeReachesNative() {
        GameActivityBase activity = Launch.start();
        // Sticky, so the status read later still sees it: level 40 of scale 100 gives 0.4.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        PowerManager power = activity.getSystemService(PowerManager.class);
        shadowOf(power).setIsPowerSaveMode(true);
        activity.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        // Broadcasts are delivered on the main looper.
        ShadowLooper.idleMainLooper();

        BatteryStatus status = activity.getBatteryStatus();
        assertEquals(0.4f, status.level, 0.001f);
        assertTrue(status.charging);
        assertTrue(status.powerSaveMode);

        shadowOf(power).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        // THERMAL_STATUS_SEVERE is 3, and the change is passed on without waiting for the looper.
        assertEquals(Collections.singletonList("[3]"), calls("nativeThermalStatusChanged"));
    }

    @Test
    public void foldFeatureReachesNative() {
        GameActivityBase activity = Launch.start();
        WindowInfoTracker tracker = WindowInfoTracker.getOrCreate(activity);
        try {
            tracker.publish(new WindowLayoutInfo(Collections.singletonList(new FoldingFeature())));
            ShadowLooper.idleMainLooper();
            List<String> fold = calls("nativeOnFoldStateChange");
            // The first fold reports true in both places.
            assertEquals("[true, true]", fold.get(fold.size() - 1));

            tracker.publish(new WindowLayoutInfo(Collections.singletonList(new FoldingFeature())));
            ShadowLooper.idleMainLooper();
            fold = calls("nativeOnFoldStateChange");
            // The same fold published again turns the second value false.
            assertEquals("[true, false]", fold.get(fold.size() - 1));
        } finally {
            // Publishing an empty layout leaves the tracker with no fold for later tests.
            tracker.publish(new WindowLayoutInfo(new ArrayList()));
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void displayCutoutReachesNativeWithRectangles() {
        GameActivityBase activity = Launch.start();
        View decor = activity.getWindow().getDecorView();
        // A 40-pixel top cutout whose rectangle spans x 100 to 220.
        decor.getViewRootImpl().getInsetsController().getState().setDisplayCutout(
                new DisplayCutout(Insets.of(0, 40, 0, 0), null, new Rect(100, 0, 220, 40), null, null));
        decor.requestApplyInsets();
        Screens.settle();
        Point size = activity.getMaximumBounds();

        List<String> cutouts = calls("nativeSetCutouts");
        // Edges are divided by the maximum bounds. On a 1000-pixel width, the left edge 100
        // becomes 0.1.
        assertEquals("[1, [" + 100f / size.x + "], [0.0], [" + 220f / size.x + "], [" + 40f / size.y
                + "], [0, 0, 0, 0], [0, 0, 0, 0]]", cutouts.get(cutouts.size() - 1));
    }
}
