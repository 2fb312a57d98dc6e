/*
 * Forwards each system thermal status change straight to the native layer as its integer status.
 */
package com.belrebex.framework;

import android.os.PowerManager;

import com.belrebex.nativeframework.FeralThermalStateHandlerInterface;

public final class ThermalStateHandler extends FeralThermalStateHandlerInterface
        implements PowerManager.OnThermalStatusChangedListener {
    @Override
    public final void onThermalStatusChanged(int thermalStatus) {
        FeralThermalStateHandlerInterface.nativeThermalStatusChanged(thermalStatus);
    }

    public ThermalStateHandler() {
        super(0);
    }
}
