/*
 * Holds one of several continuations, chosen by kind, each reading its owner, key and value fields
 * as different types. Kind 0 resolves a folder lookup, waiting on the shared lock registry while
 * another lookup of the same key is in progress. Kind 1 moves listed files to a new parent. Kind 3
 * runs a follow-up on the first found entry with an UploadCompleteListener attached. Any other
 * kind writes and uploads a lock file when Drive has none. onConsumeResponse handles a billing
 * consume result.
 */
package app.drive;

import android.util.Pair;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import app.tasks.DriveExecutor;
import app.files.FileHasher;

import com.belrebex.framework.BaseTask;
import com.belrebex.framework.BillingService;
import com.belrebex.framework.CallableTask;
import com.belrebex.framework.CloudDriveManager;
import com.belrebex.framework.ConsumePurchaseTask;
import com.belrebex.framework.SyncItem;
import com.belrebex.framework.UploadCompleteListener;
import com.belrebex.nativeframework.FeralGoogleBillingServicesInterface;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.api.client.http.FileContent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

// Step shared by several drive, sync and billing operations; kind selects which one runs.
public final class TaskStep implements Continuation, ConsumeResponseListener {
  public final int kind;
  /**
   * Their types depend on kind; e.g. for kind 0 owner is a DriveFolder, key a Pair cache key and
   * value the TransferCallable that creates the folder.
   */
  public final Object owner, key, value;

  public TaskStep(Object owner, int kind, Object key, Object value)
  {
    this.kind = kind;
    this.owner = owner;
    this.key = key;
    this.value = value;
  }

  /**
   * Reports the consume outcome to native code, where response code 0 means success, drops a
   * consumed purchase from the owned list, then clears the task from the consume bucket (key 300).
   */
  public void onConsumeResponse(BillingResult result, String purchaseToken)
  {
    final ConsumePurchaseTask task = (ConsumePurchaseTask) owner;
    final String productId = (String) key;
    final ConsumePurchaseTask next = (ConsumePurchaseTask) value;
    final BillingService service = task.client;
    BillingService.describe(result);
    if (result.getResponseCode() == 0) {
      // Only a successful consume removes the purchase, matched by token; on failure it stays in
      // the owned list.
      service.purchased.removeIf(p -> p.getPurchaseToken().equals(purchaseToken));
    }
    FeralGoogleBillingServicesInterface.nativeConsumePurchaseCompleted(productId, purchaseToken,
      result.getResponseCode() == 0);
    // Runs whether or not the consume succeeded, so the next task is queued either way.
    service.scheduleAction(300, next);
    service.startBillingTask();
  }

