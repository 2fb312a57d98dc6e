package com.belrebex.framework;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.ResponseData;

/**
 * The licence policy. Codes: 21047 licensed, 2584 retry, 8119 not licensed. Access is allowed for a
 * licensed or retry answer while it is still valid or retries remain.
 */
public final class LicenseValidator {
    /** How long a licensed answer stays valid. */
    private static final long VALIDITY_MILLIS = 60000L;

    public int lastResponse = 2584;
    public long validUntil;
    public long retryCount;
    public long maxRetries;

    /** The answer is kept in memory only, so the obfuscator that would store it is not used. */
    public LicenseValidator(GameActivityBase activity, AESObfuscator obfuscator) {
    }

    public void processServerResponse(int response, ResponseData data) {
        retryCount = response == 2584 ? retryCount + 1 : 0;
        if (response == 21047) {
            validUntil = System.currentTimeMillis() + VALIDITY_MILLIS;
        }
        lastResponse = response;
    }

    public boolean allowAccess() {
        long now = System.currentTimeMillis();
        return (lastResponse == 2584 || lastResponse == 21047) && (now <= validUntil || retryCount < maxRetries);
    }
}
