/*
 * Runs deferred work for an AllTasksTask. Id 0 completes a task created with no inputs as
 * successful, and any other id clears m_sizeChanged when a listener is set.
 */
package com.belrebex.framework;

import androidx.annotation.NonNull;

public final class TaskRunnable implements Runnable {

    public final int m_targetId;
    @NonNull public final AllTasksTask m_target;

    public TaskRunnable(@NonNull AllTasksTask target, int targetId) {
        m_targetId = targetId;
        m_target = target;
    }

    @Override
    public final void run()
    {
        switch (m_targetId) {
            default:
                if (m_target.m_sizeChanged && m_target.m_listener != null) {
                    m_target.m_sizeChanged = false;
                }
                break;

            case 0:
                // With no inputs nothing can cancel or fail the task, so it completes as
                // successful with a null result.
                m_target.m_cancelled = false;
                m_target.m_success = true;
                m_target.dispatchCompletion();
                break;
        }
     }
}
