/*
 * Handles the completion of one remote folder listing during a cloud file sync. It compares the
 * listed entries with the local copy of that folder and fills the owner's work lists. A failed
 * listing only sets the owner's failed flag, and a folder reported missing also has its cached
 * children cleared. In a sync, remote files whose recorded sync time does not match the local file
 * go to the retry queue. In a compare-only merge, conflicts go to the error list and absent files
 * go to the download list. Remote subfolders with no local directory are added to the upload list,
 * and local files absent from the listing are reported as errors or deleted.
 */
package com.belrebex.framework;

import app.drive.CacheNode;
import app.drive.DriveFolder;
import app.drive.FileEntry;
import app.drive.ResultStatus;
import util.PathUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;

public final class CloudFileSyncListener implements OnCompleteListener {
    public final CloudDriveManager owner;
    public final FolderEntry folder;
    /**
     * Paths already handled, supplied by the caller. In recursive mode this set both filters out
     * repeated remote paths and decides which local files count as present.
     */
    public final HashSet seenNames;
    /**
     * Set for a merge. Together with the owner's enabled flag it decides between queuing changes
     * and only comparing.
     */
    public final boolean mergeLocal;

    public CloudFileSyncListener(CloudDriveManager cloudDriveManager, FolderEntry folderEntry, HashSet seen, boolean merge) {
        owner = cloudDriveManager;
        folder = folderEntry;
        seenNames = seen;
        mergeLocal = merge;
    }

