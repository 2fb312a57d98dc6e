/*
 * Bridges Google Play Billing to native code: purchase, acknowledge and consume requests are
 * checked against the activity's allowed product list and then posted, tagged with an integer
 * state, onto a scheduled executor. Billing client callbacks are re-posted onto the same executor,
 * and results flow back to native through nativeProcessPurchaseItems and
 * nativeRequestPurchaseCompleted. Purchases awaiting acknowledgement are tracked by token in
 * pendingPurchases. finishPurchase, completePurchase and startBillingTask close out a purchase in
 * progress and post the billing task again.
 */
package com.belrebex.framework;

import app.concurrent.ScheduledExecutor;
import android.util.Pair;
import app.runnables.InsetsRunnable;
import app.tasks.IdRunnable;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.belrebex.framework.fragments.DialogFactory;
import com.belrebex.nativeframework.FeralGoogleBillingServicesInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class BillingService extends FeralGoogleBillingServicesInterface implements PurchasesUpdatedListener, BillingClientStateListener {

    // -------------------------------------------------------------------------
    // Fields
    // -------------------------------------------------------------------------
    public final GameActivityBase       activity;
    public final GooglePlayServicesBridge bridge;

    /**
     * Product details keyed by SKU; while this map is empty, a purchase request first queues a
     * details query.
     */
    public final HashMap<String, FeralBillingClientAPI.SkuDetails> skuDetails     = new HashMap<>();
    /**
     * Acknowledged purchases recorded by handlePurchases and searched by getPurchaseTime.
     */
    public final ArrayList<FeralBillingClientAPI.Purchase>         purchased      = new ArrayList<>();
    public final ArrayList<FeralBillingClientAPI.Purchase>         queued         = new ArrayList<>();
    /**
     * Unacknowledged purchases keyed by token; an entry is added before native is asked to
     * acknowledge, and completePurchase dismisses the dialog only once this map is empty.
     */
    public final HashMap<String, FeralBillingClientAPI.Purchase>   pendingPurchases = new HashMap<>();

    /**
     * Taken for reading in hasPendingQueue around access to queues.
     */
    public final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Pending actions grouped by the integer state they need; the TreeMap keeps those states in
     * ascending order.
     */
    public final TreeMap<Integer, LinkedList<PendingAction>>   queues         = new TreeMap<>();
    /**
     * getAndSet in notifyNativeIsLoaded lets its startup work run on the first call only.
     */
    public final AtomicBoolean                                  nativeLoaded  = new AtomicBoolean(false);

    public boolean setupDone = false;
    public boolean closing;
    public boolean running;
    public boolean querying = false;
    public String  pendingSku = null;
    public String  pendingToken;

    /** Non-null while an active purchase is in progress. */
    public SkuPurchaseTask purchaseTask = null;

    /** Cancelled and cleared when the purchase finishes. */
    public Timer pendingTimer = null;

    public SyncBillingRequest purchaseQuery;

    /**
     * The wrapped executor has a single thread, so the tasks posted to it run one at a time.
     */
    public final ScheduledExecutor executor = new ScheduledExecutor(Executors.newSingleThreadScheduledExecutor());

    public DialogFactory dialogFactory = null;

    /**
     * Monitor for pendingTimer and purchaseTask while finishPurchase closes a purchase.
     */
    public final Object timerLock = new Object();

    public ScheduledFuture retryFuture;
    public String obfuscatedAccountId;

    public BillingTask billingTask = null;
    /**
     * Filled once from the activity's product list in the constructor; requests for any other SKU
     * are rejected.
     */
    public final ArrayList<String> allowedSkus = new ArrayList<>();

    // -------------------------------------------------------------------------
    // Construction
    // -------------------------------------------------------------------------
    public BillingService(GameActivityBase activity, GooglePlayServicesBridge bridge) {
        super(0);
        this.activity = activity;
        this.bridge   = bridge;
        Collections.addAll(allowedSkus, activity.getInAppProductsList());
    }

    /** Acknowledges new purchases and hands the acknowledged ones to native code. */
    public static void handlePurchases(BillingService billingService, BillingResult result, List purchases, boolean restored) {
        HashMap<String, FeralBillingClientAPI.Purchase> pending = billingService.pendingPurchases;
        int responseCode = result.getResponseCode();
        if (purchases != null) {
            ArrayList<FeralBillingClientAPI.Purchase> acknowledged = new ArrayList<>(purchases.size());
            // Response codes 0 and 7 count as success for the batch sent to native.
            boolean success = responseCode == 0 || responseCode == 7;
            purchases.size();
            for (FeralBillingClientAPI.Purchase purchase : (List<FeralBillingClientAPI.Purchase>) purchases) {
                String purchaseToken = purchase.getPurchaseToken();
                firstSku(purchase);
                purchase.getPurchaseState();
                purchase.isAcknowledged();
                purchase.getOrderId();
                if (purchase.getAccountIdentifiers() != null) {
                    String accountId = purchase.getAccountIdentifiers().getObfuscatedAccountId();
                }
                if (purchase.getPurchaseState() == 1) {
                    if (purchase.isAcknowledged()) {
                        billingService.purchased.add(purchase);
                        acknowledged.add(purchase);
                        continue;
                    }
                    // The token check keeps a purchase that is delivered again before its
                    // acknowledgement ends from being sent to native twice.
                    if (!pending.containsKey(purchaseToken)) {
                        pending.put(purchaseToken, purchase);
                        FeralGoogleBillingServicesInterface.nativeAcknowledgePurchase(purchase);
                    }
                }
            }
            // Example: with one acknowledged and two unacknowledged purchases, native gets a batch
            // of one; with none acknowledged, or a null list, it gets false and no items.
            if (!acknowledged.isEmpty()) {
                FeralGoogleBillingServicesInterface.nativeProcessPurchaseItems(success,
                        acknowledged.toArray(new FeralBillingClientAPI.Purchase[0]), restored);
                return;
            }
        }
        FeralGoogleBillingServicesInterface.nativeProcessPurchaseItems(false, null, false);
    }

    // -------------------------------------------------------------------------
    // Internal — pending action queue
    // -------------------------------------------------------------------------

    public boolean hasPendingQueue(int requiredState) {
        // A missing key, a null list and an empty list all report that no work is pending.
        lock.readLock().lock();
        try {
            boolean hasKey = queues.containsKey(requiredState);
            boolean isEmpty = true;
            if (hasKey) {
                LinkedList<PendingAction> queue = queues.get(requiredState);
                if (queue != null) {
                    isEmpty = queue.isEmpty();
                }
            }
            return !isEmpty;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Example: response code 3 with debug message "x" gives "(3) x".
     */
    public static String describe(BillingResult result) {
        return "(" + result.getResponseCode() + ") " + result.getDebugMessage();
    }

    /** Shows a notification telling the user whether the purchase succeeded. */
    public void notifyPurchaseResult(String sku, boolean success) {
        FeralBillingClientAPI.SkuDetails details = skuDetails.get(sku);
        // Falls back to the raw SKU when no details were loaded for it.
        String name = details != null ? details.product.getName() : sku;
        int title   = success ? 2131691320 : 2131691322;
        int message = success ? 2131691319 : 2131691321;
        FeralNotificationActivity.showNotification(
                activity,
                activity.getResources().getString(title),
                activity.getResources().getString(message).replace("{name}", name),
                null,
                null,
                0);
    }

    @Override
    public void requestPurchase(final String sku) {
        // The same runnable is posted at once for a SKU that is not allowed and is passed to the
        // queued purchase as its failure path.
        Runnable error = new IdRunnable(21, this, sku);
        if (allowedSkus.contains(sku)) {
            // With no details loaded, a details query is posted at state 100 before the purchase
            // request at state 400.
            if (skuDetails.isEmpty()) {
                scheduleRequest(100, false, new BillingQueryTask(this, 1), null);
            }
            scheduleRequest(400, true, new SkuPurchaseTask(this, sku), error);
        } else {
            executor.post(error);
        }
    }

    @Override
    public void acknowledgePurchase(final String sku, final String token) {
        FeralBillingClientAPI.Purchase purchase = pendingPurchases.get(token);
        // Ignored unless the SKU is allowed, a pending purchase exists for the token, its first
        // SKU matches, and it is not yet acknowledged.
        if (!allowedSkus.contains(sku) || purchase == null || !firstSku(purchase).equals(sku) || purchase.isAcknowledged()) {
            return;
        }
        scheduleRequest(500, true, new AcknowledgePurchaseTask(this, purchase, sku, token), null);
    }

    @Override
    public void acknowledgePurchaseFailed(final String sku, final String token) {
        FeralBillingClientAPI.Purchase purchase = pendingPurchases.get(token);
        if (allowedSkus.contains(sku) && purchase != null && firstSku(purchase).equals(sku) && !purchase.isAcknowledged()) {
            // The token is removed before completePurchase, so the dialog is dismissed if this was
            // the last pending purchase; code 9 is reported for the SKU.
            pendingPurchases.remove(token);
            completePurchase(9, sku);
        }
    }

    @Override
    public void consumePurchase(final String sku, final String token) {
        Runnable failure = new DownloadTask(1, sku, token);
        if (allowedSkus.contains(sku)) {
            scheduleRequest(300, true, new ConsumePurchaseTask(this, sku, token), failure);
        } else {
            executor.post(failure);
        }
    }

    // -------------------------------------------------------------------------
    // Public interface
    // -------------------------------------------------------------------------
    @Override
    public void notifyNativeIsLoaded() {
        // Only the first call queues the state 150 action and starts the billing task.
        if (!nativeLoaded.getAndSet(true)) {
            scheduleAction(150, null);
            startBillingTask();
        }
    }

    @Override
    public long getPurchaseTime(final String sku) {
        // Returns the time of the first recorded purchase that holds the SKU, or -1 when none
        // does.
        for (FeralBillingClientAPI.Purchase purchase : purchased) {
            if (purchase.getSkus().contains(sku)) {
                return purchase.getPurchaseTime();
            }
        }
        return -1L;
    }

    public static String firstSku(FeralBillingClientAPI.Purchase p) {
        ArrayList<String> skus = p.getSkus();
        return skus.isEmpty() ? "" : skus.get(0);
    }

    /**
     * Maps billing response codes to the codes passed to native: 7 gives 4, 8 gives 5, 12, -1 and
     * 2 give 2, -2 and 5 give 7, 1 gives 3, 3 gives 8, 4 gives 1, 0 stays 0, and any other code
     * gives 10.
     */
    public static int mapResponseCode(BillingService billingService, int responseCode) {
        if (responseCode != 7) {
            if (responseCode != 8) {
                if (responseCode != 12) {
                    return switch (responseCode) {
                        case -2, 5 -> 7;
                        case -1, 2 -> 2;
                        case 0 -> 0;
                        case 1 -> 3;
                        case 3 -> 8;
                        case 4 -> 1;
                        default -> 10;
                    };
                }
                return 2;
            }
            return 5;
        }
        return 4;
    }

    public void scheduleAction(int requiredState, final PendingAction action) {
        // Posting instead of running inline means the action is handled on the executor's thread,
        // whatever thread calls this.
        this.executor.post(new CallbackTask(this, requiredState, action, 0));
    }

    public void scheduleRequest(int requiredState, boolean purchaseNeeded, final PendingAction action, final Runnable fail) {
        this.executor.post(new QueuedTaskRunnable(this, purchaseNeeded, requiredState, action, fail));
    }

    public void onPurchasesUpdated(final BillingResult result, final List<Purchase> purchases) {
        // The callback is moved onto the executor so that it is handled in turn with the queued
        // requests.
        this.executor.post(new InsetsRunnable(this, result, purchases));
    }

    public void onBillingServiceDisconnected() {
        // onBillingSetupFinished also ends here for any response code other than 0.
        purchaseQuery = null;
        querying  = false;
    }

    public void onBillingSetupFinished(BillingResult result) {
        querying = false;
        if (result.getResponseCode() == 0) {
            startBillingTask();
        } else {
            onBillingServiceDisconnected();
        }
    }

    public void finishPurchase(final String sku) {
        // Under timerLock, the pending timer is cancelled first so that it schedules nothing more
        // once the purchase is closed.
        synchronized (timerLock) {
            if (pendingTimer != null) {
                pendingTimer.cancel();
                pendingTimer = null;
            }
            if (purchaseTask != null) {
                Purchase p = findPurchase(sku);

                int responseCode;
                // A found purchase whose state is not 0 is handed on by a posted runnable and
                // reported with code 6; a missing purchase, or one in state 0, is reported with
                // code 10.
                if (p != null && p.getPurchaseState() != 0) {
                    executor.post(new IdRunnable(22, this, p));
                    responseCode = 6;
                } else {
                    responseCode = 10;
                }
                completePurchase(responseCode, pendingSku);
                // The finished task is queued at state 400 before purchaseTask and pendingSku are
                // cleared and the billing task is posted again.
                scheduleAction(400, purchaseTask);
                purchaseTask = null;
                pendingSku   = null;
                startBillingTask();
            }
        }
    }

    public void completePurchase(int responseCode, final String sku) {
        // The dialog is dismissed only after every pending purchase has been resolved.
        // Its field is checked on the UI thread, where it is made: a launch that fails at once gets here first.
        if (pendingPurchases.isEmpty()) {
            activity.runOnUiThreadOrQueue(true, new DialogOrInitRunnable(this, 0));
        }
        // Codes 6, 4 and 3 show no notification; any other code shows one, counted as success only
        // for 0, and native is told in every case.
        if (responseCode != 6 && responseCode != 4 && responseCode != 3) {
            notifyPurchaseResult(sku, responseCode == 0);
        }
        FeralGoogleBillingServicesInterface.nativeRequestPurchaseCompleted(responseCode, sku);
    }

    public FeralBillingClientAPI.Purchase findPurchase(final String token) {
        Pair pair = purchaseQuery.awaitResult();
        ArrayList<FeralBillingClientAPI.Purchase> purchases = (ArrayList<FeralBillingClientAPI.Purchase>) pair.second;
        // Matches by purchase token; gives null when the query's response code is not 0, the list
        // is null or empty, or no token matches.
        if (((BillingResult) pair.first).getResponseCode() == 0) {
            if (purchases != null && !purchases.isEmpty()) {
                for (FeralBillingClientAPI.Purchase p : purchases) {
                    if (p.getPurchaseToken().equals(token)) {
                        return p;
                    }
                }
            }
        }
        return null;
    }

    public void startBillingTask() {
        // Created once and reused; each call posts the same instance again.
        if (billingTask == null) {
            billingTask = new BillingTask(this, 1);
        }
        executor.post(billingTask);
    }
}
