/*
 * Runs on the store's executor against one cached folder. Mode 0 deletes the folder in Drive and
 * records the outcome in the folder's state. Any other mode returns the cached entries without a
 * network call. The force flag means "delete even if non-empty" in mode 0, and "files only, no
 * folders" in the other mode.
 */
package app.drive;

import com.google.api.services.drive.Drive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

public final class DeleteOrListCallable implements Callable<List<FileEntry>> {

    public final int mode;
    public final DriveFolder node;
    public final boolean force;

    public DeleteOrListCallable(DriveFolder node, boolean force, int mode) {
        this.mode = mode;
        this.node = node;
        this.force = force;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<FileEntry> call() throws IOException {
        switch (mode) {
            case 0: {
                final DriveStore store = node.store;
                AtomicReference<ResultStatus> state = node.state;
                // The state is reset first, so a failure left by an earlier call does not persist
                // once this one succeeds.
                state.set(ResultStatus.Success);
                try {
                    final Drive client = store.driveClient;
                    // A non-empty folder is only deleted when forced
                    if (force || node.isFolderEmpty()) {
                        client.files().delete(node.fileId).execute();
                    }

                    return null;

                } catch (IOException ex) {
                    // The mapped status is stored before rethrowing, so code that reads the state
                    // later sees why the task failed.
                    state.set(DriveStore.statusFromException(ex));
                    throw ex;
                }
            }
            default: {
                // Cached files, plus the cached folders unless the flag is set
                ArrayList list = new ArrayList<>(node.filesByPath.values());
                if (!force) {
                    list.addAll(node.foldersByName.values());
                }
                return list;
            }
        }

    }
}
