/*
 * Tracks attached input devices, sorts each into gamepad, mouse or keyboard, and reports every
 * change to the native layer, logging each step to a per-session text file. Platform callbacks
 * arrive through the InputDeviceListener methods. Additions are queued in pendingAdds and handed
 * to a task scheduled 250 ms later, while changes and removals rescan the device list and move the
 * id between the three id lists under the static DEVICE_LOCK. All three listener methods do
 * nothing unless native initialisation succeeded. When the listener fields are set, connect and
 * disconnect callbacks fire for each keyboard, but only for the first and last mouse.
 */
package com.belrebex.framework;

import android.hardware.input.InputManager;
import android.view.InputDevice;

import actions.DeferredAction;
import app.concurrent.ScheduledExecutor;
import app.dispatch.ActivityActionTask;
import util.Strings;

import com.belrebex.nativeframework.FeralGameActivityInterface;
import com.belrebex.nativeframework.FeralInputDeviceDetectorInterface;
import com.belrebex.nativeframework.types.CursorIcon;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class InputDeviceMonitor extends FeralInputDeviceDetectorInterface implements InputManager.InputDeviceListener {
    /**
     * Static, so every instance shares it; because it is reentrant, it can be taken again when
     * onInputDeviceChanged calls refreshDevices and that calls onInputDeviceAdded.
     */
    public static final Object DEVICE_LOCK = new Object();
    public final ScheduledExecutor scheduler;
    public final GameActivityBase activity;
    public final InputManager inputManager;
    /**
     * Ids confirmed by earlier scans. refreshDevices keeps an id here only if it was already
     * listed and is still reported, and routes new ids through onInputDeviceAdded instead.
     */
    public final ArrayList knownDevices;
    public final ArrayList mouseIds;
    public final ArrayList keyboardIds;
    public final ArrayList gamepadIds;
    /**
     * Ids whose add waits on the delayed task; change events for them are ignored, and a removal
     * simply drops them.
     */
    public final ArrayList pendingAdds;
    /**
     * Keyed by device name, not vendor ID. A hit overrides the source-bit tests in classifyDevice,
     * so 0 forces a name to be ignored and 2 or 3 force mouse or keyboard.
     */
    public final HashMap vendorTypes;
    public boolean trackingEnabled;
    /**
     * While true, setTrackingEnable can never turn tracking on.
     */
    public boolean trackingSuppressed = false;
    public boolean inSession;
    public final boolean nativeReady;
    /**
     * Vibration state from which removeGamepad drops and stops a removed gamepad's vibrator.
     */
    public VibrationManager gamepadSlots;
    /**
     * When non-null, each keyboard add and removal also fires the native keyboard callbacks.
     */
    public GameActivityBase keyboardListener;
    /**
     * When non-null, the first mouse added and the last one removed fire the native mouse
     * callbacks.
     */
    public GameActivityBase mouseListener;
    public final File logFile;

    public InputDeviceMonitor(GameActivityBase activity) {
        super(0);
        this.activity = activity;
        inputManager = (InputManager) activity.getSystemService("input");
        knownDevices = new ArrayList();
        mouseIds = new ArrayList();
        keyboardIds = new ArrayList<Integer>();
        gamepadIds = new ArrayList();
        scheduler = new ScheduledExecutor(Executors.newSingleThreadScheduledExecutor());
        pendingAdds = new ArrayList();
        vendorTypes = new HashMap<String, Integer>();
        vendorTypes.put("uinput-fpc", 0);
        vendorTypes.put("qbt_key_input", 0);
        vendorTypes.put("hid-over-i2c 04F3:31A8 P11 Pro Gen2 TouchPad Touchpad", 0);
        vendorTypes.put("uinput-goodixfp", 0);
        vendorTypes.put("Microsoft Microsoft® SideWinder™ X3 Mouse Consumer Control", 2);
        vendorTypes.put("Microsoft Microsoft® SideWinder™ X3 Mouse", 2);
        vendorTypes.put("OPPO Smart Touchpad", 0);
        vendorTypes.put("Razer Razer Abyssus V2 Keyboard", 2);
        vendorTypes.put("Razer Razer Abyssus V2", 2);
        vendorTypes.put("ODIN Station Virtual Mouse", 0);
        vendorTypes.put("Retro Station Virtual Mouse", 0);
        vendorTypes.put("Keychron K10 Pro Keyboard", 3);
        inSession = false;
        trackingEnabled = true;

        File baseDir = activity.getBaseContext().getExternalFilesDir(null);
        try {
            // A failure here is ignored; log then fails silently, since it swallows write errors.
            Files.createDirectories(Paths.get(baseDir + "/feral_app_support/logs/"));
        } catch (Exception ignored) {
        }
        logFile = new File(baseDir, "/feral_app_support/logs/inputdevices.txt");
        // The previous session's log is deleted, so each file covers one session.
        if (logFile.exists()) {
            logFile.delete();
        }
        log("A new game session has started...");
        // Assigned after the session line is logged; the listener callbacks stay inert if this is
        // false.
        nativeReady = FeralInputDeviceDetectorInterface.nativeInitialise();
    }

    public final void addGamepad(int deviceId) {
        InputDevice inputDevice = inputManager.getInputDevice(deviceId);
        Integer idObj = deviceId;
        // Ignored when the id is already listed or the device has vanished. Only gamepads pass
        // motion ranges to native code, while keyboards pass null.
        if (!gamepadIds.contains(idObj) && inputDevice != null) {
            log("Input device added as a gamepad: " + deviceId);
            gamepadIds.add(deviceId);
            FeralInputDeviceDetectorInterface.nativeInputDeviceAdded(deviceId, "g", inputDevice.getName(), inputDevice.getVendorId(), inputDevice.getProductId(), inputDevice.getKeyboardType(), inputDevice.getMotionRanges().toArray(new InputDevice.MotionRange[0]));
        }
    }

    public final void addKeyboard(int deviceId) {
        InputDevice inputDevice = inputManager.getInputDevice(deviceId);
        Integer idObj = deviceId;
        if (!keyboardIds.contains(idObj) && inputDevice != null) {
            log("Input device added as a keyboard: " + deviceId);
            keyboardIds.add(deviceId);
            if (keyboardListener != null) {
                log("Keyboard connection callback triggered");
                FeralGameActivityInterface.nativeOnKeyboardConnected();
            }
            FeralInputDeviceDetectorInterface.nativeInputDeviceAdded(deviceId, "k", inputDevice.getName(), inputDevice.getVendorId(), inputDevice.getProductId(), inputDevice.getKeyboardType(), null);
        }
    }

    public final void addMouse(int deviceId) {
        InputDevice inputDevice = inputManager.getInputDevice(deviceId);
        Integer idObj = deviceId;
        if (!mouseIds.contains(idObj) && inputDevice != null) {
            log("Input device added as a mouse: " + deviceId);
            mouseIds.add(deviceId);
            // A size of 1 after the add means this is the only mouse, so the callback fires once
            // per group of mice and first reapplies the listener's saved cursor icon.
            if (mouseListener != null && mouseIds.size() == 1) {
                log("Mouse connection callback triggered");
                CursorIcon icon = mouseListener.cursorIcon;
                if (icon != null) {
                    mouseListener.setCursorIcon(icon);
                }
                FeralGameActivityInterface.nativeOnMouseConnected();
            }
            // The full SOURCE_MOUSE mask (0x2002) gives type 0, and any other mouse, such as one
            // matched by the relative mask or by name, gives 1. The value fills the slot where
            // keyboards pass their keyboard type.
            int mouseType = (inputDevice.getSources() & 8194) == 8194 ? 0 : 1;
            FeralInputDeviceDetectorInterface.nativeInputDeviceAdded(deviceId, "m", inputDevice.getName(), inputDevice.getVendorId(), inputDevice.getProductId(), mouseType, null);
        }
    }

    // Returns 0 for ignored devices, 1 for gamepads, 2 for mice and 3 for keyboards.
    public final int classifyDevice(int deviceId) {
        InputDevice inputDevice = inputManager.getInputDevice(deviceId);
        // A missing device or a vendor ID of 0 is ignored before any name or source test.
        if (inputDevice == null) {
            return 0;
        } else if (inputDevice.getVendorId() == 0) {
            return 0;
        } else {
            int sources = inputDevice.getSources();
            String deviceName = inputDevice.getName();
            int classification = 0;
            // The name lookup wins over the source bits, even when it maps to 0.
            if (vendorTypes.containsKey(deviceName)) {
                classification = (Integer) vendorTypes.get(inputDevice.getName());
            } else if (((inputDevice.getSources() & 8194) == 8194 || (inputDevice.getSources() & 131076) == 131076) && (inputDevice.getSources() & 1025) != 1025 && (inputDevice.getSources() & 4098) != 4098) {
                classification = 2;
            } else if ((inputDevice.getSources() & 257) != 0 && (inputDevice.getSources() & 1025) != 1025 && (inputDevice.getSources() & 4098) != 4098 && (inputDevice.getKeyboardType() == 4 || inputDevice.getKeyboardType() == 3 || inputDevice.getKeyboardType() == 2)) {
                classification = 3;
            } else if ((inputDevice.getSources() & 1025) == 1025 && (inputDevice.getSources() & 16) != 0 && !(inputDevice.getKeyboardType() == 4 || inputDevice.getKeyboardType() == 3)) {
                classification = 1;
            }

            if (classification != 0) {
                StringBuilder msg = Strings.builder(deviceId, "Input device detected: ", " (");
                msg.append(inputDevice.getName()).append(", sources: 0x").append(Integer.toHexString(sources));
                msg.append(" vendor: ").append(inputDevice.getVendorId());
                msg.append(" product: ").append(inputDevice.getProductId()).append(")");
                log(msg.toString());
            }

            return classification;
        }
    }

    /**
     * Appends one line stamped with HH:mm:ss, such as "14:03:07 Input device removed: 5", opening
     * and closing the file on every call and swallowing any failure.
     */
    public final void log(String msg) {
        try {
            Date date = new Date(System.currentTimeMillis());
            SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss");
            String msgDate = timeFormatter.format(date) + " " + msg + "\n";
            FileOutputStream fos = new FileOutputStream(logFile, true);
            try {
                fos.write(msgDate.getBytes());
            } finally {
                fos.close();
            }
        } catch (Exception ignored) {
        }

    }

    public final void removeGamepad(int deviceId) {
        int index = gamepadIds.indexOf(deviceId);
        if (index >= 0) {
            log("Input device removed as a gamepad: " + deviceId);
            // indexOf boxes the id while remove(int) drops by position, so the id value is never
            // taken as an index.
            gamepadIds.remove(index);
            if (gamepadSlots != null) {
                // Clears the slots' last-device reference when it points at this id, then takes
                // this id's vibrator out under the slots' lock and stops it.
                if (gamepadSlots.lastDeviceId == deviceId) {
                    gamepadSlots.lastDeviceId = 0;
                    gamepadSlots.lastDevice = null;
                }
                synchronized (gamepadSlots.lock) {
                    VibratorWrapper vibrator = (VibratorWrapper) gamepadSlots.devicesById.remove(Integer.valueOf(deviceId));
                    if (vibrator != null) {
                        vibrator.cancelVibration();
                    }
                }
            }
            FeralInputDeviceDetectorInterface.nativeInputDeviceRemoved(deviceId);
        }
    }

    public final void removeKeyboard(int deviceId) {
        Integer idObj = deviceId;
        int index = keyboardIds.indexOf(idObj);
        if (index >= 0) {
            log("Input device removed as a keyboard: " + deviceId);
            keyboardIds.remove(index);
            // Unlike the mouse callback, this disconnect callback fires for every keyboard
            // removed, not only the last one.
            if (keyboardListener != null) {
                log("Keyboard disconnection callback triggered");
                FeralGameActivityInterface.nativeOnKeyboardDisconnected();
            }
        }
    }

    public final void removeMouse(int deviceId) {
        Integer idObj = deviceId;
        int index = mouseIds.indexOf(idObj);
        if (index >= 0) {
            log("Input device removed as a mouse: " + deviceId);
            mouseIds.remove(index);
            // Fires only when the last mouse leaves; action 13 runs on the UI thread or is queued
            // before the native disconnect call.
            if (mouseListener != null && mouseIds.isEmpty()) {
                log("Mouse disconnection callback triggered");
                mouseListener.runOnUiThreadOrQueue(true, new ActivityActionTask(mouseListener, 13));
                FeralGameActivityInterface.nativeOnMouseDisconnected();
            }
        }
    }

    public final void refreshDevices() {
        synchronized (DEVICE_LOCK) {
            int[] ids = inputManager.getInputDeviceIds();
            // Every known id starts out as presumed gone, and ids still reported are marked below.
            ArrayList removedDevices = new ArrayList(knownDevices);
            knownDevices.clear();
            for (int id : ids) {
                InputDevice device = inputManager.getInputDevice(id);
                // A device with vendor ID 0 is skipped, so a known one is treated as removed,
                // while a device that returns null is still kept or added.
                if (device == null || device.getVendorId() != 0) {
                    int index = removedDevices.indexOf(id);
                    if (index < 0) {
                        onInputDeviceAdded(id);
                    } else {
                        // -1 marks the id as still present, so the removal loop, which handles
                        // only ids >= 0, skips it.
                        removedDevices.set(index, -1);
                        knownDevices.add(id);
                    }
                }
            }
            for (Object removed : removedDevices) {
                int id = (Integer) removed;
                if (id >= 0) {
                    // A vanished device also leaves its list; removeGamepad reports gamepads itself.
                    removeMouse(id);
                    removeKeyboard(id);
                    if (!gamepadIds.contains(id)) {
                        FeralInputDeviceDetectorInterface.nativeInputDeviceRemoved(id);
                    }
                    removeGamepad(id);
                }
            }
        }
    }

    @Override
    public final boolean isGamepadConnected() {
        return !gamepadIds.isEmpty();
    }

    @Override
    public final boolean isKeyboardConnected() {
        return !keyboardIds.isEmpty();
    }

    @Override
    public final boolean isMouseConnected() {
        return !mouseIds.isEmpty();
    }

    @Override
    public final void onInputDeviceAdded(int deviceId) {
        if (!nativeReady) {
            return;
        }
        synchronized (DEVICE_LOCK) {
            pendingAdds.add(deviceId);
            // The id stays queued while the task is scheduled 250 ms ahead, and change events for
            // it are ignored meanwhile.
            scheduler.schedule(new UiActionTask(deviceId, 1, this), 250L, 0L, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public final void onInputDeviceChanged(int deviceId) {
        if (!nativeReady) {
            return;
        }
        synchronized (DEVICE_LOCK) {
            if (pendingAdds.contains(deviceId)) {
                return;
            }
            // Rescans first, so devices that appeared or vanished are settled before this id is
            // reclassified.
            refreshDevices();
            int type = this.classifyDevice(deviceId);
            // Each list is updated in turn: the matching list adds the id and the other two drop
            // it. A gamepad that now classifies as a mouse therefore leaves gamepadIds and joins
            // mouseIds, while type 0 removes the id from all three.
            if (type == 1) {
                this.addGamepad(deviceId);
            } else {
                this.removeGamepad(deviceId);
            }

            if (type == 2) {
                this.addMouse(deviceId);
            } else {
                this.removeMouse(deviceId);
            }


            if (type == 3) {
                this.addKeyboard(deviceId);
            } else {
                this.removeKeyboard(deviceId);
            }
        }
    }

    @Override
    public final void onInputDeviceRemoved(int deviceId) {
        if (!nativeReady) {
            return;
        }
        synchronized (DEVICE_LOCK) {
            int index = pendingAdds.indexOf(deviceId);
            // A device removed before its delayed add was handled only leaves the queue, and no
            // removal is reported.
            if (index >= 0) {
                pendingAdds.remove(index);
            } else {
                // Otherwise only ids in knownDevices are torn down, and any other id is ignored.
                index = knownDevices.indexOf(deviceId);
                if (index >= 0) {
                    log("Input device removed: " + deviceId);
                    knownDevices.remove(index);
                    this.removeMouse(deviceId);
                    this.removeKeyboard(deviceId);
                    // Mice and keyboards are reported removed here; removeGamepad reports gamepads.
                    if (!gamepadIds.contains(deviceId)) {
                        FeralInputDeviceDetectorInterface.nativeInputDeviceRemoved(deviceId);
                    }
                    this.removeGamepad(deviceId);
                }
            }
        }
    }

    @Override
    public final void setTrackingEnable(boolean enabled) {
        // A request to enable while trackingSuppressed is true, or before native code is ready,
        // leaves tracking false.
        trackingEnabled = enabled && nativeReady && !trackingSuppressed;
        if (nativeReady) {
            // Action 14 is posted whenever native code is ready, whatever the new value.
            DeferredAction action = new DeferredAction(this, 14);
            activity.runOnUiThread(action);
        }
    }
}
