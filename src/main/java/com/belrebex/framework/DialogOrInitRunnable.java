package com.belrebex.framework;

import com.belrebex.framework.fragments.DialogFragmentBase;

import billing.ClientBuilder;
import common.ClientOption;

/**
 * Mode 0 dismisses the service's active dialog; any other mode starts the billing connection once.
 */
public final class DialogOrInitRunnable implements Runnable {
    @Override
    public final void run() {
       switch (mode) {
           case 0:
               DialogFragmentBase dialog = this.service.activeDialog;
               if (dialog != null) {
                   dialog.dismiss();
                   this.service.activeDialog = null;
               }
               return;
           default:
               this.service.lock.writeLock().lock();
               try {
                   // Connecting is set under the write lock, so concurrent calls create only one
                   // client.
                   if (!this.service.connecting) {
                       this.service.connecting = true;
                       // The query task is queued before the connection starts, so it is waiting
                       // when the connection is ready.
                       this.service.enqueueTask(100, false, new BillingQueryTask(this.service, 1), null);
                       ClientOption option = new ClientOption(9);
                       GameActivityBase gameActivityBase = this.service.activity;
                       ClientBuilder builder = new ClientBuilder(gameActivityBase);
                       builder.listener = this.service;
                       builder.option = option;
                       this.service.request = new SyncBillingRequest(builder.build());
                       service.request.client.startConnection(this.service);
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
