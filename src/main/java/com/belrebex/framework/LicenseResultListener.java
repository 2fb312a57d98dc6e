package com.belrebex.framework;

import com.android.vending.licensing.ILicenseResultListener;

/**
 * Receives the licensing service's answer for one check and verifies it on the checker's handler
 * thread; with no answer in time, timeout treats the check as a retry answer (2584).
 */
public final class LicenseResultListener implements ILicenseResultListener {
    public final AlertContext alertContext;
    public final LicenseResponseHandler responseHandler;
    public final Runnable timeout;

    public LicenseResultListener(AlertContext alertContext, LicenseResponseHandler responseHandler) {
        this.alertContext = alertContext;
        this.responseHandler = responseHandler;
        // Runs when no answer arrives in time. It records a retry answer and then ends this check
        // through finishCheck.
        this.timeout = () -> {
            responseHandler.handleResponse(2584, null);
            AlertContext.finishCheck(alertContext, responseHandler);
        };
    }

    @Override
    public void verifyLicense(int responseCode, String signedData, String signature) {
        // Hands the answer to the checker's handler thread, so verification never runs on the
        // thread the service calls back on.
        alertContext.handler.post(new LicenseResponseTask(this, responseCode, signedData, signature));
    }
}
