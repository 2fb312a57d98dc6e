/*
 * Runs one purchase flow for a sku against BillingService. Before the launch, it stores the
 * product id and itself on the service and queues the progress dialog on the UI thread. A launch
 * that does not return code 0 is reported through completePurchase with the mapped response code.
 */
package com.belrebex.framework;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;

import java.util.Collections;
import java.util.HashMap;

/**
 * Starts the purchase flow for one sku, reporting failure to BillingService through completePurchase.
 */
public final class SkuPurchaseTask extends PendingAction {
    public final BillingService client;
    public final String sku;

    public SkuPurchaseTask(BillingService client, String sku) {
        this.client = client;
        this.sku = sku;
    }

    @Override
    public final boolean execute() {
        BillingService svc = this.client;
        GameActivityBase act = svc.activity;
        HashMap<String, FeralBillingClientAPI.SkuDetails> details = svc.skuDetails;

        // A closing service fails the purchase with code 2, and a sku with no loaded details fails
        // with code 1; both cases end the task at once.
        if (svc.closing) {
            svc.completePurchase(2, this.sku);
            return true;
        } else {
            FeralBillingClientAPI.SkuDetails skuDetails = details.get(this.sku);
            if (skuDetails == null) {
                svc.completePurchase(1, this.sku);
                return true;
            } else {
                ProductDetails productDetails = skuDetails.product;
                // pendingSku and purchaseTask are set on the service before the billing flow is
                // launched.
                svc.pendingSku = productDetails.getProductId();
                svc.purchaseTask = this;
                // CallbackTask kind 1 with value 0 shows the progress dialog with its default
                // message and no left button, because its callbacks argument is null.
                act.runOnUiThreadOrQueue(true, new CallbackTask(svc, 0, null, 1));
                BillingFlowParams.ProductDetailsParams.Builder paramBuilder = BillingFlowParams.ProductDetailsParams.newBuilder();
                paramBuilder.setProductDetails(productDetails);

                String offerToken;
                // An offer token is attached only when the product has one-time purchase offer
                // details and that offer has a token.
                if (productDetails.getOneTimePurchaseOfferDetails() != null) {
                    offerToken = productDetails.getOneTimePurchaseOfferDetails().getOfferToken();
                    if (offerToken != null) {
                        paramBuilder.setOfferToken(offerToken);
                    }
                }

                BillingFlowParams flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(paramBuilder.build()))
                        .setObfuscatedAccountId(svc.obfuscatedAccountId).build();

                SyncBillingRequest billing = svc.purchaseQuery;
                BillingResult result = billing.client.launchBillingFlow(act, flowParams);
                int code = result.getResponseCode();
                BillingService.describe(result);

                // Code 0 means the flow launched: nothing is reported here and false is returned.
                // Any other code is mapped, reported at once, and true is returned.
                boolean failed = code != 0;
                if (failed) svc.completePurchase(BillingService.mapResponseCode(svc, code), this.sku);
                return failed;
            }
        }
    }
}
