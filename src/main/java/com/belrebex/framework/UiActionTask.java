/*
 * Performs deferred work for three kinds of owner, chosen by kind: BillingManager dialog answers,
 * InputDeviceMonitor device additions and LicenseCallback dialogs. Each case casts owner to its
 * own type and reads param as a button choice, a device id or a dialog key.
 */
package com.belrebex.framework;

import android.app.AlertDialog;
import android.content.Context;
import android.view.ContextThemeWrapper;

/**
 * Runnable that dispatches on kind: 0 answers the backup dialog, 1 adds a queued input device,
 * anything else shows a license dialog.
 */
public final class UiActionTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final int param;

    /**
     * The constructor arguments come in the order param, kind, owner, which differs from the field
     * order.
     */
    public UiActionTask(int param, int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
        this.param = param;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                BillingManager billing = (BillingManager) this.owner;
                int choice = this.param;
                // Runs under BillingManager.LOCK and only while the manager is not released;
                // choice 1 maps to onBillingSetup(1) and every other choice to onBillingSetup(2).
                synchronized (BillingManager.LOCK) {
                    if (!billing.released) {
                        int state = 2;
                        if (choice == 1) state = 1;
                        billing.onBillingSetup(state);
                    }
                }
                return;
            case 1:
                InputDeviceMonitor monitor = (InputDeviceMonitor) this.owner;
                int deviceId = this.param;
                synchronized (InputDeviceMonitor.DEVICE_LOCK) {
                    // A device is taken on only if it is queued and not yet known. A
                    // classifyDevice result of 1, 2 or 3 marks it known and adds it as a gamepad,
                    // mouse or keyboard; any other result leaves it unknown.
                    if (monitor.pendingAdds.contains(deviceId) && !monitor.knownDevices.contains(deviceId)) {
                        switch (monitor.classifyDevice(deviceId)) {
                            case 1:
                                monitor.knownDevices.add(deviceId);
                                monitor.addGamepad(deviceId);
                                break;
                            case 2:
                                monitor.knownDevices.add(deviceId);
                                monitor.addMouse(deviceId);
                                break;
                            case 3:
                                monitor.knownDevices.add(deviceId);
                                monitor.addKeyboard(deviceId);
                                break;
                        }
                    }
                    // The id leaves pendingAdds whatever the outcome, so an unclassified device is
                    // not retried by this task. indexOf followed by remove(int) removes the first
                    // occurrence by its position.
                    int idx = monitor.pendingAdds.indexOf(deviceId);
                    if (idx >= 0) {
                        monitor.pendingAdds.remove(idx);
                    }
                }
                return;
            default:
                LicenseCallback lc = (LicenseCallback) this.owner;
                int key = this.param;
                // The dialog context is taken from the callback's target, which is cast to
                // AlertContext.
                Context activity = ((AlertContext) lc.target).context;

                // Keys 1 and 0 each get a non-cancelable dialog with a message, a title, a
                // positive button and a negative button; any other key gets only the neutral
                // button below. Each button passes its own index, 0 to 4, to DialogButtonListener.
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, 2131755411));
                if (key != 0) {
                    if (key == 1) {
                        builder.setMessage(activity.getResources().getString(2131689529))
                                .setTitle(activity.getResources().getString(2131689525))
                                .setCancelable(false)
                                .setPositiveButton(activity.getResources().getString(2131689528), new DialogButtonListener(lc, 0))
                                .setNegativeButton(activity.getResources().getString(2131690447), new DialogButtonListener(lc, 1));
                    }
                } else {
                    builder.setMessage(activity.getResources().getString(2131689526))
                            .setTitle(activity.getResources().getString(2131689527))
                            .setCancelable(false)
                            .setPositiveButton(activity.getResources().getString(2131690481), new DialogButtonListener(lc, 2))
                            .setNegativeButton(activity.getResources().getString(2131690447), new DialogButtonListener(lc, 3));
                }
                // The neutral button, index 4, is added for every key.
                builder.setNeutralButton(activity.getResources().getString(2131691936), new DialogButtonListener(lc, 4));
                builder.show();
                return;
        }
    }
}
