/*
 * Finds a held purchase by sku and asks the billing client to consume it, or reports failure to
 * native code at once. The scan over BillingService.purchased leaves s as the matching token or as
 * null, and that value alone decides which branch follows.
 */
package com.belrebex.framework;

import app.drive.TaskStep;

import com.android.billingclient.api.ConsumeParams;
import com.belrebex.nativeframework.FeralGoogleBillingServicesInterface;

import java.util.ArrayList;

/**
 * Consumes the purchase whose first sku equals orderId (the sku), optionally also needing a matching token.
 */
public final class ConsumePurchaseTask extends PendingAction {
    public final BillingService client;
    public final String orderId;
    public final String expectedToken;

    public ConsumePurchaseTask(BillingService client, String orderId, String expectedToken) {
        this.client = client;
        this.orderId = orderId;
        this.expectedToken = expectedToken;
    }

    @Override
    public final boolean execute() {
        BillingService svc = this.client;
        ArrayList purchases = svc.purchased;
        int size = purchases.size();
        int i = 0;
        String orderId;
        String s;
        // s ends up null only when the list runs out. Example: with purchases [A(sku x, t1), B(sku
        // x, t2)] and expectedToken t2, A is skipped and the loop stops at B with s = t2; with a
        // null expectedToken it stops at A with s = t1.
        while (true) {
            orderId = this.orderId;
            if (i >= size) {
                s = null;
                break;
            }
            FeralBillingClientAPI.Purchase purchase = (FeralBillingClientAPI.Purchase) purchases.get(i);
            i++;
            s = purchase.getPurchaseToken();
            // On a sku mismatch the loop goes on; with a null expectedToken the first profile
            // match is used.
            if (!BillingService.firstSku(purchase).equals(orderId)) {
                continue;
            }
            String expected = this.expectedToken;
            if (expected == null || expected.equals(s)) {
                break;
            }
        }

        if (s != null) {
            ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(s).build();
            SyncBillingRequest request = svc.purchaseQuery;
            // The TaskStep callback carries kind 5, the sku and this task, and receives the
            // consume result. False is returned because the consume is still in flight.
            TaskStep callback = new TaskStep(this, 5, orderId, this);
            request.client.consumeAsync(params, callback);
            return false;
        } else {
            // When nothing matches, native code is told at once that consuming this sku failed,
            // with a null token, and the task returns true.
            FeralGoogleBillingServicesInterface.nativeConsumePurchaseCompleted(orderId, null, false);
            return true;
        }
    }
}
