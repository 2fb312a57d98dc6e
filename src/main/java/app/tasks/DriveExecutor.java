package app.tasks;

import app.drive.DriveFile;
import app.drive.DriveNode;
import app.drive.DriveStore;
import app.drive.ResultStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Small Drive steps run on a store's executor: kind 0 yields a cached folder as a one-item list,
 * kind 1 deletes a file in Drive, kind 3 hands a listing on unchanged.
 */
public final class DriveExecutor implements Callable<Object> {
    public final int kind;
    public final Object target;

    /**
     * name is not used; the folder alone becomes the kind 0 result.
     */
    public DriveExecutor(String name, DriveNode folder) {
        this.kind = 0;
        this.target = folder;
    }

    public DriveExecutor(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public Object call() throws IOException {
        switch (kind) {
            case 0: {
                ArrayList<Object> list = new ArrayList<>();
                list.add(target);
                return list;
            }
            case 1: {
                DriveFile file = (DriveFile) target;
                // Set before the request, so a failure below overwrites it and a successful delete
                // leaves Success.
                file.state.set(ResultStatus.Success);
                try {
                    file.drive.driveClient.files().delete(file.fileId).execute();
                } catch (IOException e) {
                    file.state.set(DriveStore.statusFromException(e));
                    throw e;
                }
                // The deleted file leaves its parent's cache.
                file.parent.rename(file.parentPath, file.name);
                return null;
            }
            // Kind 3 and any other kind return target as it is.
            default:
                return target;
        }
    }
}
