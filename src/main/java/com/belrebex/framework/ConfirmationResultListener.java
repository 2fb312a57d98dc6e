package com.belrebex.framework;

import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Receives the result code of the asset pack confirmation dialog. Nothing follows from it: the
 * pack's next state update reports whether the download goes on.
 */
public final class ConfirmationResultListener implements OnSuccessListener {
    /**
     * The result is ignored whatever its value.
     */
    @Override
    public final void onSuccess(Object resultCode) {
    }
}
