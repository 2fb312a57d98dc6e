/*
 * Holds the steps of a CloudDriveManager sync pass as task continuations, each picked by mode.
 * Mode 0 downloads the retryQueue items into .tmp files; mode 1 installs those files by unpacking
 * archives or copying, then starts uploads from errorList and chains mode 3; mode 2 records the
 * root folder; mode 3 syncs downloadList items and refetches the folders in uploadList. Any other
 * mode looks up "feral.lock" entries under the root. Steps share progress through the manager's
 * lists and its failed and busy flags, and each list is drained under its own monitor.
 */
package com.belrebex.framework;

import app.callbacks.TaskCallback;
import app.drive.DeleteOrListCallable;
import app.drive.DriveFile;
import app.drive.DriveFolder;
import app.drive.DriveNode;
import app.drive.ErrorCallable;
import app.drive.FileEntry;
import app.drive.TransferCallable;
import app.files.FileHasher;
import app.support.FolderResolver;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DriveSyncContinuation implements Continuation {
    public final int mode;
    public final CloudDriveManager manager;

    public DriveSyncContinuation(CloudDriveManager cloudDriveManager, int i) {
        this.mode = i;
        this.manager = cloudDriveManager;
    }

    @Override
    public final Object then(Task task) throws IOException {
        switch (mode) {
            case 0:
                // Each retry item gets its own transfer task, and all of them are joined into one
                // combined task at the end.
                ArrayList downloads = new ArrayList();
                ArrayList retryQueue = manager.retryQueue;
                int size = retryQueue.size();
                for(int i = 0; i < size; i++) {
                    SyncItem item = (SyncItem)retryQueue.get(i);
                    if (item == null) {
                        continue;
                    }

                    FileEntry entry = item.entry;
                    File localFile = manager.getLocalFile(item, ".tmp");
                    FileOutputStream localOut;
                    try {
                        // A stale .tmp file must be deleted first; one that cannot be removed is
                        // treated as an IO failure.
                        if (localFile.exists() && !localFile.delete()) {
                            throw new FileNotFoundException(localFile.getPath());
                        }

                        File parentFile = localFile.getParentFile();
                        Objects.requireNonNull(parentFile);
                        if (!parentFile.exists() && !localFile.getParentFile().mkdirs()) {
                            throw new FileNotFoundException();
                        }

                        localOut = new FileOutputStream(localFile, false);
                    } catch (IOException e) {
                        // Any failure while preparing the local file finishes the activity.
                        e.printStackTrace();
                        manager.activity.finish();
                        localOut = null;
                    }

                    DriveFile driveFile = (DriveFile)entry;
                    BaseTask transfer = driveFile.drive.submitCall(new TransferCallable(driveFile, localOut, 0));
                    // If the transfer fails or the entry's status is not Success, the listener
                    // drops the item from retryQueue and passes it to handleFailure, so it is not
                    // installed by mode 1.
                    FailureCleanupListener cleanup = new FailureCleanupListener(manager, item);
                    transfer.addOnCompleteListener(transfer.m_executor, cleanup);
                    downloads.add(transfer);
                }

                AllTasksTask downloadsTask = manager.driveSession.awaitAll(downloads);
                TaskCallback downloadsCallback = new TaskCallback(3);
                downloadsTask.m_listener = downloadsCallback;
                if (downloadsTask.m_sizeChanged) {
                    downloadsTask.m_executor.execute(new TaskRunnable(downloadsTask, 1));
                }

                return downloadsTask;
            case 1:
                ArrayList queue = manager.retryQueue;

                for (int j = 0; j < queue.size(); j++) {
                    if (queue.get(j) != null) {
                        AtomicBoolean failed = manager.failed;
                        SyncItem syncItem = (SyncItem) queue.get(j);
                        File targetFile = manager.getLocalFile(syncItem, null);
                        File tmpFile = manager.getLocalFile(syncItem, ".tmp");
                        // A missing .tmp file means the download did not arrive, so the item fails
                        // without being installed.
                        if (!tmpFile.exists()) {
                            failed.set(true);
                        } else {
                            File parent = targetFile.getParentFile();
                            if (parent == null || (!parent.exists() && !parent.mkdirs())) {
                                failed.set(true);
                            } else {
                                // Any existing target file is removed before the new content is
                                // put in place.
                                targetFile.delete();
                                boolean isArchive = false;
                                // Only a readable regular file is checked;
                                // RandomAccessFile.readInt reads its first four bytes as a
                                // big-endian int.
                                if (tmpFile.exists() && !tmpFile.isDirectory() && tmpFile.canRead()) {
                                    try {
                                        try (RandomAccessFile raf = new RandomAccessFile(tmpFile, "r")) {
                                            int magic = raf.readInt();

                                            // ZIP archive signatures
                                            if (magic == 1347093252 || magic == 1347093766 ||
                                                    magic == 1347094280) {
                                                isArchive = true;
                                            }
                                        }
                                    } catch (IOException e) {
                                        // A file shorter than four bytes throws EOFException, an
                                        // IOException, so it is treated as not an archive.
                                        e.printStackTrace();
                                        isArchive = false;
                                    }
                                }

                                boolean installed;
                                if (isArchive) {
                                    if (!parent.exists() && !parent.mkdirs()) {
                                        installed = false;
                                    } else {
                                        installed = false;
                                        try {
                                            FileInputStream in = new FileInputStream(tmpFile);
                                            // Archives are unpacked into the target's parent
                                            // folder rather than written to the target path
                                            // itself.
                                            installed = FileHasher.unzip(in, parent);
                                            in.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else {
                                    installed = FileHasher.copy(tmpFile, targetFile);
                                }

                                if (installed) {
                                    // lastSync is parsed as milliseconds for setLastModified; null
                                    // or "0" falls back to the current time, and text that is not
                                    // a number throws NumberFormatException out of then().
                                    String lastSync = syncItem.entry.lastSync;
                                    long modified;
                                    if (lastSync == null) {
                                        modified = 0L;
                                    } else {
                                        modified = Long.parseLong(lastSync);
                                    }

                                    if (modified == 0L) {
                                        modified = System.currentTimeMillis();
                                    }

                                    targetFile.setLastModified(modified);
                                } else {
                                    failed.set(true);
                                }
                            }

                            // The .tmp file is removed whenever it existed, even when the parent
                            // folder could not be made or installing failed.
                            tmpFile.delete();
                        }
                    }
                }

                boolean syncFailed = manager.failed.get();
                // Any failure during installing ends the pass here: busy is cleared and native is
                // told the sync failed, with no uploads started.
                if (syncFailed) {
                    manager.busy.set(false);
                    manager.nativeSyncCompleteCallback(false);
                } else {
                    ArrayList uploads = new ArrayList();

                    // Each item is removed from errorList as it is taken, even when prepareUpload
                    // gives null, which marks the pass failed.
                    synchronized (manager.errorList) {
                        ListIterator listIterator = manager.errorList.listIterator();

                        while (listIterator.hasNext()) {
                            SyncItem pendingItem = (SyncItem) listIterator.next();
                            Task uploadTask = manager.prepareUpload(pendingItem);
                            if (uploadTask != null) {
                                uploads.add(uploadTask);
                            } else {
                                manager.failed.set(true);
                            }

                            listIterator.remove();
                        }
                    }

                    AllTasksTask uploadsTask = manager.driveSession.awaitAll(uploads);
                    TaskCallback uploadsCallback = new TaskCallback(3);
                    uploadsTask.m_listener = uploadsCallback;
                    if (uploadsTask.m_sizeChanged) {
                        uploadsTask.m_executor.execute(new TaskRunnable(uploadsTask, 1));
                    }

                    // When all uploads end, mode 3 runs next and FetchCompleteListener receives
                    // the outcome of the chain.
                    uploadsTask.continueWithTask(new DriveSyncContinuation(manager, 3)).addOnCompleteListener(
                            new FetchCompleteListener(manager));
                    // The folder maps are swapped back: the registered folders become current again,
                    // and the map expanded from them, now the previous one, is cleared for the next pass.
                    if (manager.folderMapMigrated) {
                        HashMap previous = manager.previousFolders;
                        HashMap current = manager.previousFolders = manager.folders;
                        manager.folders = previous;
                        current.clear();
                        manager.folderMapMigrated = false;
                    }
                }

                return null;
            case 2:
                // The result must be a folder, whose path and remote path are both set to its file
                // id; anything else, a failed task included, throws IOException, which fails the
                // task built from this continuation.
                if (task.isSuccessful() && task.getResult() != null) {
                    DriveNode root = (DriveNode)task.getResult();
                    if (root.isFolder()) {
                        manager.rootEntry = root;
                        root.isRoot = true;
                        root.remotePath = root.path = ((DriveFolder) root).fileId;
                        return null;
                    }
                }

                throw new IOException("findOrCreateRootFolder() failed");
            case 3:
                ArrayList tasks = new ArrayList();
                // Each downloadList item is removed after syncFile is tried; a null task marks the
                // pass failed, but the item is removed all the same.
                synchronized (manager.downloadList) {
                    ListIterator download = manager.downloadList.listIterator();

                    while (download.hasNext()) {
                        SyncItem item = (SyncItem) download.next();
                        Task syncTask = manager.syncFile(item);
                        if (syncTask != null) {
                            tasks.add(syncTask);
                        } else {
                            manager.failed.set(true);
                        }

                        download.remove();
                    }
                }

                synchronized (manager.uploadList) {
                    ListIterator uploads = manager.uploadList.listIterator();

                    while (uploads.hasNext()) {
                        DriveNode uploadedNode = (DriveNode)uploads.next();
                        DriveFolder folder = (DriveFolder) uploadedNode;
                        // The folder's path map is cleared before a call is submitted for it and
                        // its result is resolved by FolderResolver.
                        folder.filesByPath.clear();
                        BaseTask listTask = folder.store.submitCall(new DeleteOrListCallable(folder, false, 0));
                        FolderResolver listFunction = new FolderResolver(folder, 2);
                        Task resolvedTask = listTask.continueWith(listFunction);
                        tasks.add(resolvedTask);

                        uploads.remove();
                    }
                }

                // One combined task covers every sync task and every folder task gathered above.
                return manager.driveSession.awaitAll(tasks);

            default:
                // A failed earlier step or a missing root gives a task from ErrorCallable instead
                // of the lookup.
                return task.isSuccessful() && manager.rootEntry != null ? manager.rootEntry.listEntries("feral.lock", "feral.lock", false, true) : manager.driveSession.submitCall(new ErrorCallable(0));
        }
    }
}
