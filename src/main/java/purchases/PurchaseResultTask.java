package purchases;

import com.android.billingclient.api.BillingResult;
import com.belrebex.framework.BillingService;
import com.belrebex.framework.FeralBillingClientAPI;

/**
 * Handles an acknowledge answer on the billing executor: the token leaves the pending map, an
 * acknowledged purchase joins the owned list, and native code gets the mapped result for the sku.
 */
public final class PurchaseResultTask implements Runnable {
    public final BillingService service;
    public final BillingResult result;
    public final String sku;
    public final String token;
    public final FeralBillingClientAPI.Purchase purchase;

    public PurchaseResultTask(BillingService service, BillingResult result, String sku, String token,
                              FeralBillingClientAPI.Purchase purchase, int kind) {
        this.service = service;
        this.result = result;
        this.sku = sku;
        this.token = token;
        this.purchase = purchase;
    }

    @Override
    public void run() {
        // Removed first, on every response, so a failed acknowledge does not stay pending.
        service.pendingPurchases.remove(token);
        // 0 is BillingResponseCode.OK; only then does the purchase join the owned list.
        if (result.getResponseCode() == 0) {
            service.purchased.add(purchase);
        }
        // completePurchase runs for every response, success or failure.
        service.completePurchase(BillingService.mapResponseCode(service, result.getResponseCode()), sku);
    }
}
