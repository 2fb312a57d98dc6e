/*
 * Continuation that takes the result of a file lookup and writes a local file to Drive, either
 * over the first file found or as a new file. On both paths it stores the chosen entry on the sync
 * item, stamps it with the given etag and modification time, builds metadata, and submits a
 * FileWriteCallable whose content is the local file. Mode 1 goes with the existing-file write and
 * mode 0 with the new file.
 */
package com.belrebex.framework;

import app.drive.DriveFile;
import app.drive.DriveNode;
import app.drive.FileEntry;
import app.drive.FileWriteCallable;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.api.client.http.FileContent;

import java.io.File;
import java.util.List;

public final class DriveUploadContinuation implements Continuation {
    public final CloudDriveManager owner;
    public final SyncItem request;
    public final String etag;
    public final long modifiedTime;
    public final File localFile;
    public final DriveNode parent;
    public final String folderPath;

    public DriveUploadContinuation(CloudDriveManager owner, SyncItem request, String etag, long modifiedTime, File localFile, DriveNode parent, String folderPath) {
        this.owner = owner;
        this.request = request;
        this.etag = etag;
        this.modifiedTime = modifiedTime;
        this.localFile = localFile;
        this.parent = parent;
        this.folderPath = folderPath;
    }

    @Override
    public final Object then(Task task) {
        List files = (List) task.getResult();
        // An existing remote file is reused only after a successful lookup with at least one
        // match, and the first element wins when there are several.
        boolean canUseExisting = task.isSuccessful() && files != null && !files.isEmpty();
        SyncItem item = request;
        if (canUseExisting) {
            item.entry = (FileEntry) files.get(0);
            item.entry.getPath();
            item.entry.etag = etag;
            // Stored as a decimal string, so a time of 1700000000000 ms becomes "1700000000000".
            item.entry.lastSync = Long.toString(modifiedTime);

            DriveFile driveFile = (DriveFile) item.entry;
            com.google.api.services.drive.model.File meta = driveFile.buildMetadata(false);
            FileContent content = new FileContent(null, localFile);
            return driveFile.drive.submitCall(new FileWriteCallable(driveFile, meta, content, 1));
        }

        // A new entry takes the item's remote name, the target parent and folder path, and the
        // same etag and time as an overwrite would.
        DriveFile driveFile = new DriveFile(owner.driveSession, parent, item.remoteName, etag, folderPath, Long.toString(modifiedTime));
        item.entry = driveFile;

        com.google.api.services.drive.model.File meta = driveFile.buildMetadata(true);
        FileContent content = new FileContent(null, localFile);
        return owner.driveSession.submitCall(new FileWriteCallable(driveFile, meta, content, 0));
    }
}
