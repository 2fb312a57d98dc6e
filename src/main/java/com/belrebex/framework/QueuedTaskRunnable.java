/*
 * Adds a PendingAction to the billing service's per-key queues under the write lock, then starts
 * billing processing; when the task is not queued, the fallback runs instead. queues is a TreeMap,
 * so keys stay in ascending order.
 */
package com.belrebex.framework;

import java.util.LinkedList;
import java.util.TreeMap;

public final class QueuedTaskRunnable implements Runnable {
    public final BillingService service;
    public final boolean force;
    public final int key;
    public final PendingAction task;
    public final Runnable fallback;
    public QueuedTaskRunnable(BillingService service, boolean force, int key, PendingAction task, Runnable fallback) {
        this.service = service;
        this.force = force;
        this.key = key;
        this.task = task;
        this.fallback = fallback;
    }

    @Override
    public final void run() {
        TreeMap queues = service.queues;
        service.lock.writeLock().lock();
        boolean queued = false;
        try {
            // Without force, a task is only queued when no task with this key is waiting yet
            if(force || !queues.containsKey(key)) {
                // With force, the task can be appended to an existing key's list; otherwise a new
                // list is created for the key.
                if (!queues.containsKey(key)) {
                    queues.put(key, new LinkedList());
                }
                ((LinkedList)queues.get(key)).add(task);
                queued = true;
            }
        } finally {
           service.lock.writeLock().unlock();
        }
        // Both follow-up calls run after the write lock is released.
        if(queued) {
            service.startBillingTask();
        }
        else if(fallback != null) {
            fallback.run();
        }
    }
}
