/*
 * Once the preceding task completes, clears the cached files of each listed folder and submits a
 * forced mode-0 DeleteOrListCallable for it, which deletes the folder in Drive whatever it
 * contains. In the recursive case, a FolderResolver is chained on each deletion's outcome.
 */
package app.drive;

import androidx.annotation.NonNull;

import app.support.FolderResolver;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.util.List;

public final class ChildrenRefreshContinuation implements Continuation<Void, Void> {
  public final List<DriveNode> folders;
  public final boolean recursive;

  public ChildrenRefreshContinuation(List<DriveNode> folders, boolean recursive) {
    this.folders = folders;
    this.recursive = recursive;
  }

  @Override
  public final Void then(@NonNull Task<Void> task) {
    final List<DriveNode> folders = this.folders;
    final boolean recursive = this.recursive;
    // The loop starts at index 1, so the element at index 0 is left untouched.
    for (int i = 1; i < folders.size(); i++) {
      if (recursive) {
        DriveFolder child = (DriveFolder) folders.get(i);
        String childName = child.parent.name;
        final DriveFolder node = (DriveFolder) child;
        node.filesByPath.clear();
        // Only this branch chains a FolderResolver in mode 2 on the deletion task; the other
        // branch submits the deletion alone.
        node.store.submitCall(new DeleteOrListCallable(node, true, 0)).continueWith(new FolderResolver(node, 2));

      } else {
        DriveFolder child = (DriveFolder) folders.get(i);
        final DriveFolder node = child;
        node.filesByPath.clear();
        node.store.submitCall(new DeleteOrListCallable(node, true, 0));
      }
    }
    // Returns as soon as every deletion is submitted, without waiting for them to finish.
    return null;
  }
}
