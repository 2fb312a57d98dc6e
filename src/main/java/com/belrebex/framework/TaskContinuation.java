/*
 * Serves two callbacks. As a purchase acknowledgement listener, it forwards the billing result to
 * the owning BillingService's executor. As a task continuation, it reads one line from a file into
 * a StringBuilder, deletes the file and wakes a thread waiting on a monitor object.
 */
package com.belrebex.framework;

import purchases.PurchaseResultTask;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Shared continuation whose four fields are reinterpreted by each entry point: onAcknowledgePurchaseResponse
 * and then cast them to different types.
 */
public final class TaskContinuation implements Continuation, AcknowledgePurchaseResponseListener {
    public final Object lock;
    public final Object path;
    public final Object output;
    public final Object handler;

    public TaskContinuation(Object lock, Object path, Object output, Object handler) {
        this.lock = lock;
        this.path = path;
        this.output = output;
        this.handler = handler;
    }

    public void onAcknowledgePurchaseResponse(BillingResult result) {
        // Here lock is the acknowledge task, path and output are strings, and handler is the
        // purchase; other types throw ClassCastException.
        AcknowledgePurchaseTask task = (AcknowledgePurchaseTask) lock;
        String path = (String) this.path;
        String output = (String) this.output;
        FeralBillingClientAPI.Purchase purchase = (FeralBillingClientAPI.Purchase) handler;

        BillingService service = task.client;
        service.executor.post(new PurchaseResultTask(service, result, path, output, purchase, 1));
    }

    @Override
    public Object then(Task task) {
        // Here lock is the manager, path is the file to read, output is the buffer to fill, and
        // handler is the monitor to notify.
        CloudDriveManager manager = (CloudDriveManager) lock;
        File file = (File) path;
        StringBuilder builder = (StringBuilder) output;
        Object monitor = handler;
        String data = null;
        if (task.isSuccessful()) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(file));
                try {
                    // Only the first line is kept, and an empty file yields null, so nothing is
                    // appended.
                    data = reader.readLine();
                } catch (Throwable throwable) {
                    try {
                        reader.close();
                    } catch (Throwable suppressed) {
                        throwable.addSuppressed(suppressed);
                    }
                    throw throwable;
                }
                reader.close();
            } catch (IOException exception) {
                exception.printStackTrace();
                // A read failure finishes the activity but still falls through to the deletion and
                // the wake-up.
                manager.activity.finish();
            }

            if (data != null) {
                builder.append(data);
            }
        }

        file.delete();
        synchronized (monitor) {
            // Wakes a single waiter only after the buffer is filled and the file is deleted.
            monitor.notify();
            return null;
        }
    }
}
