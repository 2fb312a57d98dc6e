/*
 * Turns a license server reply into a checker callback. handleResponse lets the validator process
 * the response code and data. It then calls allow or dontAllow with that same code, depending on
 * the validator's allowAccess verdict. denyAccess skips the validator and reports the fixed code
 * 8119.
 */
package com.belrebex.framework;

import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.NullDeviceLimiter;
import com.google.android.vending.licensing.ResponseData;

public final class LicenseResponseHandler {
    public final LicenseValidator validator;
    public final LicenseCheckerCallback callback;
    public final NullDeviceLimiter deviceLimiter;
    public final String deviceId;
    public final String packageName;
    public final int nonce;

    public LicenseResponseHandler(
            final LicenseValidator _validator,
            final NullDeviceLimiter _deviceLimiter,
            final LicenseCheckerCallback _callback,
            final int _nonce,
            final String _packageName,
            final String _deviceId
    ) {
        validator = _validator;
        deviceLimiter = _deviceLimiter;
        callback = _callback;
        nonce = _nonce;
        packageName = _packageName;
        deviceId = _deviceId;
    }

    public final void denyAccess() {
        callback.dontAllow(8119);
    }

    public final void handleResponse(final int response, final ResponseData rawData) {
        validator.processServerResponse(response, rawData);

        // The verdict reads the validator's state after processServerResponse, so these two calls
        // must stay in this order or the previous reply would decide access.
        if (validator.allowAccess()) {
            callback.allow(response);
        } else {
            callback.dontAllow(response);
        }
    }
}
