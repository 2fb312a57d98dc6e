package com.belrebex.framework;

import androidx.annotation.NonNull;

/**
 * Target 0 completes an AllTasksTask successfully, which is the path for an empty task list. Any
 * other target clears the size-changed flag.
 */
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
                AllTasksTask notifyListeners = m_target;
                if (notifyListeners.m_sizeChanged && notifyListeners.m_listener != null) {
                    notifyListeners.m_pendingTasks.size();
                    notifyListeners.m_sizeChanged = false;
                }
                break;

            case 0:
                BaseTask finish = m_target;
                // These flags are forced because an empty set of tasks counts as success.
                finish.m_cancelled = false;
                finish.m_success = true;
                finish.dispatchCompletion();
                break;
        }
     }
}
