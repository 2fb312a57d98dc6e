// Stand-in for Google Play Billing's ProductDetailsResponseListener: receives product details answers.
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsResult);
}
