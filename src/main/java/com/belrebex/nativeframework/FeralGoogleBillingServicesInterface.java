package com.belrebex.nativeframework;

import com.belrebex.framework.FeralBillingClientAPI;

/**
 * The native methods pass billing results into native code. Subclasses implement the purchase
 * requests.
 */
public abstract class FeralGoogleBillingServicesInterface
{
    public FeralGoogleBillingServicesInterface() {}

    public static native void nativeAcknowledgePurchase(FeralBillingClientAPI.Purchase purchase);
    public static native void nativeProcessPurchaseItems(boolean success, FeralBillingClientAPI.Purchase[] items, boolean restored);
    public static native void nativeRequestPurchaseCompleted(int responseCode, String sku);
    public static native void nativeConsumePurchaseCompleted(String sku, String token, boolean success);
    public static native void nativeProductDetails(FeralBillingClientAPIInterface.SkuDetailsInterface[] details);
    public static native void nativeSetObfuscatedAccountID(String hash);

    public abstract void requestPurchase(String sku);
    public abstract void acknowledgePurchase(String sku, String token);
    public abstract void acknowledgePurchaseFailed(String sku, String token);
    public abstract void consumePurchase(String sku, String token);
    public abstract void notifyNativeIsLoaded();
    public abstract long getPurchaseTime(String sku);

    /**
     * The int argument is ignored.
     */
    public FeralGoogleBillingServicesInterface(int i) {}
}
