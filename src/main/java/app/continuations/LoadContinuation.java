package app.continuations;

import O1.m_2;

/**
 * Holds the suspended state of one call into i_2.b, including the request and any value produced
 * before suspending.
 */
public final class LoadContinuation extends s1.c_2 {
    public i_2 helper;
    public Object pending;
    public Object result;
    public m_2 request;
    public int resumeState;
    public final i_2 owner;
    public Object value;

    public LoadContinuation(i_2 owner, s1.c_2 continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        int i = this.resumeState;
        // Setting the sign bit marks a resumption, so owner.b reuses this object instead of
        // wrapping it again.
        this.resumeState = i | 0x80000000;
        // Passes null for the request; on resumption the saved request field is used instead.
        return this.owner.b((m_2) null, this);
    }
}
