package app.support;

import app.drive.DriveFolder;
import app.drive.DriveNode;

import com.belrebex.framework.AssetPackLoader;
import com.belrebex.framework.BillingManager;
import com.belrebex.framework.FolderEntry;
import com.belrebex.framework.fragments.DialogFactory;
import com.belrebex.framework.fragments.FragmentCallbacks;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.io.IOException;

/**
 * Several small callbacks in one class; kind selects the role: 1 authorises Drive requests with
 * the credential, 2 drops a deleted folder from its parent's cache, 3 answers the asset pack
 * progress dialog, 4 finishes a backup pass and 5 stores a resolved folder node in its entry.
 */
public final class FolderResolver implements HttpRequestInitializer, Continuation, FragmentCallbacks {
    /**
     * owner's type depends on kind: Credential for 1, DriveFolder for 2, AssetPackLoader for 3,
     * BillingManager for 4 and FolderEntry for 5.
     */
    public final Object owner;
    public final int kind;

    public FolderResolver(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    /**
     * Ignores kind, so only a kind 1 instance may serve as the request initializer.
     */
    @Override
    public void initialize(HttpRequest request) throws IOException {
        ((Credential) owner).initialize(request);
    }

    @Override
    public Object then(Task task) throws IOException {
        // Kinds 1 and 3 would reach the default branch and fail the FolderEntry cast; only 2, 4
        // and 5 serve as continuations.
        switch (kind) {
            case 2: {
                DriveFolder folder = (DriveFolder) owner;
                // Only the cached entry for this very node is dropped.
                if (task.isSuccessful() && folder.parent != null)
                    ((DriveFolder) folder.parent).foldersByName.remove(folder.name, folder);
                return null;
            }
            case 4: {
                BillingManager billingManager = (BillingManager) owner;
                // A released manager does nothing more.
                if (!billingManager.released) {
                    billingManager.flushPending(true);
                    // The pending backup resumes only when busy is clear after the flush.
                    if (!billingManager.busy)
                        billingManager.activity.resumePendingBackup();
                }
                return null;
            }
            default: {
                FolderEntry entry = (FolderEntry) owner;
                // A folder that could not be resolved fails the task, so the waiting refresh stops.
                if (!task.isSuccessful() || task.getResult() == null)
                    throw new IOException("fetchFolder() failed: " + entry.path);
                // The node is stored before it is returned, so later reads of the entry see it.
                entry.node = (DriveNode) task.getResult();
                return entry.node;
            }
        }
    }

    @Override
    public boolean onDialogResult(DialogFactory dialog, int requestCode, int resultCode, Object[] extras) {
        ((AssetPackLoader) owner).stopWaitingForProgress();
        return false;
    }
}
