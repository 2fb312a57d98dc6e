/*
 * Runs a Continuation after a source task and completes with its outcome. The constructor attaches
 * this task as the source's dependant. The source's completion then calls onTaskComplete, which
 * submits run to the executor, and run calls the continuation with the source whatever its
 * outcome. In mode 0 the return value is the result. In mode 1 the continuation returns a Task,
 * and this task attaches to it or listens to it, completing with its copied state only when it
 * finishes.
 */
package com.belrebex.framework;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.ExecutorService;

public final class ContinuationTask extends BaseTask implements Runnable, TaskCompleteListener {
    public ContinuationTask(@NonNull ExecutorService executor, @NonNull BaseTask source, @NonNull Continuation continuation, int targetId) {
        super(executor);
        m_targetId = targetId;

        // Both branches set m_source and m_continuation before attaching. An already complete
        // source calls onTaskComplete inside attachDependant, which compares against m_source and
        // submits run, and run reads m_continuation.
        switch (m_targetId) {
            default:
                m_source = source;
                m_continuation = continuation;
                m_source.attachDependant(this);
                break;

            case 0:
                m_source = source;
                m_continuation = continuation;
                m_source.attachDependant(this);
                break;
        }
    }

    @Override
    public final void onTaskComplete(BaseTask source) {
        switch (m_targetId) {
            default:
                // The original source starts the continuation; any other caller is the inner task
                // attached in run, and its outcome becomes this task's.
                if (((ContinuationTask) this).m_source == source) {
                    m_executor.submit(this);
                } else {
                    m_cancelled = source.m_cancelled;
                    if (source.m_exception != null)
                        m_exception = source.m_exception;

                    m_result = source.m_result;
                    m_success = source.isSuccessful();
                    dispatchCompletion();
                }
                break;

            case 0:
                if (((ContinuationTask) this).m_source == source) {
                    m_executor.submit(this);
                }
                break;
        }
    }

    @Override
    public final void run() {
                switch (m_targetId) {
                    default:
                        BaseTask source = ((ContinuationTask) this).m_source;

                        Task wrappedTask;
                        try {
                            Continuation continuation = ((ContinuationTask) this).m_continuation;
                            wrappedTask = (Task) continuation.then(source);
                        } catch (Exception e) {
                            e.printStackTrace();
                            wrappedTask = null;
                            m_exception = e;
                        }

                        // A continuation that returned null without throwing reaches the else
                        // branch with no exception, so this task succeeds with a null result.
                        if (wrappedTask != null) {
                            // An inner BaseTask reports back through onTaskComplete, where it
                            // takes the copying branch because it is not m_source. Attaching
                            // throws InvalidParameterException if the inner task already has a
                            // dependant.
                            if (wrappedTask instanceof BaseTask) {
                                ((BaseTask) wrappedTask).attachDependant(this);
                            } else {
                                // Other Task types take no dependant, so their outcome is copied
                                // by a listener.
                                wrappedTask.addOnCompleteListener(m_executor, done -> {
                                    // Runs on m_executor after the inner task completes. getResult
                                    // is called only on success, since it throws for a failed or
                                    // cancelled task.
                                    m_cancelled = done.isCanceled();
                                    m_exception = done.getException();
                                    m_result = done.isSuccessful() ? done.getResult() : null;
                                    m_success = done.isSuccessful();
                                    dispatchCompletion();
                                });
                            }
                        } else {
                            // A continuation that threw fails this task, as in mode 0.
                            m_result = null;
                            m_cancelled = false;
                            m_success = m_exception == null;
                            dispatchCompletion();
                        }
                        break;

                    case 0:
                        BaseTask sourceTask = ((ContinuationTask) this).m_source;

                        try {
                            Continuation continuation = ((ContinuationTask) this).m_continuation;
                            m_result = continuation.then(sourceTask);
                            m_success = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            m_success = false;
                            m_exception = e;
                        } finally {
                            dispatchCompletion();
                        }
                        break;
                }
            }

    public final int m_targetId;
    @NonNull public final BaseTask m_source;
    @NonNull public final Continuation m_continuation;
}
