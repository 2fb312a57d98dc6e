/*
 * When the timer fires, this finishes the purchase for its sku if the billing service, fetched
 * through the owner runnable, no longer finds that purchase or finds it in state 0.
 */
package com.belrebex.framework;

import app.runnables.InsetsRunnable;

import com.android.billingclient.api.Purchase;

import java.util.TimerTask;

public final class PurchaseRetryTask extends TimerTask {
    public final InsetsRunnable owner;
    public final String sku;

    public PurchaseRetryTask(InsetsRunnable insetsRunnable, String skuName) {
        owner = insetsRunnable;
        sku = skuName;
    }

    @Override
    public final void run() {
        InsetsRunnable insetsRunnable = owner;
        BillingService billingManager = (BillingService) insetsRunnable.getArg3();
        String purchaseSku = sku;
        Purchase purchaseFromSku = billingManager.findPurchase(purchaseSku);
        if(purchaseFromSku == null || purchaseFromSku.getPurchaseState() == 0) {
            ((BillingService) insetsRunnable.getArg3()).finishPurchase(purchaseSku);
        }
    }
}
