/*
 * Completion listener for one sync item's transfer: when the task failed or the entry's status is
 * not Success, the item is taken out of the manager's retryQueue and handed to handleFailure,
 * while a successful item stays queued for installing.
 */
package com.belrebex.framework;

import app.drive.ResultStatus;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class FailureCleanupListener implements OnCompleteListener {
   public final CloudDriveManager manager;
   public final SyncItem item;
   public FailureCleanupListener(CloudDriveManager cloudDriveManager, SyncItem syncItem) {
      this.manager = cloudDriveManager;
      this.item = syncItem;
   }

   @Override
   public final void onComplete(Task task) {
      SyncItem syncItem = this.item;
      if (syncItem.entry.getStatus() != ResultStatus.Success || !task.isSuccessful()) {
         CloudDriveManager cloudDriveManager = this.manager;
         cloudDriveManager.retryQueue.remove(syncItem);
         cloudDriveManager.handleFailure(syncItem);
      }

   }
}
