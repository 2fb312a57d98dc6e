// Stand-in for Google Play's licensing service callback interface (com.android.vending.licensing.ILicenseResultListener).
package com.android.vending.licensing;

public interface ILicenseResultListener {
    void verifyLicense(int responseCode, String signedData, String signature);
}
