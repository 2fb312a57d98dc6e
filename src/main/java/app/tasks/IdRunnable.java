package app.tasks;

import com.belrebex.framework.BillingService;
import com.belrebex.framework.BillingTask;
import com.belrebex.framework.FeralBillingClientAPI;
import com.belrebex.framework.GameActivityBase;
import com.belrebex.framework.R;
import com.belrebex.framework.fragments.DialogFactory;
import com.belrebex.framework.fragments.FragmentCallbacks;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.TimeUnit;

/**
 * Runnable that dispatches on kind: 20 asks before clearing user data, 21 fails a purchase request,
 * 22 keeps an unresolved purchase for the retry timer, 23-25 call a late failure, complete or
 * success listener of a task.
 */
public final class IdRunnable implements Runnable {
    public final int kind;
    /**
     * owner and arg by kind: GameActivityBase and FragmentCallbacks for 20, BillingService with a
     * SKU String for 21 and with a Purchase for 22, Task with its listener for 23 to 25.
     */
    public final Object owner;
    public final Object arg;

    public IdRunnable(int kind, Object owner, Object arg) {
        this.kind = kind;
        this.owner = owner;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 20: {
                GameActivityBase activity = (GameActivityBase) owner;
                DialogFactory.showAlert(activity, (FragmentCallbacks) arg, null, activity.getString(R.string.clear_data_message),
                        activity.getString(android.R.string.ok), activity.getString(android.R.string.cancel));
                break;
            }
            case 21:
                // Code 1 reports a SKU the request may not buy.
                ((BillingService) owner).completePurchase(1, (String) arg);
                break;
            case 22: {
                BillingService svc = (BillingService) owner;
                // Nothing checks for duplicates, so a purchase posted twice is queued twice.
                svc.queued.add((FeralBillingClientAPI.Purchase) arg);
                // One timer re-checks every queued purchase; BillingTask kind 0 cancels it once the
                // list is empty.
                if (svc.retryFuture == null)
                    svc.retryFuture = svc.executor.scheduleRepeating(new BillingTask(svc, 0), 30L, 30L, TimeUnit.SECONDS);
                break;
            }
            // Kinds 23 to 25 forward an already finished task to a listener added later.
            case 23:
                ((OnFailureListener) arg).onFailure(((Task) owner).getException());
                break;
            case 24:
                ((OnCompleteListener) arg).onComplete((Task) owner);
                break;
            case 25:
                ((OnSuccessListener) arg).onSuccess(((Task) owner).getResult());
                break;
        }
    }
}
