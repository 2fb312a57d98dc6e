/*
 * Runs an activity action once startup has finished. Phase 0 runs the action at once if
 * startupComplete is set, and otherwise queues a phase 1 copy on deferredTasks. A phase 1 run
 * executes the action and then calls runNextStartupTask.
 */
package com.belrebex.framework;

import app.dispatch.ActivityActionTask;

public final class DeferredRunnable implements Runnable {

    public final GameActivityBase activity;
    public final ActivityActionTask action;
    public final int phase;

    public DeferredRunnable(GameActivityBase activity, ActivityActionTask action, int phase) {
        this.phase = phase;
        this.activity = activity;
        this.action = action;
    }

    public final void run() {
        switch (phase) {
            default:
                this.action.run();
                this.activity.runNextStartupTask();
                break;

            case 0:
                if (activity.startupComplete) {
                    action.run();
                } else {
                    activity.deferredTasks.add(new DeferredRunnable(activity, action, 1));
                }
                break;
        }
    }
}
