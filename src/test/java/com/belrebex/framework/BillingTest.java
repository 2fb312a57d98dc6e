package com.belrebex.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import android.app.Dialog;
import com.android.billingclient.api.BillingClient;
import com.belrebex.nativeframework.FeralBillingClientAPIInterface;
import com.belrebex.nativeframework.FeralGoogleBillingServicesInterface;
import com.google.android.gms.games.PlayGames;
import engine.NativeEngine;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Billing as the engine calls it on the running activity, over the Play Billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * JSON in single quotes. The owned purchase is acknowledged and the other is not.
     */
    private static final String OWNED = "{'purchaseToken':'tok-1','productIds':['product_1'],'purchaseState':1,'acknowledged':true,'purchaseTime':1234}";
    private static final String UNACKNOWLEDGED = "{'purchaseToken':'tok-2','productIds':['product_2'],'purchaseState':1,'acknowledged':false,'purchaseTime':5678}";
    private GameActivityBase activity;

    /**
     * Starts past the licence with a player signed in and the build's two products (in_app_products) on sale, then the
     * engine reports it is loaded.
     */
    private FeralGoogleBillingServicesInterface billing(String... purchases) throws Exception {
        // Only product_1 has a one-time offer, so it alone has a price.
        BillingClient.addProduct("{'productId':'product_1','type':'inapp','name':'Product 1','oneTimePurchaseOfferDetails':{'formattedPrice':'$1.00','offerToken':'offer'}}");
        BillingClient.addProduct("{'productId':'product_2','type':'inapp','name':'Product 2'}");
        for (String p : purchases) {
            BillingClient.addPurchase(p, "sig");
        }
        activity = Launch.start();
        PlayGames.setSignedInPlayer("p1", "Ann");
        activity.getPreferences().edit().putBoolean("UseDriveSaveSync", false).apply(); // chosen before: no Drive question
        // Passing the licence runs startup with the player signed in.
        activity.licenseCallback.allow(0);
        Screens.settle();
        // Once the engine reports it is loaded, products are queried and purchases restored.
        activity.getBilling().notifyNativeIsLoaded();
        Screens.settle();
        return activity.getBilling();
    }

    @After
    public void reset() {
        BillingClient.reset();
        PlayGames.setSignedInPlayer(null, null);
    }

    @Test
    public void productsQueriedReachNative() throws Exception {
        billing();
        List<String> skus = new ArrayList<>();
        for (NativeEngine.Call c : NativeEngine.calls) {
            if (c.name.equals("nativeProductDetails")) {
                for (Object d : (Object[]) c.args[0]) {
                    FeralBillingClientAPIInterface.SkuDetailsInterface s = (FeralBillingClientAPIInterface.SkuDetailsInterface) d;
                    skus.add(s.getSku() + " " + s.getPrice());
                }
            }
        }
        // Products arrive in the order added, and one with no offer has an empty price.
        assertEquals(List.of("product_1 $1.00", "product_2 "), skus);
    }

    @Test
    public void purchaseOfAllowedProductGetsUnpaidAnswer() throws Exception {
        FeralGoogleBillingServicesInterface billing = billing();
        // Cleared so only calls caused by this request are checked.
        NativeEngine.calls.clear();
        Dialog before = ShadowDialog.getLatestDialog();
        billing.requestPurchase("product_1");
        Screens.settle();
        // The stand-in's launch answers ITEM_UNAVAILABLE (4), which the engine gets as 1.
        assertEquals(List.of("nativeRequestPurchaseCompleted(1, product_1)"), Screens.calls("nativeRequestPurchaseCompleted"));
        // The launch showed its progress dialog, and it is gone again.
        assertNotSame(before, ShadowDialog.getLatestDialog());
        // The latest dialog is a new one, and it has been dismissed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void purchaseOfProductNotOnSaleRefused() throws Exception {
        FeralGoogleBillingServicesInterface billing = billing();
        NativeEngine.calls.clear();
        billing.requestPurchase("silver");
        // Both a purchase and a consume of an unknown product are refused, and the consume reports
        // false.
        billing.consumePurchase("silver", "tok");
        Screens.settle();
        assertEquals(List.of("nativeRequestPurchaseCompleted(1, silver)"), Screens.calls("nativeRequestPurchaseCompleted"));
        assertEquals(List.of("nativeConsumePurchaseCompleted(silver, tok, false)"), Screens.calls("nativeConsumePurchaseCompleted"));
    }

    @Test
    public void restoreReportsOwnedAndAsksToAcknowledgeNew() throws Exception {
        billing(OWNED, UNACKNOWLEDGED);
        List<String> tokens = new ArrayList<>();
        for (NativeEngine.Call c : NativeEngine.calls) {
            if (c.name.equals("nativeProcessPurchaseItems")) {
                // Restore calls carry true as their first and third arguments.
                assertEquals(true, c.args[0]);
                assertEquals(true, c.args[2]);
                for (Object p : (Object[]) c.args[1]) {
                    tokens.add(((FeralBillingClientAPI.Purchase) p).getPurchaseToken());
                }
            }
            if (c.name.equals("nativeAcknowledgePurchase")) {
                tokens.add("ack " + ((FeralBillingClientAPI.Purchase) c.args[0]).getPurchaseToken());
            }
        }
        // The acknowledge request for tok-2 comes before the owned list, and tok-2 is not in that
        // list.
        assertEquals(List.of("ack tok-2", "tok-1"), tokens);
    }

    @Test
    public void acknowledgeCompletesThePurchase() throws Exception {
        FeralGoogleBillingServicesInterface billing = billing(UNACKNOWLEDGED);
        NativeEngine.calls.clear();
        billing.acknowledgePurchase("product_2", "tok-2");
        Screens.settle();
        assertEquals(List.of("nativeRequestPurchaseCompleted(0, product_2)"), Screens.calls("nativeRequestPurchaseCompleted"));
        // Once acknowledged, the purchase time becomes readable.
        assertEquals(5678L, billing.getPurchaseTime("product_2"));
    }

    @Test
    public void failedAcknowledgeReportedOnce() throws Exception {
        FeralGoogleBillingServicesInterface billing = billing(UNACKNOWLEDGED);
        NativeEngine.calls.clear();
        // Two failures give a single report, and the later acknowledge reports nothing more.
        billing.acknowledgePurchaseFailed("product_2", "tok-2");
        billing.acknowledgePurchaseFailed("product_2", "tok-2");
        billing.acknowledgePurchase("product_2", "tok-2");
        Screens.settle();
        assertEquals(List.of("nativeRequestPurchaseCompleted(9, product_2)"), Screens.calls("nativeRequestPurchaseCompleted"));
    }

    @Test
    public void consumeReportsAndForgetsThePurchase() throws Exception {
        FeralGoogleBillingServicesInterface billing = billing(OWNED);
        NativeEngine.calls.clear();
        billing.consumePurchase("product_1", "tok-1");
        // Consuming again with a null token fails and reports false.
        billing.consumePurchase("product_1", null);
        Screens.settle();
        assertEquals(List.of("nativeConsumePurchaseCompleted(product_1, tok-1, true)", "nativeConsumePurchaseCompleted(product_1, null, false)"),
                Screens.calls("nativeConsumePurchaseCompleted"));
        // A consumed purchase is forgotten, so its time reads -1.
        assertEquals(-1L, billing.getPurchaseTime("product_1"));
    }

    @Test
    public void purchaseTimeOnlyForOwnedAcknowledged() throws Exception {
        FeralGoogleBillingServicesInterface billing = billing(OWNED, UNACKNOWLEDGED);
        assertEquals(1234L, billing.getPurchaseTime("product_1"));
        // An unacknowledged purchase reports -1 until it is acknowledged.
        assertEquals(-1L, billing.getPurchaseTime("product_2"));
    }
}
