// Stand-in for Google Play Billing's ConsumeResponseListener: receives consume answers.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
