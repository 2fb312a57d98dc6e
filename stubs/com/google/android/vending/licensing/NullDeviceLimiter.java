// Stand-in for the Play Licensing library's (LVL) NullDeviceLimiter: places no limit on devices, so every
// device gets the project's "licensed" policy code.
package com.google.android.vending.licensing;

public class NullDeviceLimiter {
    private static final int LICENSED = 21047;

    public int isDeviceAllowed(String userId) {
        return LICENSED;
    }
}
