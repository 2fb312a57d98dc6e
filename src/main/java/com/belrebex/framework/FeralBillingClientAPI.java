package com.belrebex.framework;

import android.util.Pair;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.belrebex.nativeframework.FeralBillingClientAPIInterface;
import com.belrebex.nativeframework.FeralGoogleBillingServicesInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * Receives product details and purchase query results. The purchase result is handed across
 * threads through lock and result.
 */
public final class FeralBillingClientAPI extends FeralBillingClientAPIInterface implements ProductDetailsResponseListener, PurchasesResponseListener {
    /**
     * Written only under lock here. Each answer replaces the last, so an unread earlier result is
     * lost.
     */
    public Pair result;
    public final Object lock = new Object();
    public final BillingService owner;

    public FeralBillingClientAPI(BillingService owner) {
        super(0);
        this.owner = owner;
    }

    /**
     * Replaces the cached product map only on a zero response code. On failure the existing map is
     * kept and null is passed to native code.
     */
    public final void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult detailsResult) {
        List<ProductDetails> details = detailsResult.getProductDetailsList();
        List<FeralBillingClientAPI.SkuDetails> detailsList = new ArrayList();
        for(ProductDetails detail : details) {
            FeralBillingClientAPI.SkuDetails item = new FeralBillingClientAPI.SkuDetails(detail);
            detailsList.add(item);
        }

        HashMap<String, FeralBillingClientAPI.SkuDetails> skusMap = owner.skuDetails;
        // 0 is the Play Billing OK response code.
        boolean success = billingResult.getResponseCode() == 0;
        FeralBillingClientAPI.SkuDetails[] skusArray = null;

        if(success) {
            // Clearing first drops products missing from a successful answer. A product ID listed
            // twice keeps its later entry in the map.
            skusMap.clear();
            for(FeralBillingClientAPI.SkuDetails productDetails : detailsList) {
                skusMap.put(productDetails.product.getProductId(), productDetails);
            }

            // The array keeps answer order and any duplicates the map collapsed.
            skusArray = detailsList.toArray(new FeralBillingClientAPI.SkuDetails[0]);
        }

        // Always called, even on failure, so native code receives a null array when the query did
        // not succeed.
        FeralGoogleBillingServicesInterface.nativeProductDetails(skusArray);

        // Both steps run whether or not the query succeeded.
        owner.scheduleAction(100, null);
        owner.startBillingTask();
    }

    /**
     * Publishes the result under the lock so that awaitResult sees it and wakes up. The purchases
     * are wrapped as FeralBillingClientAPI.Purchase, the type every reader of the result expects.
     */
    public final void onQueryPurchasesResponse(BillingResult billingResult, List<com.android.billingclient.api.Purchase> purchases) {
        // A null purchase list stays null in the result, unlike an empty list.
        ArrayList<Purchase> wrapped = purchases == null ? null : new ArrayList<>();
        try {
            // A JSONException stops wrapping at that purchase: earlier ones are kept, the rest are
            // left out, and no error is reported.
            for (int i = 0; wrapped != null && i < purchases.size(); i++) wrapped.add(new Purchase(purchases.get(i)));
        } catch (JSONException e) {
        }
        synchronized(lock) {
            result = new Pair(billingResult, wrapped);
            // notify wakes only one thread waiting on lock.
            lock.notify();
        }
    }

    /**
     * Adapts the newer product-list API to the older SKU-list form.
     */
    public static final class Purchase extends com.android.billingclient.api.Purchase {
        public Purchase(com.android.billingclient.api.Purchase source) throws JSONException {
            // Rebuilt from the source's JSON and signature, which can throw JSONException.
            super(source.getOriginalJson(), source.getSignature());
        }

        public final ArrayList getSkus() {
            // A new list on each call, so changes to it do not reach the purchase.
            return new ArrayList<String>(getProducts());
        }
    }

    public static final class SkuDetails extends FeralBillingClientAPIInterface.SkuDetailsInterface {
        public final ProductDetails product;

        public SkuDetails(ProductDetails source) {
            super(0);
            product = source;
        }

        @Override
        public final String getDescription() {
            return product.getDescription();
        }

        @Override
        public final String getPrice() {
            // Only "inapp" products carry a single price here; any other type returns an empty price.
            switch (product.getProductType()) {
                case "inapp":
                    // Subscriptions ("subs") take the default branch, as in the other price
                    // getters.
                    return product.getOneTimePurchaseOfferDetails() != null ? product.getOneTimePurchaseOfferDetails().getFormattedPrice() : "";
                default:
                    return "";
            }
        }

        @Override
        public final long getPriceAmountMicros() {
            // Non-"inapp" types return -1, while an "inapp" product with no price info returns 0.
            switch (product.getProductType()) {
                case "inapp":
                    return product.getOneTimePurchaseOfferDetails() != null ? product.getOneTimePurchaseOfferDetails().getPriceAmountMicros() : 0L;
                default:
                    return -1L;
            }
        }

        @Override
        public final String getPriceCurrencyCode() {
            switch (product.getProductType()) {
                case "inapp":
                    // Empty both for non-"inapp" types and for an "inapp" product without a
                    // one-time offer.
                    return product.getOneTimePurchaseOfferDetails() != null ? product.getOneTimePurchaseOfferDetails().getPriceCurrencyCode() : "";
                default:
                    return "";
            }
        }

        @Override
        public final String getSku() {
            return product.getProductId();
        }

        @Override
        public final String getTitle() {
            return product.getTitle();
        }
    }
}
