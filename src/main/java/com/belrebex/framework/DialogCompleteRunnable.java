/*
 * Tells native code that dialog dialogId completed, passing 0, null and true, while holding
 * GameActivityBase.dialogLock as LicenseCallback.allow also does.
 */
package com.belrebex.framework;

import com.belrebex.nativeframework.FeralGameActivityInterface;

public final class DialogCompleteRunnable implements Runnable {
    public DialogCompleteRunnable(int dialogId) {
        this.dialogId = dialogId;
    }

    @Override
    public final void run() {
        synchronized (GameActivityBase.dialogLock) {
            FeralGameActivityInterface.nativeDialogComplete(this.dialogId, 0, null, true);
        }
    }

    public final int dialogId;
}
