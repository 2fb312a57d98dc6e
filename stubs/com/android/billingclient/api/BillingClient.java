// Stand-in for Google Play Billing's BillingClient. It connects at once and answers every call synchronously from
// its own store, which starts empty: no product is known and nothing is bought. Only a test's own call
// (addProduct, addPurchase) puts a product or a purchase into the store. launchBillingFlow never buys.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {
    private static final int OK = 0;
    private static final int SERVICE_DISCONNECTED = -1;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int ITEM_NOT_OWNED = 8;

    private static final List<String> products = new ArrayList<>();
    private static final Map<String, JSONObject> purchases = new LinkedHashMap<>();
    private static final Map<String, String> signatures = new LinkedHashMap<>();

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For tests: makes a product (ProductDetails JSON) known to every client. */
    public static synchronized void addProduct(String productJson) throws JSONException {
        new JSONObject(productJson);
        products.add(productJson);
    }

    /** For tests: records a purchase (Purchase JSON with a purchaseToken) as owned. */
    public static synchronized void addPurchase(String purchaseJson, String signature) throws JSONException {
        JSONObject purchase = new JSONObject(purchaseJson);
        purchases.put(purchase.getString("purchaseToken"), purchase);
        signatures.put(purchase.getString("purchaseToken"), signature);
    }

    /** For tests: forgets every product and purchase a test added. */
    public static synchronized void reset() {
        products.clear();
        purchases.clear();
        signatures.clear();
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(new BillingResult(OK, ""));
    }

    public boolean isReady() {
        return ready;
    }

    private BillingResult result(int code, String message) {
        return ready ? new BillingResult(code, message) : new BillingResult(SERVICE_DISCONNECTED, "Not connected");
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (String json : products) {
                try {
                    ProductDetails details = new ProductDetails(json);
                    for (QueryProductDetailsParams.Product product : params.productList) {
                        if (ready && details.getProductId().equals(product.productId)
                                && details.getProductType().equals(product.productType)) {
                            found.add(details);
                        }
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        responseListener.onProductDetailsResponse(result(OK, ""), new QueryProductDetailsResult(found));
    }

    /**
     * params is ignored, so every stored purchase comes back whatever product type is asked. Play
     * Billing returns only purchases of that type.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> owned = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Map.Entry<String, JSONObject> entry : purchases.entrySet()) {
                try {
                    if (ready) {
                        owned.add(new Purchase(entry.getValue().toString(), signatures.get(entry.getKey())));
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        responseListener.onQueryPurchasesResponse(result(OK, ""), owned);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return result(ITEM_UNAVAILABLE, "The stand-in sells nothing");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        BillingResult answer;
        synchronized (BillingClient.class) {
            JSONObject purchase = purchases.get(params.getPurchaseToken());
            answer = result(purchase == null ? ITEM_NOT_OWNED : OK, "");
            if (purchase != null && answer.getResponseCode() == OK) {
                try {
                    purchase.put("acknowledged", true);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        responseListener.onAcknowledgePurchaseResponse(answer);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        BillingResult answer;
        synchronized (BillingClient.class) {
            answer = result(purchases.containsKey(params.getPurchaseToken()) ? OK : ITEM_NOT_OWNED, "");
            if (answer.getResponseCode() == OK) {
                purchases.remove(params.getPurchaseToken());
                signatures.remove(params.getPurchaseToken());
            }
        }
        responseListener.onConsumeResponse(answer, params.getPurchaseToken());
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        /**
         * A missing listener is accepted here. Play Billing's build() throws.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
