/*
 * Wraps one purchase acknowledgement as a PendingAction. execute builds acknowledge parameters
 * from the purchase's own token and passes them to the billing client held in the service's
 * purchaseQuery. The callback is a TaskContinuation that carries this task, the sku, the stored
 * token and the purchase.
 */
package com.belrebex.framework;

import com.android.billingclient.api.AcknowledgePurchaseParams;

/**
 * Acknowledges one purchase by its token; the outcome arrives in TaskContinuation with the sku
 * and the token.
 */
public final class AcknowledgePurchaseTask extends PendingAction {
    public final BillingService client;
    public final FeralBillingClientAPI.Purchase purchase;
    public final String sku;
    public final String token;

    public AcknowledgePurchaseTask(BillingService client, FeralBillingClientAPI.Purchase purchase, String sku, String token) {
        this.client = client;
        this.purchase = purchase;
        this.sku = sku;
        this.token = token;
    }

    @Override
    public final boolean execute() {
        BillingService.firstSku(purchase);
        purchase.getOrderId();
        String purchaseToken = purchase.getPurchaseToken();
        // The token used is read from the purchase object, not from the token field, and a null
        // one throws before any request is made.
        if (purchaseToken == null) {
            throw new IllegalArgumentException("Purchase token must be set");
        } else {
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
            SyncBillingRequest request = this.client.purchaseQuery;
            TaskContinuation callback = new TaskContinuation(this, sku, token, purchase);
            request.client.acknowledgePurchase(params, callback);
            // True is returned as soon as the request is issued; the acknowledge outcome comes
            // later through the callback.
            return true;
        }
    }
}
