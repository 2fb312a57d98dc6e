package com.belrebex.framework;

import tasks.AsyncTaskBase;
import tasks.ResultPair;

import com.google.android.gms.internal.play_billing.zzbt;
import com.google.android.gms.internal.play_billing.zzie;

public final class SyncBillingRequest extends AsyncTaskBase {
    public final X0.c_2 client;

    public SyncBillingRequest(X0.c_2 billingClient) {
        client = billingClient;
    }

    /**
     * Blocks the calling thread until the purchase query or its failure path stores a result in
     * the callback. Interrupts are logged and the wait resumes, so this only returns once a result
     * exists.
     */
    public final ResultPair awaitResult() {
        final SkuDetailsCallback skuDetailsCallback = new SkuDetailsCallback(null);
        X0.c_2 billingClient = client;
        // Start the purchase query; if it could not be scheduled, deliver a failed result straight away
        if (X0.c_2.H(new X0.r_2(billingClient, skuDetailsCallback), 30000L, new X0.p_2(billingClient, skuDetailsCallback, 1), billingClient.T(), billingClient.G()) == null) {
            X0.g failure = billingClient.W();
            billingClient.b0(9, failure, zzie.MISSING_RESULT_FROM_EXECUTE_ASYNC);
            skuDetailsCallback.onResult(failure, zzbt.zzk());
        }
        synchronized(skuDetailsCallback.lock) {
            while(true) {
                try {
                    // The loop guards against spurious wakeups and against a result that was set
                    // before the wait began.
                    while(skuDetailsCallback.result == null) {
                        skuDetailsCallback.lock.wait();
                    }
                    return skuDetailsCallback.result;
                }
                catch(InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
