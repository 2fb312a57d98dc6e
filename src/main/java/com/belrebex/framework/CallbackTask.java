package com.belrebex.framework;

import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import callbacks.ContinuationAction;

import com.belrebex.framework.fragments.DialogFactory;
import com.belrebex.framework.fragments.FragmentCallbacks;

/**
 * Runnable that dispatches on kind: 0 drops queued pending actions from a BillingService, 1 shows
 * or refreshes its progress dialog, anything else forwards a result to a ContinuationAction
 * target.
 */
public final class CallbackTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final int value;
    public final Object payload;

    public CallbackTask(Object owner, int value, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.value = value;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                BillingService billing = (BillingService) this.owner;
                int purchaseReply2 = this.value;
                PendingAction task4 = (PendingAction) this.payload;
                TreeMap q2 = billing.queues;
                ReentrantReadWriteLock rw2 = billing.lock;
                ((ReadWriteLock) rw2).writeLock().lock();
                try {
                    // With a null payload the whole entry for this key goes; otherwise only that
                    // action is removed, and the key is dropped once its list is empty or missing.
                    if (q2.containsKey(purchaseReply2)) {
                        if (task4 != null) {
                            List task5 = (List) q2.get(purchaseReply2);
                            if (task5 != null) {
                                task5.remove(task4);
                            }
                            if (task5 == null || task5.isEmpty()) {
                                q2.remove(Integer.valueOf(purchaseReply2));
                            }
                        } else {
                            q2.remove(Integer.valueOf(purchaseReply2));
                        }
                    }
                    return;
                } finally {
                    ((ReadWriteLock) rw2).writeLock().unlock();
                }
            case 1:
                BillingService billing2 = (BillingService) this.owner;
                FragmentCallbacks dialog3 = (FragmentCallbacks) this.payload;
                GameActivityBase act2 = billing2.activity;
                int purchaseReply3 = this.value;
                // A value of 0 means no message was given, so a fixed resource id is used instead.
                if (purchaseReply3 == 0) {
                    purchaseReply3 = 2131691350;
                }
                DialogFactory popup2 = billing2.dialogFactory;
                String leftBtn4 = null;
                // Only the first call builds the dialog; later calls reuse it and just swap the
                // message, so repeated progress updates never stack dialogs.
                if (popup2 == null) {
                    String title2 = act2.getResources().getString(2131691324);
                    // The left button is added only when a callback exists to receive its press.
                    if (dialog3 != null) {
                        leftBtn4 = act2.getResources().getString(2131690045);
                    }
                    billing2.dialogFactory = DialogFactory.showProgressDialog(0, act2, dialog3, -1.0f, null, title2, act2.getNativeString(purchaseReply3), leftBtn4, 1);
                } else {
                    popup2.updateProgress(act2.getNativeString(purchaseReply3), null, -1.0f, 0);
                }
                return;
            default:
                ContinuationAction action3 = (ContinuationAction) this.owner;
                Object result2 = this.payload;
                int errorCode = this.value;
                action3.target.onResult(errorCode, result2);
                return;
        }
    }
}
