/*
 * Runs one Callable or Runnable as a BaseTask: run executes the work, records its outcome and
 * calls dispatchCompletion from a finally block. When m_targetId is 0, m_work is a Callable whose
 * return value becomes the result. Any other value treats m_work as a Runnable with a null result.
 */
package com.belrebex.framework;

import androidx.annotation.NonNull;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

public final class CallableTask extends BaseTask implements Runnable {

    public CallableTask(@NonNull ExecutorService executor, @NonNull Object work, int targetId) {
        super(executor);
        m_targetId = targetId;
        m_work = work;
    }

    @Override
    public final void run()
    {
        switch (m_targetId) {
            default:
                try {
                    ((Runnable)m_work).run();

                    m_result = null;
                    m_success = true;
                } catch (Exception e) {
                    e.printStackTrace();

                    m_success = false;
                    m_exception = e;
                } finally {
                    // If the work throws an Error, the catch is skipped and m_success stays false
                    // with no exception. dispatchCompletion then records a plain Exception for the
                    // failure listeners before the Error leaves run.
                    dispatchCompletion();
                }
                break;

            case 0:
                try {
                    Callable workFunc = (Callable)m_work;
                    m_result = workFunc.call();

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

    @NonNull public final Object m_work;
    public final int m_targetId;
}
