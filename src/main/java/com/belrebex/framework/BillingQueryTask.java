package com.belrebex.framework;

import billingapi.BillingResult;
import billingapi.ProductItem;
import billingapi.ProductListBuilder;
import billingsupport.ProductSpecBuilder;
import billingsupport.ResultPair;

import com.google.android.gms.internal.play_billing.zzbt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * PendingAction for billing queries: mode 0 checks readiness, mode 1 starts a product details
 * query, other modes handle purchases already returned.
 */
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
                return this.client.ready.get();
            case 1:
                ArrayList<ProductItem> items = new ArrayList<>();
                ArrayList<String> productIds = new ArrayList<>();
                BillingService svc = this.client;

                // Ids come from svc.skus; the local list made above is replaced and never used.
                productIds = svc.skus;

                ArrayList<String> types = new ArrayList<>();
                types.clear();
                types.add("inapp");
                items.clear();

                for (int index = 0; index < productIds.size(); ++index) {
                    ProductSpecBuilder specBuilder = new ProductSpecBuilder(3);

                    String id = productIds.get(index);
                    // Each id takes the type at its index, or the last type when the list is
                    // shorter, so with one type every product is "inapp".
                    String type = types.get(Math.min(index, types.size() - 1));

                    if ("first_party".equals(type)) {
                        throw new IllegalArgumentException("Serialized doc id must be provided for first party products.");
                    } else if (id == null) {
                        throw new IllegalArgumentException("Product id must be provided.");
                    } else if (type == null) {
                        throw new IllegalArgumentException("Product type must be provided.");
                    } else {
                        specBuilder.id = id;
                        specBuilder.type = type;
                        ProductItem prodItem = new ProductItem(specBuilder);
                        items.add(prodItem);
                    }
                }

                ProductListBuilder prodListBuilder = new ProductListBuilder();
                if (items.isEmpty()) {
                    throw new IllegalArgumentException("Product list cannot be empty.");
                }

                HashSet<String> seenTypes = new HashSet<>();
                Iterator it = items.iterator();

                while (it.hasNext()) {
                    ProductItem prodItem = (ProductItem) it.next();
                    // "play_pass_subs" products are left out of the type check, so they may mix
                    // with one other type.
                    if (!"play_pass_subs".equals(prodItem.type)) {
                        seenTypes.add(prodItem.type);
                    }
                }

                if (seenTypes.size() > 1) {
                    throw new IllegalArgumentException("All products should be of the same product type.");
                }

                prodListBuilder.products = zzbt.zzj(items);
                if (prodListBuilder.products == null) {
                    throw new IllegalArgumentException("Product list must be set to a non empty list.");
                }

                ProductListBuilder prodBuilder = new ProductListBuilder();
                prodBuilder.products = prodListBuilder.products;

                SyncBillingRequest request = svc.purchaseQuery;
                SkuDetailsCallback cb = new SkuDetailsCallback(svc);
                request.client.queryProductDetailsAsync(prodBuilder, cb);
                // Returns false; the query finishes later in SkuDetailsCallback.
                return done;
            default:
                BillingService svcd = this.client;
                // Waits for the purchase query, and passes purchases on only for result code 0
                // with a non-empty list; it reports done either way.
                ResultPair result = svcd.purchaseQuery.awaitResult();
                ArrayList purchases = (ArrayList) result.purchases;
                BillingResult res = (BillingResult) result.billingResult;
                if (res.code == 0 && purchases != null && !purchases.isEmpty()) {
                    BillingService.handlePurchases(svcd, res, purchases, true);
                }
                return true;
        }
    }
}
