package com.belrebex.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.drive.DriveOperations;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Chains built the way the Drive code builds them: submitCall, continueWithTask, continueWith, and
 * awaitAll inside a continuation, on the store's executor.
 */
public class TaskFrameworkTest {
    private final DriveOperations ops = new DriveOperations(null) {};
    /**
     * Keeps the inner chain so tests can read its own result and state after the outer task
     * finishes.
     */
    private final Task[] listed = new Task[1];

    /**
     * The first call gives 2. The inner chain passes it to step, then adds 1 to step's result.
     * With step multiplying by 10 that gives 21. awaitAll then waits on the inner chain and an
     * unrelated "other" call.
     */
    private Task chain(Continuation step) {
        return ops.submitCall(() -> 2).continueWithTask(first -> {
            listed[0] = ops.submitCall(() -> first.getResult())
                    .continueWithTask(step)
                    .continueWith(t -> {
                        // Rethrowing keeps the step's failure in the chain. Reading the result of
                        // a failed task would throw instead.
                        if (!t.isSuccessful())
                            throw t.getException();
                        return (Integer) t.getResult() + 1;
                    });
            ArrayList tasks = new ArrayList();
            tasks.add(listed[0]);
            tasks.add(ops.submitCall(() -> "other"));
            return ops.awaitAll(tasks);
        });
    }

    @Test
    public void chainCompletesWithResult() throws Exception {
        Task all = chain(t -> ops.submitCall(() -> (Integer) t.getResult() * 10));
        CountDownLatch done = new CountDownLatch(1);
        all.addOnCompleteListener(ops.executor, t -> done.countDown());

        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertTrue(all.isSuccessful());
        // 2 * 10 + 1.
        assertEquals(21, listed[0].getResult());
    }

    @Test
    public void failingStepFailsChainAndReachesFailureListener() throws Exception {
        // The step throws, so the inner chain and the awaitAll task both fail.
        Task all = chain(t -> { throw new IOException("step failed"); });
        Exception[] failure = new Exception[1];
        CountDownLatch done = new CountDownLatch(1);
        all.addOnFailureListener(ops.executor, e -> {
            failure[0] = e;
            done.countDown();
        });

        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertFalse(all.isSuccessful());
        assertFalse(listed[0].isSuccessful());
        // The step's own message reaches the failure listener through every stage.
        assertEquals("step failed", failure[0].getMessage());
    }

    @Test
    public void listenersRunOnTheExecutorTheyWereGiven() throws Exception {
        ExecutorService given = Executors.newSingleThreadExecutor(r -> new Thread(r, "given"));
        List<String> threads = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch gate = new CountDownLatch(1), done = new CountDownLatch(3);
        Runnable note = () -> { threads.add(Thread.currentThread().getName()); done.countDown(); };
        // ok blocks until the gate opens, so both of its listeners are attached while it is still
        // pending.
        Task ok = ops.submitCall(() -> gate.await(5, TimeUnit.SECONDS));
        Task bad = ops.submitCall(() -> { throw new IOException("failed"); });
        ok.addOnCompleteListener(given, t -> note.run());
        ok.addOnSuccessListener(given, r -> note.run());
        bad.addOnFailureListener(given, e -> note.run());
        gate.countDown();

        assertTrue(done.await(5, TimeUnit.SECONDS));
        // All three listeners ran on the given thread, neither on the store's executor nor on the
        // caller.
        assertEquals(Arrays.asList("given", "given", "given"), threads);
    }

    @Test
    public void resultOfIncompleteOrFailedTaskThrows() throws Exception {
        CountDownLatch gate = new CountDownLatch(1), done = new CountDownLatch(1);
        Task pending = ops.submitCall(() -> gate.await(5, TimeUnit.SECONDS));
        Task failed = ops.submitCall(() -> { throw new IOException("failed"); });
        failed.addOnCompleteListener(ops.executor, t -> done.countDown());
        // The gate is still closed here, so the task is pending.
        assertThrows(IllegalStateException.class, () -> pending.getResult());
        gate.countDown();

        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Plain getResult wraps the failure in a RuntimeException. getResult with a class rethrows
        // it unwrapped.
        assertEquals("failed", assertThrows(RuntimeException.class, () -> failed.getResult()).getCause().getMessage());
        assertEquals("failed", assertThrows(IOException.class, () -> failed.getResult(IOException.class)).getMessage());
    }
}
