/*
 * Runs one step of the billing service on the thread that executes it, reading and changing the
 * service's fields directly. With type 0 it blocks on a purchase query and checks the service's
 * queued purchases against the result. It reports each one as succeeded or failed, and it cancels
 * the retry timer once none remain. With any other type it takes the service's read lock, records
 * a hashed account ID and works through the queues of pending actions in key order until one has
 * to wait. The running flag marks a pass in progress.
 */
package com.belrebex.framework;

import android.util.Pair;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.belrebex.nativeframework.FeralGoogleBillingServicesInterface;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Runnable posted by BillingService. The type chosen at construction decides which branch runs.
 */
public final class BillingTask implements Runnable {
    // 0 = query purchases, any other value = run the pending actions
    public final int taskType;
    public final BillingService manager;

    public BillingTask(BillingService service, int type) {
        taskType = type;
        manager = service;
    }

    @Override
    public final void run() {
        switch(taskType) {
            case 0: {
                BillingService billingManager = manager;
                SyncBillingRequest purchaseQuery = billingManager.purchaseQuery;
                ArrayList<FeralBillingClientAPI.Purchase> localList = billingManager.queued;

                if(purchaseQuery != null) {
                    localList.size();

                    // Blocks this thread until the query callback delivers its pair: first is the
                    // BillingResult, second is the list of purchases the store returned.
                    Pair pair = billingManager.purchaseQuery.awaitResult();
                    ArrayList<FeralBillingClientAPI.Purchase> purchases = (ArrayList<FeralBillingClientAPI.Purchase>) pair.second;
                    BillingResult code = (BillingResult) pair.first;

                    // Response code 0 is the billing library's OK. Any other code leaves the queue
                    // and the retry timer as they were.
                    if(code.getResponseCode() == 0) {
                        if(purchases != null && !purchases.isEmpty()) {
                            // Starts as a copy of every queued purchase, and each one matched by
                            // token is struck off. What remains afterwards is the queued purchases
                            // that the store did not return.
                            ArrayList<FeralBillingClientAPI.Purchase> list = new ArrayList<>(localList);

                            for(FeralBillingClientAPI.Purchase purchase : purchases) {
                                String token = purchase.getPurchaseToken();

                                // Iterates over a fresh copy because localList may shrink inside
                                // the loop, and removing from the list being iterated would throw
                                // ConcurrentModificationException.
                                for(FeralBillingClientAPI.Purchase localPurchase : new ArrayList<>(localList)) {
                                    if(localPurchase.getPurchaseToken().equals(token)) {
                                        list.remove(localPurchase);
                                        // A matched purchase in any other state, such as pending,
                                        // stays queued and is not reported, but it is no longer a
                                        // leftover. Example: queue A, B, C, and the store returns
                                        // A purchased and B pending. A is reported true and
                                        // removed, C is reported false and removed, and B stays,
                                        // so the retry timer is kept.
                                        if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                            localList.remove(localPurchase);
                                            billingManager.notifyPurchaseResult(BillingService.firstSku(purchase), true);
                                        }
                                    }
                                }
                            }

                            // If we still have leftover purchases tell the client they're invalid and remove them
                            if(!list.isEmpty()) {
                                localList.removeAll(list);
                                for(FeralBillingClientAPI.Purchase purchase : list) {
                                    billingManager.notifyPurchaseResult(BillingService.firstSku(purchase), false);
                                }
                            }
                        }
                        else {
                            // An empty or null result means no queued purchase exists in the
                            // store, so each one is reported failed and the queue is emptied.
                            for(FeralBillingClientAPI.Purchase purchase : localList) {
                                billingManager.notifyPurchaseResult(BillingService.firstSku(purchase), false);
                            }
                            localList.clear();
                        }

                        // The retry timer matters only while purchases wait. cancel(false) lets a
                        // run that is already underway finish.
                        if(localList.isEmpty() && billingManager.retryFuture != null) {
                            billingManager.retryFuture.cancel(false);
                            billingManager.retryFuture = null;
                        }
                    }
                }
            } break;

            default: {
                GooglePlayServicesBridge bridge = manager.bridge;
                ReentrantReadWriteLock lock = manager.lock;
                ReentrantReadWriteLock.ReadLock read = lock.readLock();
                // Held for the whole pass and released in finally. This is why the key removal
                // below ends by holding it again.
                read.lock();
                try {
                    TreeMap<Integer, LinkedList<PendingAction>> actions = manager.queues;
                    // Nothing happens when running is already set or when no actions are queued.
                    if(!manager.running && !actions.isEmpty()) {
                        manager.running = true;
                        String accountId = bridge.getAccountID();
                        manager.setupDone = accountId == null;
                        if(accountId != null) {
                            // The account ID is hashed with MD5 and Base64-encoded through the
                            // activity's cipher. The same value is kept on the service and handed
                            // to native code.
                            String hash = manager.activity.getCipher().hashMD5(accountId.getBytes());
                            manager.obfuscatedAccountId = hash;
                            FeralGoogleBillingServicesInterface.nativeSetObfuscatedAccountID(hash);
                        }

                        // Proceeds with an account ID, or when closing is set. Otherwise only the
                        // Play Games sign-in is started.
                        if(!manager.setupDone || manager.closing) {
                            SyncBillingRequest query = manager.purchaseQuery;
                            // Without a query, or when the client is not ready, a
                            // DialogOrInitRunnable is posted instead of running actions.

                            if(query == null || !query.client.isReady()) {
                                manager.executor.post(new DialogOrInitRunnable(manager, 1));
                            }
                            else {
                                boolean halted = false;
                                // Keys come from a TreeMap, so queues run in ascending key order:
                                // every action under key 1 runs before any action under key 2. The
                                // pass stops at the first action that has to wait, leaving it and
                                // everything after it queued.
                                while(!actions.isEmpty() && !halted) {
                                    Integer first = actions.firstKey();
                                    LinkedList<PendingAction> firstItems = actions.get(first);
                                    if(firstItems != null) {
                                        while(!firstItems.isEmpty() && !halted) {
                                            PendingAction firstAction = firstItems.getFirst();
                                            // An action flagged as waiting by an earlier pass
                                            // halts the queue again and is not executed a second
                                            // time.
                                            if(firstAction.waiting) {
                                                halted = true;
                                            }
                                            else {
                                                try {
                                                    // A false return means the action has not finished.
                                                    // It is flagged waiting and stays first in its
                                                    // queue.
                                                    halted = !firstAction.execute();
                                                    firstAction.waiting = halted;
                                                    if(!halted) {
                                                        try {
                                                            firstItems.removeFirst();
                                                        }
                                                        catch(Exception e) {
                                                            firstItems.removeFirst();
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                                catch (Exception e) {
                                                    // An action that throws is dropped rather than
                                                    // retried, and the pass continues with the next
                                                    // action.
                                                    firstItems.removeFirst();
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                    if(!halted) {
                                        // A ReentrantReadWriteLock cannot upgrade a read lock to a
                                        // write lock, so the read lock is released first. It is
                                        // taken again before the write lock is released, which is
                                        // an allowed downgrade, so the unlock in finally stays
                                        // balanced.
                                        read.unlock();
                                        lock.writeLock().lock();
                                        actions.remove(first);
                                        read.lock();
                                        lock.writeLock().unlock();
                                    }
                                }
                            }
                        }
                        else if(bridge.playGames != null) {
                            bridge.playGames.signIn();
                        }

                        // Cleared only after the pass or the sign-in. A task that checks the flag
                        // in the meantime finds it set and does nothing.
                        manager.running = false;
                    }
                } finally {
                    read.unlock();
                }

            } break;
        }
    }
}
