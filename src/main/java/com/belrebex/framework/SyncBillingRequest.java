/*
 * Runs an in-app purchase query on the billing client and turns its callback into a blocking call
 * that returns the callback's result pair.
 */
package com.belrebex.framework;

import tasks.AsyncTaskBase;
import android.util.Pair;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.QueryPurchasesParams;

public final class SyncBillingRequest extends AsyncTaskBase {
    public final BillingClient client;

    public SyncBillingRequest(BillingClient billingClient) {
        client = billingClient;
    }

    public final Pair awaitResult() {
        final FeralBillingClientAPI callback = new FeralBillingClientAPI(null);
        // Start the purchase query; the answer arrives in the callback, which wakes the wait below
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(), callback);
        synchronized(callback.lock) {
            while(true) {
                try {
                    // The loop guards against spurious wakeups. An interrupt is printed and the
                    // wait resumes, so the call returns only once a result exists.
                    while(callback.result == null) {
                        callback.lock.wait();
                    }
                    return callback.result;
                }
                catch(InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
