/*
 * Runs one of two jobs on a BillingService, chosen by mode: 0 dismisses and clears the service's
 * dialog, and any other value starts the billing client. Initialization holds the service's write
 * lock and sets the querying flag, so only the first run connects and later runs return at once.
 */
package com.belrebex.framework;

import com.belrebex.framework.fragments.DialogFragmentBase;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PendingPurchasesParams;

public final class DialogOrInitRunnable implements Runnable {
    @Override
    public final void run() {
       switch (mode) {
           case 0:
               DialogFragmentBase dialog = this.service.dialogFactory;
               if (dialog != null) {
                   dialog.dismiss();
                   this.service.dialogFactory = null;
               }
               return;
           default:
               this.service.lock.writeLock().lock();
               try {
                   if (!this.service.querying) {
                       this.service.querying = true;
                       // Queues BillingQueryTask mode 1 through scheduleRequest before the client
                       // is created and connected.
                       this.service.scheduleRequest(100, false, new BillingQueryTask(this.service, 1), null);
                       PendingPurchasesParams option = PendingPurchasesParams.newBuilder().enableOneTimeProducts().build();
                       GameActivityBase gameActivityBase = this.service.activity;
                       BillingClient.Builder builder = BillingClient.newBuilder(gameActivityBase);
                       // The service receives purchase updates as listener and, through
                       // startConnection, connection state changes; one-time products may be
                       // pending.
                       builder.setListener(this.service);
                       builder.enablePendingPurchases(option);
                       this.service.purchaseQuery = new SyncBillingRequest(builder.build());
                       service.purchaseQuery.client.startConnection(this.service);
                   }
               }
               finally {
                   service.lock.writeLock().unlock();
               }
               return;
       }
    }

    public final int mode;
    public final BillingService service;

    public DialogOrInitRunnable(BillingService service, int mode) {
        this.mode = mode;
        this.service = service;
    }
}
