/*
 * Runnable that dispatches on kind. Kind 0 removes a PendingAction from BillingService's per-state
 * queues, kind 1 shows or updates the billing progress dialog, and any other kind delivers an
 * error code and a result to a ContinuationAction's target. Each case casts owner and payload to
 * the types it expects, and all state it changes belongs to that owner.
 */
package com.belrebex.framework;

import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import callbacks.ContinuationAction;

import com.belrebex.framework.fragments.DialogFactory;
import com.belrebex.framework.fragments.FragmentCallbacks;

public final class CallbackTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final int value;
    public final Object payload;

    /**
     * The arguments come in the order owner, value, payload, kind; value is a queue state, a
     * message id or an error code, depending on kind.
     */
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
                int requiredState = this.value;
                PendingAction action = (PendingAction) this.payload;
                TreeMap queues = billing.queues;
                ReentrantReadWriteLock lock = billing.lock;
                ((ReadWriteLock) lock).writeLock().lock();
                try {
                    // Only a state key that already exists is touched. A null action clears that
                    // state's whole list; otherwise only that action is removed, and the key is
                    // dropped once its list is empty or null. Example: if state 3 holds [a, b],
                    // removing a leaves [b], and removing b then drops key 3.
                    if (queues.containsKey(requiredState)) {
                        if (action != null) {
                            List actions = (List) queues.get(requiredState);
                            if (actions != null) {
                                actions.remove(action);
                            }
                            if (actions == null || actions.isEmpty()) {
                                queues.remove(Integer.valueOf(requiredState));
                            }
                        } else {
                            queues.remove(Integer.valueOf(requiredState));
                        }
                    }
                    return;
                } finally {
                    ((ReadWriteLock) lock).writeLock().unlock();
                }
            case 1:
                BillingService service = (BillingService) this.owner;
                FragmentCallbacks callbacks = (FragmentCallbacks) this.payload;
                GameActivityBase activity = service.activity;
                int messageId = this.value;
                // A value of 0 selects a default message resource.
                if (messageId == 0) {
                    messageId = 2131691350;
                }
                DialogFactory dialog = service.dialogFactory;
                String leftButton = null;
                // The first call creates the dialog and stores it on the service, and later calls
                // only update its text, with progress -1.0f in both cases. The left button is
                // added only when callbacks is non-null.
                if (dialog == null) {
                    String title = activity.getResources().getString(2131691324);
                    if (callbacks != null) {
                        leftButton = activity.getResources().getString(2131690045);
                    }
                    service.dialogFactory = DialogFactory.showProgressDialog(0, activity, callbacks, -1.0f, null, title, activity.getNativeString(messageId), leftButton, 1);
                } else {
                    dialog.updateProgress(activity.getNativeString(messageId), null, -1.0f, 0);
                }
                return;
            default:
                ContinuationAction continuation = (ContinuationAction) this.owner;
                Object result = this.payload;
                int errorCode = this.value;
                continuation.target.onResult(errorCode, result);
                return;
        }
    }
}
