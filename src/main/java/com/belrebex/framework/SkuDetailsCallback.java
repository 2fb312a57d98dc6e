package com.belrebex.framework;

import tasks.ResultPair;

import com.belrebex.nativeframework.FeralBillingClientAPIInterface;
import com.belrebex.nativeframework.FeralGoogleBillingServicesInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Receives product details and purchase query results. The purchase result is handed across
 * threads through lock and result.
 */
public final class SkuDetailsCallback extends FeralBillingClientAPIInterface {
    public ResultPair result;
    public final Object lock = new Object();
    public final BillingManager owner;

    public SkuDetailsCallback(BillingManager owner) {
        super(0);
        this.owner = owner;
    }

    /**
     * Replaces the cached product map only on a zero response code. On failure the existing map is
     * kept and null is passed to native code.
     */
    public final void onSkuDetailsResponse(X0.g code, ResultPair pair) {
        List<X0.j_2> details = (List<X0.j_2>) pair.first;
        List<FeralBillingClientAPI.SkuDetails> detailsList = new ArrayList();
        for(X0.j_2 detail : details) {
            FeralBillingClientAPI.SkuDetails item = new FeralBillingClientAPI.SkuDetails(detail);
            detailsList.add(item);
        }

        HashMap<String, FeralBillingClientAPI.SkuDetails> skusMap = owner.skuDetails;
        BillingManager.logResult(code);
        boolean success = code.a == 0;
        FeralBillingClientAPI.SkuDetails[] skusArray = null;

        if(success) {
            skusMap.clear();
            for(FeralBillingClientAPI.SkuDetails productDetails : detailsList) {
                skusMap.put(productDetails.productDetails.c, productDetails);
            }

            skusArray = detailsList.toArray(new FeralBillingClientAPI.SkuDetails[0]);
        }

        // Always called, even on failure, so native code receives a null array when the query did
        // not succeed.
        FeralGoogleBillingServicesInterface.nativeProductDetails(skusArray);

        owner.postStatus(100, null);
        owner.scheduleJobs();
    }

    /**
     * Publishes the result under the lock so that awaitResult sees it and wakes up.
     */
    public final void onResult(X0.g code, List purchases) {
        synchronized(lock) {
            result = new ResultPair(code, purchases);
            lock.notify();
        }
    }
}
