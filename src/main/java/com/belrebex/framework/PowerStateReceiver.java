/*
 * Broadcast receiver whose mode picks what it records on the activity. Mode 0 stores the latest
 * battery intent; any other mode stores the power-save intent and rereads power-save mode from
 * PowerManager.
 */
package com.belrebex.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public final class PowerStateReceiver extends BroadcastReceiver {
    public final int mode;
    public PowerStateReceiver(GameActivityBase gameActivityBase, int mode) {
        this.mode = mode;
        activity = gameActivityBase;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (this.mode) {
            case 0:
                this.activity.batteryIntent = intent;
                return;
            default:
                activity.powerSaveIntent = intent;
                PowerManager powerManager = (PowerManager)activity.getSystemService(Context.POWER_SERVICE);
                // Reset first, so a missing PowerManager leaves powerSaveMode false.
                activity.powerSaveMode = false;
                if (powerManager != null) {
                    if (powerManager.isPowerSaveMode())
                        activity.powerSaveMode = true;
                }
                return;
        }
    }

    public final GameActivityBase activity;
}
