package app.continuations;

/**
 * Holds the suspended state of one call into i_2.a, keeping locals that must survive a suspension.
 */
public final class SaveContinuation extends s1.c_2 {
    public c_2 cursor;
    public boolean flag;
    public i_2 helper;
    public Object result;
    public int resumeState;
    public final i_2 owner;

    public SaveContinuation(i_2 owner, s1.c_2 continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        int i = this.resumeState;
        // Setting the sign bit tells owner.a that this is a resumption rather than a new call.
        this.resumeState = i | 0x80000000;
        // The argument is passed as null because a resumed call reads its state from this object's
        // fields, not from the parameter.
        return this.owner.a((c_2) null, this);
    }
}