  @SuppressWarnings("unchecked")
  @Override
  public Object then(Task task) throws IOException, InterruptedException
  {
    switch (kind) {
    case 0: {
      final DriveFolder folder = (DriveFolder) owner;
      final Pair cacheKey = (Pair) key;
      final TransferCallable creator = (TransferCallable) value;
      // A found folder is accepted only when the parent's own lookup succeeded; otherwise the
      // registry path below runs.
      final ResultStatus parentStatus = (ResultStatus) folder.parent.state.get();
      if (parentStatus == ResultStatus.Success) {
        List result = task.isSuccessful() ? (List) task.getResult() : null;
        if (task.isSuccessful() && result != null && !result.isEmpty()) {
          folder.state.set(ResultStatus.Success);
          // Only the first match is adopted; any others with the same name are ignored.
          folder.adoptChild((DriveNode) result.get(0));
          return result.get(0);
        }
      }
      // Wait while another lookup of the same folder is pending
      final LockMap registry = DriveStore.lockRegistry;
      // wait releases the monitor so other threads can update the registry; the loop checks the
      // entry again after each wake-up.
      synchronized (registry) {
        while (true) {
          Pair entry = registry.get(cacheKey);
          if (entry == null) {
            // A missing entry counts as could-not-be-created, so this thread goes on to create the
            // folder.
            entry = new Pair<>(CreationState.CouldNotBeCreatedOrLocated, null);
          }
          final CreationState creationState = (CreationState) entry.first;
          if (creationState == CreationState.CouldNotBeCreatedOrLocated) {
            break;
          }
          // Another thread already has the folder, so this node adopts that one instead of
          // creating a duplicate.
          if (creationState == CreationState.IsInDrive) {
            folder.state.set(ResultStatus.Success);
            folder.adoptChild((DriveNode) entry.second);
            return entry.second;
          }
          registry.wait();
        }
        // Marked before creating so that later lookups of the same key wait; creator.call() runs
        // while the registry lock is still held.
        registry.put(cacheKey, new Pair<>(CreationState.WillBeCreatedOrLocated, null));
        return creator.call();
      }
    }
    case 1: {
      final DriveOperations operations = (DriveOperations) owner;
      final List<DriveNode> nodes = (List<DriveNode>) key;
      final DriveNode newParent = (DriveNode) value;
      ArrayList list = new ArrayList<>();
      // A failed or null listing leaves the list empty, so awaitAll is given no tasks.
      if (task.isSuccessful() && task.getResult() != null) {
        String firstName = nodes.get(0).name;
        ArrayList result = (ArrayList) task.getResult();
        for (Object o : result) {
          final DriveFile file = (DriveFile) o;
          // Each file is removed from its old parent's cache under its old key before its parent
          // is switched; the transfer then gets the old parent.
          file.parent.rename(file.parentPath, file.name);
          final DriveNode oldParent = file.parent;
          file.parent = newParent;
          list.add(file.drive.submitCall(new TransferCallable(file, oldParent, 1)));
        }
      }
      return operations.awaitAll(list);
    }
    case 3: {
      final CloudDriveManager manager = (CloudDriveManager) owner;
      final SyncItem item = (SyncItem) key;
      final AtomicBoolean done = (AtomicBoolean) value;
      List result = task.isSuccessful() ? (List) task.getResult() : null;
      BaseTask next;
      // Only the first entry found is used.
      if (task.isSuccessful() && result != null && !result.isEmpty()) {
        final FileEntry entry = (FileEntry) result.get(0);
        entry.getPath();
        final DriveFile file = (DriveFile) entry;
        next = file.drive.submitCall(new DriveExecutor(file, 1));
        UploadCompleteListener listener = new UploadCompleteListener(manager, item, entry, done);
        next.addOnCompleteListener(next.m_executor, listener);
      } else {
        // With nothing found, the manager is marked failed and done is set at once, and the step
        // returns null.
        String path = item.remoteName;
        manager.failed.set(true);
        done.set(true);
        next = null;
      }
      return next;
    }
    default: {
      final CloudDriveManager manager = (CloudDriveManager) owner;
      final File lockFile = (File) key;
      final String contents = (String) value;
      List result = task.isSuccessful() ? (List) task.getResult() : null;
      boolean successful = task.isSuccessful();
      CallableTask upload = null;
      // No lock file in Drive yet: write one locally and upload it
      if (successful && result != null && result.isEmpty()) {
        try {
          lockFile.createNewFile();
          FileHasher.writeString(lockFile, contents);
        } catch (IOException e) {
          e.printStackTrace();
          // A lock file that cannot be written closes the activity, and no upload is
          // queued.
          manager.activity.finish();
          return null;
        }
        final DriveStore store = manager.driveSession;
        final DriveNode folder = manager.rootEntry;
        // The lock file's local modification time in milliseconds, as a decimal string.
        String modified = Long.toString(lockFile.lastModified());
        DriveFile lock = new DriveFile(store, folder, "feral.lock", "feral.lock", "feral.lock", modified);
        com.google.api.services.drive.model.File metadata = lock.buildMetadata(true);
        FileContent content = new FileContent(null, lockFile);
        // The metadata comes from buildMetadata(true) and the content from the local lock file;
        // this task is what the step yields, and the step yields null when a lock already exists
        // or the listing failed.
        upload = store.submitCall(new FileWriteCallable(lock, metadata, content, 0));
      }
      return upload;
    }
    }
  }
}
