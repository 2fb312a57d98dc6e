package com.belrebex.framework;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Adapts the newer product-list API to the older SKU-list form.
 */
public final class FeralBillingClientAPI$Purchase extends Purchase {
    public FeralBillingClientAPI$Purchase(Purchase source) throws JSONException {
        // Rebuilt from the source's JSON and signature, which can throw JSONException.
        super(source.getOriginalJson(), source.getSignature());
    }

    @Override
    public final ArrayList getSkus() {
        return new ArrayList<String>(getProducts());
    }
}
