package com.belrebex.framework;

/**
 * A step queued on BillingService under the state it needs. execute() returns true when the step
 * is done and false while it is still waiting.
 */
public abstract class PendingAction {
    public boolean waiting;

    /**
     * A false result means the state this step needs is not reached yet.
     */
    public abstract boolean execute();
}
