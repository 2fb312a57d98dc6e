package com.belrebex.framework;

import com.android.billingclient.api.AcknowledgePurchaseParams;

/**
 * Acknowledges one purchase by its token; the outcome arrives in TaskContinuation with the sku
 * (accountId) and the token (profileId).
 */
public final class AcknowledgePurchaseTask extends PendingAction {
    public final BillingService client;
    public final FeralBillingClientAPI.Purchase purchase;
    public final String accountId;
    public final String profileId;

    public AcknowledgePurchaseTask(BillingService client, FeralBillingClientAPI.Purchase purchase, String accountId, String profileId) {
        this.client = client;
        this.purchase = purchase;
        this.accountId = accountId;
        this.profileId = profileId;
    }

    @Override
    public final boolean execute() {
        FeralBillingClientAPI.Purchase purchase = this.purchase;

        BillingService.firstSku(purchase);
        purchase.getOrderId();
        String purchaseToken = purchase.getPurchaseToken();
        // A purchase with no token cannot be acknowledged, so it throws instead of sending an
        // empty request.
        if (purchaseToken == null) {
            throw new IllegalArgumentException("Purchase token must be set");
        } else {
            AcknowledgePurchaseParams builder = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
            SyncBillingRequest request = this.client.purchaseQuery;
            TaskContinuation callback = new TaskContinuation(this, accountId, profileId, purchase);
            request.client.acknowledgePurchase(builder, callback);
            // Returns true once the request is sent; the answer comes back asynchronously.
            return true;
        }
    }
}
