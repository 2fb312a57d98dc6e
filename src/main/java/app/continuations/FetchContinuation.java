package app.continuations;

import O1.q_2;

/**
 * Holds the suspended state of one call into c_2.a so that it can pick up where it stopped when
 * resumed.
 */
public final class FetchContinuation extends s1.c_2 {
    public Object result;
    public int resumeState;
    public final c_2 owner;
    public q_2 request;
    public Object savedValue;

    public FetchContinuation(c_2 owner, s1.c_2 continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        int i = this.resumeState;
        // Setting the sign bit marks this as a resumed call, so c_2.a continues from the saved
        // state instead of starting fresh with a new continuation.
        this.resumeState = i | 0x80000000;
        // Resumes through the owner, passing this object so the saved fields are reused.
        return c_2.a(this.owner, this);
    }
}
