package app.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Thin wrapper that runs work on an ExecutorService. A null service means the shared background
 * pool, created once, so short-lived wrappers do not each start threads of their own.
 */
public final class ScheduledExecutor {
    /**
     * Created on first use under the class lock and then shared by every wrapper built with a null
     * service.
     */
    private static ExecutorService sharedPool;

    public final ExecutorService executor;

    public ScheduledExecutor(ExecutorService executor) {
        this.executor = executor != null ? executor : sharedPool();
    }

    private static synchronized ExecutorService sharedPool() {
        if (sharedPool == null)
            sharedPool = Executors.newCachedThreadPool();
        return sharedPool;
    }

    /**
     * post, execute, submit and the one-argument schedule all run r as soon as the executor can;
     * none of them delays it.
     */
    public void post(Runnable r) {
        executor.execute(r);
    }

    public void execute(Runnable r) {
        executor.execute(r);
    }

    public void submit(Runnable r) {
        executor.execute(r);
    }

    public void schedule(Runnable r) {
        executor.execute(r);
    }

    /** Runs r once after delay; the third argument is unused (always 0). */
    public void schedule(Runnable r, long delay, long unused, TimeUnit unit) {
        ((ScheduledExecutorService) executor).schedule(r, delay, unit);
    }

    /** Runs r every period, the first time after initialDelay. */
    public ScheduledFuture scheduleRepeating(Runnable r, long period, long initialDelay, TimeUnit unit) {
        // The cast throws ClassCastException unless the wrapped service is a
        // ScheduledExecutorService; the cached shared pool is not one. period comes before
        // initialDelay here but after it in scheduleAtFixedRate.
        return ((ScheduledExecutorService) executor).scheduleAtFixedRate(r, initialDelay, period, unit);
    }
}
