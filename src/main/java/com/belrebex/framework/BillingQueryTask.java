/*
 * PendingAction that uses the billing client in one of three modes fixed at construction. Mode 0
 * only reports whether native code has loaded. Mode 1 sends a product-details query for every
 * allowed sku. Any other mode takes a purchase-query result and passes a successful, non-empty
 * purchase list to BillingService.handlePurchases.
 */
package com.belrebex.framework;

import android.util.Pair;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;

public final class BillingQueryTask extends PendingAction {
    public final int mode;
    public final BillingService client;

    public BillingQueryTask(BillingService client, int kind) {
        this.mode = kind;
        this.client = client;
    }

    @Override
    public final boolean execute() {
        boolean done = false;
        switch (mode) {
            case 0:
                return this.client.nativeLoaded.get();
            case 1:
                ArrayList<QueryProductDetailsParams.Product> items = new ArrayList<>();
                ArrayList<String> productIds = new ArrayList<>();

                // Ids come from client.allowedSkus; the local list made above is replaced and never used.
                productIds = client.allowedSkus;

                ArrayList<String> types = new ArrayList<>();
                types.add("inapp");

                // Each id takes the type at its own index, capped at the last entry. Because the
                // list holds only inapp, every product is queried as inapp; for example, three ids
                // all use type index 0.
                for (int index = 0; index < productIds.size(); ++index) {
                    String id = productIds.get(index);
                    String type = types.get(Math.min(index, types.size() - 1));
                    items.add(QueryProductDetailsParams.Product.newBuilder().setProductId(id).setProductType(type).build());
                }

                QueryProductDetailsParams prodBuilder = QueryProductDetailsParams.newBuilder().setProductList(items).build();

                SyncBillingRequest request = client.purchaseQuery;
                FeralBillingClientAPI cb = new FeralBillingClientAPI(client);
                request.client.queryProductDetailsAsync(prodBuilder, cb);
                // Returns false; the query finishes later in FeralBillingClientAPI.
                return done;
            default:
                // awaitResult pairs a BillingResult with a purchase list. Only response code 0
                // with at least one purchase is handled, and true is passed as the last argument.
                Pair result = client.purchaseQuery.awaitResult();
                ArrayList purchases = (ArrayList) result.second;
                BillingResult res = (BillingResult) result.first;
                if (res.getResponseCode() == 0 && purchases != null && !purchases.isEmpty()) {
                    BillingService.handlePurchases(client, res, purchases, true);
                }
                // Returns true whether or not any purchases were handled.
                return true;
        }
    }
}
