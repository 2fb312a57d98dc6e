package com.belrebex.framework;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.ResponseData;

/**
 * The licence policy. Codes: 21047 licensed, 2584 retry, 8119 not licensed. Access is allowed for a
 * licensed or retry answer while it is still valid or retries remain. The last answer is stored in
 * preferences through the obfuscator and read back at the next start.
 */
public final class LicenseValidator {
    /** How long a licensed answer stays valid. */
    private static final long VALIDITY_MILLIS = 60000L;

    public int lastResponse;
    public long validUntil;
    public long retryCount;
    /** Nothing sets a retry allowance, so it stays 0. */
    public long maxRetries;
    private final SharedPreferences prefs;
    private final AESObfuscator obfuscator;

    public LicenseValidator(GameActivityBase activity, AESObfuscator obfuscator) {
        this.prefs = activity.getSharedPreferences("LicencePolicy", Context.MODE_PRIVATE);
        this.obfuscator = obfuscator;
        // With nothing stored, the first start counts as a retry answer, with validity and retry
        // count at 0.
        lastResponse = (int) read("lastResponse", 2584);
        validUntil = read("validUntil", 0);
        retryCount = read("retryCount", 0);
    }

    private long read(String key, long fallback) {
        try {
            String value = obfuscator.unobfuscate(prefs.getString(key, null), key);
            return value == null ? fallback : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public void processServerResponse(int response, ResponseData data) {
        // Retry answers count up, and any other answer resets the count to 0.
        retryCount = response == 2584 ? retryCount + 1 : 0;
        if (response == 21047) {
            // Only a licensed answer extends validity: an answer at time t stays valid until t +
            // 60000 ms. Other answers keep the old limit.
            validUntil = System.currentTimeMillis() + VALIDITY_MILLIS;
        }
        lastResponse = response;
        prefs.edit().putString("lastResponse", obfuscator.obfuscate(String.valueOf(lastResponse), "lastResponse"))
                .putString("validUntil", obfuscator.obfuscate(String.valueOf(validUntil), "validUntil"))
                .putString("retryCount", obfuscator.obfuscate(String.valueOf(retryCount), "retryCount")).apply();
    }

    public boolean allowAccess() {
        long now = System.currentTimeMillis();
        // A retry answer does not extend validUntil, so with maxRetries at 0 it allows access only
        // until the last licensed answer expires.
        return (lastResponse == 2584 || lastResponse == 21047) && (now <= validUntil || retryCount < maxRetries);
    }
}
