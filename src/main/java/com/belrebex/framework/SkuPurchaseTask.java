package com.belrebex.framework;

import android.text.TextUtils;

import billingapi.BillingFlowParamsBuilder;
import billingapi.BillingResult;
import billingapi.ProductDetails;
import billingapi.ProductDetailsParams;
import billingsupport.ProductDetailsParamsBuilder;
import common.UpdateParamsBuilder;

import com.google.android.gms.internal.play_billing.zzbg;
import com.google.android.gms.internal.play_billing.zzbt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Starts the purchase flow for one sku, reporting failure to BillingService through notifyResult.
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
        HashMap<String, FeralBillingClientAPI$SkuDetails> details = (HashMap) svc.skuDetailsMap;

        // A closed service reports code 2 and a sku with no fetched details reports code 1; both
        // end the task.
        if (svc.closed) {
            svc.notifyResult(2, this.sku);
            return true;
        } else {
            details.isEmpty();

            FeralBillingClientAPI$SkuDetails skuDetails = (FeralBillingClientAPI$SkuDetails) details.get(this.sku);
            if (skuDetails == null) {
                svc.notifyResult(1, this.sku);
                return true;
            } else {
                ProductDetails productDetails = skuDetails.product;
                // The sku and this task are stored before the flow starts so the purchase result
                // can be matched back to them.
                svc.pendingSku = productDetails.productId;
                svc.pendingTask = this;
                // Shows the progress dialog with the default message; kind 1 with value 0 picks
                // the fallback text.
                act.runOnUiThreadOrQueue(true, new CallbackTask(svc, 0, (Object) null, 1));
                ProductDetailsParamsBuilder paramBuilder = new ProductDetailsParamsBuilder();
                paramBuilder.product = productDetails;

                String offerToken;
                // The offer token is set only when the product has one, and is left unset
                // otherwise.
                if (productDetails.getOfferDetails() != null) {
                    offerToken = productDetails.getOfferDetails().offerToken;
                    if (offerToken != null) {
                        paramBuilder.offerToken = offerToken;
                    }
                }

                zzbg.zzc((ProductDetails) paramBuilder.product, "ProductDetails is required for constructing ProductDetailsParams.");
                ArrayList<ProductDetailsParams> paramList = new ArrayList(Collections.singletonList(new ProductDetailsParams(paramBuilder)));
                String accountId = svc.accountId;
                boolean empty = paramList.isEmpty();

                ProductDetailsParams param;
                Iterator it;
                if (empty) {
                    throw new IllegalArgumentException("Details of the products must be provided.");
                } else {
                    for (it = paramList.iterator(); it.hasNext();) {
                        param = (ProductDetailsParams) it.next();
                        if (param == null) {
                            throw new IllegalArgumentException("ProductDetailsParams cannot be null.");
                        }
                    }

                    BillingFlowParamsBuilder flowBuilder = new BillingFlowParamsBuilder();
                    // hasPackageName is true only if the first product's JSON has a non-empty
                    // "packageName".
                    flowBuilder.hasPackageName = !empty && !((ProductDetailsParams) paramList.get(0)).product.json.optString("packageName").isEmpty();
                    flowBuilder.accountId = accountId;
                    // Both strings are null, so the old-purchase conflict check always passes.
                    boolean isUpdate = !TextUtils.isEmpty((CharSequence) null) || !TextUtils.isEmpty((CharSequence) null);
                    boolean isEmpty = TextUtils.isEmpty((CharSequence) null);
                    if (isUpdate && !isEmpty) {
                        throw new IllegalArgumentException("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.");
                    }

                    flowBuilder.updateParams = new UpdateParamsBuilder(8);
                    flowBuilder.extras = new ArrayList();
                    flowBuilder.productList = zzbt.zzj(paramList);

                    SyncBillingRequest billing = svc.purchaseQuery;
                    BillingResult result = billing.client.launchBillingFlow(act, flowBuilder);
                    int code = result.code;
                    BillingService.checkResult(result);

                    // A non-zero code is mapped to an error code and reported, and the task ends;
                    // on success it stays open for the purchase result.
                    boolean failed = code != 0;
                    if (failed) svc.notifyResult(BillingService.toErrorCode(svc, code), this.sku);
                    return failed;
                }
            }
        }
    }
}
