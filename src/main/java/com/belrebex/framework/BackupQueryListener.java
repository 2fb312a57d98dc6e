/*
 * Completion listener for the Drive tasks that BillingManager.queryPurchases starts. Kind 0
 * follows the backup-folder lookup, and any other kind follows the wait on gathered futures. In
 * both cases, if queryPurchases starts no further step, the activity's pending backup is resumed.
 */
package com.belrebex.framework;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.Iterator;

public final class BackupQueryListener implements OnCompleteListener {
    public final int kind;
    public final BillingManager owner;

    public BackupQueryListener(BillingManager owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onComplete(Task task) {
        switch (this.kind) {
            case 0:
                // If backupFolder is still null after the lookup, or if queryPurchases chains
                // nothing more, the activity's pending backup is resumed.
                if (this.owner.backupFolder == null || !this.owner.queryPurchases()) {
                    this.owner.activity.resumePendingBackup();
                }
                return;
            default:
                Iterator it = this.owner.skuDetails.values().iterator();
                if (it.hasNext()) {
                    it.next().getClass();
                    throw new ClassCastException();
                }
                if (this.owner.queryPurchases()) {
                    return;
                }
                this.owner.activity.resumePendingBackup();
                return;
        }
    }
}