    @Override
    public final void onComplete(Task task) {
        // The node's state is checked as well as the task. A task that succeeded still counts as
        // failed if its node is not in Success.
        ResultStatus resultStatus = (ResultStatus) folder.node.state.get();
        if (!task.isSuccessful() || resultStatus != ResultStatus.Success) {
            owner.failed.set(true);
            if (resultStatus == ResultStatus.Missing) {
                DriveFolder directory = (DriveFolder) folder.node;
                directory.filesByPath.clear();
                directory.foldersByName.clear();
                return;
            }
            return;
        }
        List<CacheNode> cacheNodes = (List) task.getResult();
        if (cacheNodes != null) {
            boolean queueRemoteChanges;
            boolean isInitialSync;
            List remoteNames = new ArrayList();
            int size = cacheNodes.size();
            if (size != 0) {
                // The count is taken before filtering, so it includes folders and any lock file.
                // An empty listing makes no call.
                owner.nativeSetCloudFileCount(size);
            }
            // queueRemoteChanges is false only for a merge while syncing is disabled, which is the
            // compare-only case.
            if (mergeLocal && !owner.enabled) {
                queueRemoteChanges = false;
            }
            else {
                queueRemoteChanges = true;
            }
            boolean hasFolder = false;
            for(CacheNode node : cacheNodes) {
                if (!node.isFile) {
                    hasFolder = true;
                    continue;
                }

                // The lock file is never synced and never added to remoteNames, and the local pass
                // below skips it too.
                if(node.name.equals("feral.lock")) {
                    continue;
                }

                FileEntry fileEntry = (FileEntry) node;
                // remoteNames holds paths in recursive mode and plain names otherwise. This is why
                // the local pass tests against seenNames instead when recursive.
                String entryName = folder.recursive ? fileEntry.getPath() : fileEntry.name;
                // In non-recursive mode every file is processed, even if its path was seen before.
                if(!folder.recursive || !seenNames.contains(fileEntry.getPath())) {
                    remoteNames.add(entryName);
                    seenNames.add(fileEntry.getPath());

                    String name = fileEntry.name;
                    SyncItem syncItem = new SyncItem();
                    syncItem.fileName = name;
                    syncItem.folder = folder;
                    syncItem.remoteName = name;
                    syncItem.entry = fileEntry;
                    File file = owner.getLocalFile(syncItem, null);
                    long lastModified = file.lastModified();
                    String lastSync = fileEntry.lastSync;
                    // A missing sync time reads as 0, which never matches under an enabled sync,
                    // so such a file is always queued there.
                    long syncTime = lastSync == null ? 0 : Long.parseLong(lastSync);
                    if (queueRemoteChanges) {
                        isInitialSync = owner.enabled;
                        // With syncing enabled, a file is skipped only when its local modification
                        // time equals the recorded sync time exactly. Otherwise it is skipped when
                        // the local file is at least as new. Example: a sync time of 1000 with a
                        // local time of 1200 is queued when enabled but skipped otherwise. A
                        // missing local file is queued either way, because exists() is false.
                        if (file.exists() && (isInitialSync ? syncTime != 0 && syncTime == lastModified : syncTime <= lastModified)) {
                            continue;
                        }
                        owner.retryQueue.add(syncItem);
                    }
                    else {
                        // In compare-only mode, a local file newer than its recorded sync is a
                        // conflict and a missing one needs downloading. One no newer than the sync
                        // time needs nothing.
                        if (file.exists() && lastModified > syncTime) {
                            owner.errorList.add(syncItem);
                        }
                        else if (!file.exists()) {
                            owner.downloadList.add(syncItem);
                        }
                    }
                }
            }

            // Remote folders that have no local counterpart are queued, newest entries last, in a
            // compare-only merge and in a sync while syncing is enabled
            if (hasFolder && (!queueRemoteChanges || owner.enabled)) {
                List<DriveFolder> subFolders = owner.uploadList;
                // Additions are made while holding the upload list's monitor, and contains() keeps
                // a folder from being listed twice.
                synchronized(subFolders) {
                    CacheNode cacheNode;
                    ListIterator<CacheNode> it = cacheNodes.listIterator(cacheNodes.size());
                    while(it.hasPrevious()) {
                        cacheNode = it.previous();
                        if (!cacheNode.isFile) {
                            DriveFolder driveFolder = (DriveFolder) cacheNode;
                            String folderPath = driveFolder.remotePath;
                            // Remote paths are prefixed with the root folder unless the owner uses
                            // relative paths. For example, root R and remote path a/b give R/a/b
                            // under the app's external files directory.
                            if(!owner.useRelativePaths) {
                                folderPath = owner.rootFolderPath + "/" + folderPath;
                            }

                            File externalDir = owner.activity.getExternalFilesDir(null);
                            if (!new File(externalDir, folderPath).exists()) {
                                if(!owner.uploadList.contains(driveFolder)) {
                                    owner.uploadList.add(driveFolder);
                                }
                            }
                        }
                    }
                }
            }

            // Local files missing from the remote listing are queued when merging, deleted otherwise
            if (owner.enabled || mergeLocal) {
                File localDir = folder.dir;
                if (localDir != null && localDir.isDirectory()) {
                    // listFiles() returns null on an I/O error, which skips the pass.
                    File[] localFiles = folder.dir.listFiles();
                    if (localFiles != null) {
                        for(File localFile : localFiles) {
                            if (!localFile.getName().equals("feral.lock")) {
                                boolean contains = remoteNames.contains(localFile.getName());
                                if (folder.recursive) {
                                    String name = localFile.getName();
                                    if (!folder.path.isEmpty()) {
                                        // In recursive mode a local name is prefixed with the
                                        // folder's path, unless that path is empty, to match the
                                        // path form stored in seenNames.
                                        name = PathUtils.concat(new StringBuilder(), folder.path, "/", name);
                                    }
                                    contains = seenNames.contains(name);
                                }
                                // Directories are left alone, and so is any name containing .tmp
                                // anywhere, such as x.tmp.bak.
                                if (localFile.exists() && !localFile.isDirectory() && !contains && !localFile.getName().contains(".tmp")) {
                                    if(mergeLocal) {
                                        List<SyncItem> syncItems = owner.errorList;
                                        String fileName = localFile.getName();
                                        SyncItem syncItem = new SyncItem();
                                        syncItem.fileName = fileName;
                                        syncItem.folder = folder;
                                        syncItem.remoteName = fileName;
                                        // A local-only file has no remote entry, so entry is null.
                                        // This separates these items from the remote conflicts
                                        // added to the same list above.
                                        syncItem.entry = null;
                                        syncItems.add(syncItem);
                                    }
                                    else {
                                        if(!localFile.delete()) {
                                            localFile.getName();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
