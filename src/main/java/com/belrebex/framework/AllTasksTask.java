/*
 * Joins a collection of BaseTask objects into one task that completes after all of them. The
 * constructor makes itself the dependant of each input. Every finished input then reports through
 * onTaskComplete, which merges its cancellation, failure and exception into this task and drops it
 * from the pending collection. The last removal calls dispatchCompletion, and an empty input
 * completes successfully on the executor through TaskRunnable.
 */
package com.belrebex.framework;

import androidx.annotation.NonNull;

import java.util.Collection;
import java.util.concurrent.ExecutorService;

public final class AllTasksTask extends BaseTask implements TaskCompleteListener {
    public AllTasksTask(@NonNull ExecutorService executor, @NonNull Collection tasks) {
        super(executor);

        boolean sizeDecreased = false;
        m_sizeChanged = false;
        m_success = true;

        if (tasks.isEmpty()) {
            m_pendingTasks = null;
            executor.submit(new TaskRunnable(this, 0));
        } else {
            for (Object task : tasks) {
                if (!(task instanceof BaseTask)) {
                    throw new UnsupportedOperationException();
                }
            }

            // While this flag is set, onTaskComplete leaves tasks in the collection, because an
            // already complete input calls back from inside attachDependant and removing it there
            // would change the collection this loop is iterating.
            m_attachingDependencies = true;
            // The caller's collection is kept and shrunk in place as inputs finish, so it must be
            // mutable.
            m_pendingTasks = tasks;
            int initialSize = tasks.size();

            for (Object task : tasks) {
                ((BaseTask) task).attachDependant(this);
            }

            m_attachingDependencies = false;
            if (m_pendingTasks.size() == 1) {
                if (((BaseTask) m_pendingTasks.iterator().next()).m_complete) {
                    m_pendingTasks.clear();
                }
            } else {
                m_pendingTasks.removeIf(new CompletedTaskPredicate());
            }

            // Inputs that had already finished are only removed here, after attaching, so for
            // example three tasks with one already done leave two pending and set m_sizeChanged.
            sizeDecreased = m_pendingTasks.size() < initialSize;
            m_sizeChanged = sizeDecreased;

            if (m_pendingTasks.isEmpty()) {
                dispatchCompletion();
            }
        }
    }

    @Override
    public final void onTaskComplete(BaseTask task) {
        if (!m_pendingTasks.contains(task))
            return;

        if (!m_attachingDependencies) {
            m_pendingTasks.remove(task);
        }

        if (task.m_cancelled)
            m_cancelled = true;
        if (!task.isSuccessful())
            m_success = false;


        if (task.m_exception != null)
            m_exception = task.m_exception;

        if (m_pendingTasks.isEmpty()) {
            dispatchCompletion();
        }
    }

    public progress.ProgressListener m_listener;
    public boolean m_sizeChanged;
    public final Collection m_pendingTasks;
    public boolean m_attachingDependencies;
}
