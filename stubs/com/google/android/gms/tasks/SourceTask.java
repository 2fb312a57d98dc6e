// Stand-in for Google Play services' internal Task implementation behind TaskCompletionSource and
// Tasks: completes once, then runs its listeners and continuations. Listeners given without an
// executor run on the main thread, as in the library.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.Executor;

final class SourceTask<TResult> extends Task<TResult> {
    static final Executor MAIN = r -> new Handler(Looper.getMainLooper()).post(r);
    static final Executor DIRECT = Runnable::run;

    private final ArrayList<Runnable> waiting = new ArrayList<>();
    private boolean complete;
    private boolean canceled;
    private TResult result;
    private Exception exception;

    boolean complete(TResult r, Exception e, boolean cancel) {
        ArrayList<Runnable> run;
        synchronized (waiting) {
            if (complete)
                return false;
            complete = true;
            result = r;
            exception = e;
            canceled = cancel;
            run = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Runnable x : run)
            x.run();
        return true;
    }

    /** Completes this task the way the given completed task did. */
    void copy(Task<?> from) {
        complete(from.isSuccessful() ? (TResult) from.getResult() : null, from.getException(), from.isCanceled());
    }

    private Task<TResult> listen(Executor executor, Runnable call) {
        synchronized (waiting) {
            if (!complete) {
                waiting.add(() -> executor.execute(call));
                return this;
            }
        }
        executor.execute(call);
        return this;
    }

    @Override
    public Task<TResult> addOnCanceledListener(OnCanceledListener listener) {
        return addOnCanceledListener(MAIN, listener);
    }

    @Override
    public Task<TResult> addOnCanceledListener(Activity activity, OnCanceledListener listener) {
        return addOnCanceledListener(activity.getMainExecutor(), listener);
    }

    @Override
    public Task<TResult> addOnCanceledListener(Executor executor, OnCanceledListener listener) {
        return listen(executor, () -> {
            if (canceled)
                listener.onCanceled();
        });
    }

    @Override
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        return addOnCompleteListener(MAIN, listener);
    }

    @Override
    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
        return addOnCompleteListener(activity.getMainExecutor(), listener);
    }

    @Override
    public Task<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> listener) {
        return listen(executor, () -> listener.onComplete(this));
    }

    @Override
    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        return addOnFailureListener(MAIN, listener);
    }

    @Override
    public Task<TResult> addOnFailureListener(Activity activity, OnFailureListener listener) {
        return addOnFailureListener(activity.getMainExecutor(), listener);
    }

    @Override
    public Task<TResult> addOnFailureListener(Executor executor, OnFailureListener listener) {
        return listen(executor, () -> {
            if (exception != null && !canceled)
                listener.onFailure(exception);
        });
    }

    @Override
    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        return addOnSuccessListener(MAIN, listener);
    }

    @Override
    public Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener) {
        return addOnSuccessListener(activity.getMainExecutor(), listener);
    }

    @Override
    public Task<TResult> addOnSuccessListener(Executor executor, OnSuccessListener<? super TResult> listener) {
        return listen(executor, () -> {
            if (isSuccessful())
                listener.onSuccess(result);
        });
    }

    @Override
    public <R> Task<R> continueWith(Continuation<TResult, R> continuation) {
        SourceTask<R> next = new SourceTask<>();
        listen(MAIN, () -> {
            try {
                next.complete(continuation.then(this), null, false);
            } catch (Exception e) {
                next.complete(null, e, false);
            }
        });
        return next;
    }

    @Override
    public <R> Task<R> continueWithTask(Continuation<TResult, Task<R>> continuation) {
        SourceTask<R> next = new SourceTask<>();
        listen(MAIN, () -> {
            try {
                Task<R> inner = continuation.then(this);
                if (inner == null)
                    next.complete(null, new NullPointerException("Continuation returned null"), false);
                else
                    inner.addOnCompleteListener(DIRECT, next::copy);
            } catch (Exception e) {
                next.complete(null, e, false);
            }
        });
        return next;
    }

    @Override
    public Exception getException() {
        synchronized (waiting) {
            return exception;
        }
    }

    /**
     * The library throws when the task is unfinished, failed or cancelled; this stub returns the
     * stored result, which is null in those cases.
     */
    @Override
    public TResult getResult() {
        synchronized (waiting) {
            return result;
        }
    }

    @Override
    public <X extends Throwable> TResult getResult(Class<X> type) throws X {
        if (type.isInstance(getException()))
            throw type.cast(getException());
        return getResult();
    }

    @Override
    public boolean isCanceled() {
        synchronized (waiting) {
            return canceled;
        }
    }

    @Override
    public boolean isComplete() {
        synchronized (waiting) {
            return complete;
        }
    }

    @Override
    public boolean isSuccessful() {
        synchronized (waiting) {
            return complete && !canceled && exception == null;
        }
    }
}
