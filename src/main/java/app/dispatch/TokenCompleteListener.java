/*
 * Handles completion of the messaging token request. In mode 0, a task with no exception that is
 * successful and has a non-null result passes its token to native code; every other mode or
 * outcome does nothing.
 */
package app.dispatch;

import com.belrebex.nativeframework.firebase.FeralCloudMessagingServiceInterface;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class TokenCompleteListener implements OnCompleteListener {
    public final int mode;

    public TokenCompleteListener(int mode) {
        this.mode = mode;
    }

    @Override // com.google.android.gms.tasks.OnCompleteListener
    public final void onComplete(Task task) {
        switch (this.mode) {
            case 0:
                Throwable exception = task.getException();
                if (exception == null) {
                    String token = (String) task.getResult();
                    // The task must both be free of an exception and report success, and a null
                    // result is skipped rather than sent.
                    boolean hasToken = task.isSuccessful() && task.getResult() != null;
                    if (hasToken) {
                        FeralCloudMessagingServiceInterface.nativeTokenObtained((String) task.getResult());
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }
}
