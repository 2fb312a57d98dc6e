/*
 * Callback through which a BaseTask tells its single dependant that it has completed.
 */
package com.belrebex.framework;

public interface TaskCompleteListener {
    void onTaskComplete(BaseTask task);
}
