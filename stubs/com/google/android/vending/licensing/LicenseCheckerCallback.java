// Stand-in for the Play Licensing library's (LVL) LicenseCheckerCallback: receives the outcome of a licence check.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
