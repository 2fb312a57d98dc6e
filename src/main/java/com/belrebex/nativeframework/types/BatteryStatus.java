package com.belrebex.nativeframework.types;

import android.content.Intent;
import android.os.BatteryManager;

/**
 * Battery state read by the native side: level as a fraction, charging, power-save mode and
 * temperature in tenths of a degree Celsius.
 */
public class BatteryStatus
{
    public final float level;
    public final boolean charging;
    public final boolean powerSaveMode;
    public final int temperature;

    public BatteryStatus(Intent battery, boolean powerSaveMode)
    {
        // A null Intent leaves every value at its default.
        int level = battery != null ? battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int scale = battery != null ? battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;
        int status = battery != null ? battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1) : -1;
        // -1 when level or scale is missing or scale is 0. For example, level 45 with scale 100
        // gives 0.45.
        this.level = level >= 0 && scale > 0 ? level / (float) scale : -1f;
        // A full battery also counts as charging.
        this.charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
        this.powerSaveMode = powerSaveMode;
        // 0 when the extra is missing, which reads as 0 °C rather than absent. A value of 287
        // means 28.7 °C.
        this.temperature = battery != null ? battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) : 0;
    }
}
