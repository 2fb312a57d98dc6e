package app.continuations;

import O1.o_2;

/**
 * Holds the suspended state of one call into k_2.b, keeping both O1.i_2 values across suspension.
 */
public final class SyncContinuation extends s1.c_2 {
    public O1.i_2 first;
    public O1.i_2 second;
    public o_2 request;
    public Object result;
    public int resumeState;
    public final k_2 owner;

    public SyncContinuation(k_2 owner, s1.c_2 continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        int i = this.resumeState;
        // Setting the sign bit marks a resumption, which owner.b checks before creating a fresh
        // continuation.
        this.resumeState = i | 0x80000000;
        // Passes null for the request because the resumed call reads it from the saved field.
        return this.owner.b((o_2) null, this);
    }
}
