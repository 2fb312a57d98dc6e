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

/**
 * Overwrites the first file found by the previous lookup, or creates a new Drive file under the
 * parent path when none is found.
 */
public final class DriveUploadContinuation implements Continuation {
    public final CloudDriveManager owner;
    public final SyncItem request;
    public final String accountName;
    public final long modifiedTime;
    public final File localFile;
    public final DriveNode metadata;
    public final String description;

    public DriveUploadContinuation(CloudDriveManager owner, SyncItem request, String accountName, long modifiedTime, File localFile, DriveNode metadata, String description) {
        this.owner = owner;
        this.request = request;
        this.accountName = accountName;
        this.modifiedTime = modifiedTime;
        this.localFile = localFile;
        this.metadata = metadata;
        this.description = description;
    }

    @Override
    public final Object then(Task task) {
        // Calls getResult before checking success; on a failed task that getter throws rather than
        // falling through to creation.
        List files = (List) task.getResult();
        boolean canUseExisting = task.isSuccessful() && files != null && !files.isEmpty();
        SyncItem item = request;
        if (canUseExisting) {
            item.entry = (FileEntry) files.get(0);
            item.entry.getPath();
            // etag and lastSync are rewritten before the metadata is built, so the upload carries
            // the new values.
            item.entry.etag = accountName;
            item.entry.lastSync = Long.toString(modifiedTime);

            DriveFile driveFile = (DriveFile) item.entry;
            com.google.api.services.drive.model.File meta = driveFile.buildMetadata(false);
            FileContent content = new FileContent(null, localFile);
            // Mode 1 writes to the existing file; mode 0 below creates a new one.
            return driveFile.drive.submitCall(new FileWriteCallable(driveFile, meta, content, 1));
        }

        DriveFile driveFile = new DriveFile(owner.driveSession, metadata, item.remoteName, accountName, description, Long.toString(modifiedTime));
        item.entry = driveFile;

        com.google.api.services.drive.model.File meta = driveFile.buildMetadata(true);
        FileContent content = new FileContent(null, localFile);
        return owner.driveSession.submitCall(new FileWriteCallable(driveFile, meta, content, 0));
    }
}
