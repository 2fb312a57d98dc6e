// Stand-in for the Play Licensing library's (LVL) AESObfuscator: holds the salt, package and device id
// a stored licence answer would be obfuscated with. The project only constructs it.
package com.google.android.vending.licensing;

public class AESObfuscator {
    private final byte[] salt;
    private final String packageName;
    private final String deviceId;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        this.salt = salt;
        this.packageName = applicationId;
        this.deviceId = deviceId;
    }
}
