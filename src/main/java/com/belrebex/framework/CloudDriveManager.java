/*
 * Keeps folders under the app's external files directory in step with Google Drive folders by
 * chaining Play Services tasks. Each local folder is registered in the folders map, keyed by path,
 * with a FolderEntry. refresh resets the work lists, resolves the Drive root, expands recursive
 * entries once, resolves each entry's Drive node, then lists every folder and hands the listings
 * to the sync listeners and continuations. Single items go through syncFile for downloads and
 * through prepareUpload then uploadArchive for uploads; both resolve the folder first when it is
 * not known. The lock-file methods and getRemainingSpace block the calling thread until Drive
 * answers.
 */
package com.belrebex.framework;

import app.files.FileHasher;

import app.support.FolderResolver;

import app.drive.DriveFile;
import app.drive.DriveNode;
import app.drive.DriveStore;
import app.drive.ErrorCallable;
import app.drive.FileEntry;
import app.drive.DriveFolder;
import app.drive.ResultStatus;
import app.drive.TaskStep;
import app.drive.FileWriteCallable;

import app.tasks.DriveExecutor;

import util.PathUtils;

import com.belrebex.nativeframework.FeralCloudDriveInterface;
import com.google.android.gms.tasks.Task;
import com.google.api.client.http.FileContent;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipFile;

public final class CloudDriveManager extends FeralCloudDriveInterface {
    /**
     * Drive node of the root folder; null until it is fetched, and most methods fetch it first
     * while it is null.
     */
    public DriveNode rootEntry;
    /**
     * Set once refresh has expanded the recursive folder entries; later refreshes reuse the
     * expanded map as it stands.
     */
    public boolean folderMapMigrated = false;
    /**
     * Recursive flag of the entry with the empty key, which picks how fetchRootFolder looks the
     * root up.
     */
    public boolean rootRequested = false;
    public boolean initialized = false;
    public boolean enabled = true;
    /**
     * Set by failed uploads, failed items and cancel; cleared at the start of every refresh.
     */
    public final AtomicBoolean failed = new AtomicBoolean(false);
    public final GameActivityBase activity;
    public final DriveStore driveSession;
    public String rootName;
    public final String packageName;
    /**
     * cancel does nothing unless this is set.
     */
    public final AtomicBoolean busy;

    /**
     * Swapped with previousFolders during the one-time expansion, so the old entries can be walked
     * while this map is refilled.
     */
    public HashMap<String, FolderEntry> folders;
    public HashMap<String, FolderEntry> previousFolders;

    /**
     * Work lists of one sync pass, emptied by refresh and cancel; all but retryQueue are wrapped
     * as synchronized lists.
     */
    public final ArrayList<SyncItem> retryQueue;
    public final List<SyncItem> errorList;
    public final List<SyncItem> downloadList;
    public final List<DriveFolder> uploadList;

    /**
     * Base path for both the local and the remote side; with useRelativePaths the folder keys
     * include it.
     */
    public String rootFolderPath;
    public boolean useRelativePaths;
    /**
     * Put in front of the lock file name.
     */
    public String filePrefix = "";
    /**
     * Raised by each cancel on the Drive executor; volatile so other threads read the current
     * count.
     */
    public volatile int cancelCount;

    public CloudDriveManager(GameActivityBase activity) {
        super(0);
        this.activity = activity;
        this.driveSession = new DriveStore(activity, true);
        // Both names start as the package name.
        this.rootName = this.packageName = activity.getPackageName();
        this.busy = new AtomicBoolean(false);
        this.folders = new HashMap<>(1);
        this.previousFolders = new HashMap<>();
        this.retryQueue = new ArrayList<>();
        this.errorList = Collections.synchronizedList(new ArrayList<>());
        this.downloadList = Collections.synchronizedList(new ArrayList<>());
        this.uploadList = Collections.synchronizedList(new ArrayList<>());

        // Default settings.
        this.rootFolderPath = "Documents";
        this.useRelativePaths = true;
    }

    /**
     * Registers a local folder for syncing unless its key is already present. With relative paths
     * the key gets rootFolderPath in front, so "" becomes "Documents" and "Saves" becomes
     * "Documents/Saves", and the remote path equals the key. Without them the key stays as passed
     * and only the remote path gets the base prefix, so key "Saves" has remote path
     * "Documents/Saves".
     */
    @SuppressWarnings("SameParameterValue")
    public final void addFolder(String absPath, boolean recursive) {
        String remotePath;

        if (useRelativePaths) {
            // 0 for an empty path, 1 otherwise: an empty path maps to the base folder itself, not
            // to "Documents/".
            switch (absPath.isEmpty() ? 0 : 1) {
                case 0:
                    absPath = rootFolderPath;
                    break;
                case 1:
                    absPath = PathUtils.joinWith(new StringBuilder(), rootFolderPath, "/", absPath);
                    break;
            }
        }

        // A duplicate key is ignored, so a second call with another recursive flag does not change
        // the entry.
        if (folders.containsKey(absPath))
            return;

        if (useRelativePaths)
            remotePath = absPath;
        else {
            remotePath = rootFolderPath;
            if (!absPath.isEmpty())
                remotePath = PathUtils.joinPath(remotePath, "/", absPath);
        }

        // Reached with an empty key only without relative paths or with an empty rootFolderPath.
        if (absPath.isEmpty())
            rootRequested = recursive;

        folders.put(absPath, new FolderEntry(remotePath, absPath, activity.getExternalFilesDir(null), recursive));
    }

    /**
     * Adds the entry under absRoot and then, depth first, one entry for each subdirectory of its
     * local dir, each inheriting the root's recursive flag. Keys and remote paths grow by the
     * subdirectory name joined with "/", so key "Saves" with child "slot1" gives key
     * "Saves/slot1". A key already in the map stops the descent for that branch.
     */
    public final void scanFolder(String absRoot, FolderEntry root) {
        if (folders.containsKey(absRoot))
            return;

        folders.put(absRoot, root);

        final File entryDir = root.dir;
        final String remoteDir = root.remotePath;

        // A missing local directory keeps its own entry but adds no children.
        if (!entryDir.exists()) {
            return;
        }

        File[] entries = entryDir.listFiles();
        // listFiles returns null on an I/O error or for a non-directory, which this turns into a
        // NullPointerException.
        Objects.requireNonNull(entries);

        for (final File entry : entries) {
            if (!entry.exists() || !entry.isDirectory())
                continue;

            String remotePath = entry.getName();
            String absPath;

            if (!remoteDir.isEmpty())
                remotePath = PathUtils.joinPath(remoteDir, "/", remotePath);

            absPath = entry.getName();

            if (!absRoot.isEmpty())
                absPath = PathUtils.joinPath(absRoot, "/", absPath);

            scanFolder(absPath, new FolderEntry(remotePath, absPath, activity.getExternalFilesDir(null), root.recursive));
        }
    }

    /**
     * Registers the base folder once per instance, non-recursive.
     */
    public final void initRoot() {
        if (initialized)
            return;

        rootName.equals(packageName);

        addFolder("", false);
        initialized = true;
    }

    public final boolean isConnected() {
        // True only when a session exists and ensureDrive reports success; the blocking lock and
        // quota methods return early otherwise.
        return driveSession != null && driveSession.ensureDrive();
    }

    /**
     * Builds a parentless DriveFolder named rootName. A non-recursive root is looked up with
     * findFolder and its result goes to TaskCallbackAdapter; a recursive one has its path resolved
     * and the result goes to DriveSyncContinuation step 2.
     */
    public final Task fetchRootFolder() {
        DriveNode root = new DriveFolder(driveSession, null, rootName);

        if (!rootRequested) {
            return
                    root.findFolder()
                            .continueWith(new TaskCallbackAdapter(4, this, root));
        } else {
            return
                    root.resolvePath()
                            .continueWith(new DriveSyncContinuation(this, 2));
        }
    }

    /**
     * While rootEntry is null the root is fetched first and the folder lookup continues in
     * PendingActionContinuation; once it is known the folder path is resolved under it directly.
     */
    public final Task fetchFolder(final String absPath, final boolean recursive) {
        if (rootEntry == null) {
            return

                    fetchRootFolder()
                            .continueWithTask(new PendingActionContinuation(this, absPath, recursive));
        } else {
            return

                    new DriveFolder(driveSession, rootEntry, absPath)
                            .resolvePath();
        }
    }

    /**
     * Maps a sync item to a file under the external files directory. A recursive folder whose item
     * has a Drive entry uses the entry's path, with rootFolderPath in front when paths are not
     * relative; otherwise it is the folder's remote path, "/" and the item's file name, so
     * "Documents/Saves" and "slot.dat" give "Documents/Saves/slot.dat". A non-null extension is
     * added through appendSuffix, which is how the ".tmp" archive beside each file is named. A
     * null item yields null.
     */
    public final File getLocalFile(SyncItem source, String extension) {
        if (source == null)
            return null;

        FolderEntry cache = source.folder;
        File localFile;
        String localPath;

        if (cache.recursive && source.entry != null) {
            localPath = source.entry.getPath();

            if (!useRelativePaths)
                localPath = PathUtils.joinWith(new StringBuilder(), rootFolderPath, "/", localPath);
        } else
            localPath = cache.remotePath + "/" + source.fileName;

        if (extension != null)
            localPath = PathUtils.appendSuffix(localPath, extension);

        localFile = new File(activity.getExternalFilesDir(null), localPath);
        return localFile;
    }

    /**
     * Fetches one item from Drive. When its folder node or the root still needs looking up, that
     * task runs first and the rest continues in ConditionalTaskContinuation step 1. An item with a
     * known Drive entry goes straight to a Drive call on that file; otherwise its folder is listed
     * for the item's remote name and TaskStep 3 continues. The offline flag is shared by the step
     * handlers and the final completion handler.
     */
    public final Task syncFile(final SyncItem target) {
        Task next;

        if ((next = resolveFolder(target)) != null) {
            return

                    next
                            .continueWithTask(new ConditionalTaskContinuation(this, target, 1));
        }

        final AtomicBoolean offline = new AtomicBoolean(false);

        if (target.entry != null) {
            target.entry.getPath();
            DriveFile file = (DriveFile) target.entry;
            CallableTask download = file.drive.submitCall(new DriveExecutor(file, 1));
            next = download;
            // Runs on the task's own executor, next to the shared completion handler added below.
            download.addOnCompleteListener(download.m_executor, new TaskCompletionHandler(this, target, offline, 0));
        } else {
            next =

            target.folder.node
                    .listEntries(target.folder.path, target.remoteName, target.folder.recursive, true)
                    .continueWithTask(new TaskStep(this, 3, target, offline));
        }

        return

        next
                .addOnCompleteListener(
                        new TaskCompletionHandler(this, offline, target));
    }

    /**
     * Writes a ".tmp" file beside the item's local file with FileHasher.hashFiles, which
     * uploadArchive later opens as a zip, gives it the source's modification time and uploads it.
     * When MD5 is unavailable no digest is passed and a GMT timestamp goes in as the comment
     * instead. Returns null when the source is missing, an old archive cannot be deleted or
     * hashing reports failure.
     */
    public final Task prepareUpload(final SyncItem source) {
        final File localFile = getLocalFile(source, null);

        MessageDigest digest;
        String comment;

        if (!localFile.exists()) {
            return null;
        }

        final File tmp = getLocalFile(source, ".tmp");

        // A leftover archive from an earlier attempt has to go first; if it cannot be deleted the
        // upload is skipped.
        if (tmp.exists() && !tmp.delete()) {
            return null;
        }

        try {
            digest = MessageDigest.getInstance("MD5");
            comment = null;
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSS");
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            comment = format.format(new Date());
            digest = null;
        }

        if (FileHasher.hashFiles(tmp, new String[] { localFile.getAbsolutePath() }, null, comment, digest)) {
            // uploadArchive records this time as lastSync, so it matches the source file, not the
            // time of packing.
            tmp.setLastModified(localFile.lastModified());
            return uploadArchive(source);
        }

        return null;
    }

    /**
     * Returns a task that has to finish before the item's folder can be used, or null when nothing
     * is pending. An empty folder path takes rootEntry directly, another path is fetched and
     * FolderResolver stores the node in the entry, and a known node with an unknown root triggers
     * a root fetch.
     */
    public final Task resolveFolder(SyncItem target) {
        FolderEntry cache;
        Task next = null;

        if (target.folder.node == null) {
            if ((cache = target.folder).path.isEmpty())
                cache.node = rootEntry;
            else
                next =

                fetchFolder(cache.path, cache.recursive)
                        .continueWith(new FolderResolver(cache, 5));
        } else if (rootEntry == null)
            next = fetchRootFolder();

        return next;
    }

    /**
     * Starts a sync pass in stages. With no root yet it fetches the root and RefreshListener stage
     * 0 carries on; the first time the root is known it expands the recursive entries; while any
     * folder node is missing it looks them up and RefreshListener stage 1 carries on after all of
     * them. Once every node is known it lists each folder, passes each listing to
     * CloudFileSyncListener and ends with DriveSyncContinuation steps 0 and 1. The push flag goes
     * unchanged to every listener.
     */
    public final void refresh(boolean push) {
        // Drops failure state and work left from an earlier pass before anything new is queued.
        failed.set(false);
        errorList.clear();
        retryQueue.clear();
        downloadList.clear();
        uploadList.clear();
        initRoot();

        switch (rootEntry == null ? 0 : 2) {
            case 0:
                fetchRootFolder()
                        .addOnCompleteListener(
                            new RefreshListener(this, push, 0));
                break;

            case 2:
                if (!folderMapMigrated) {
                    // Expand recursive folder entries into their subfolders
                    HashMap temp = previousFolders;
                    // The spare map becomes the new one; clearing it after the swap leaves
                    // previousFolders holding the old entries to walk.
                    previousFolders = folders;
                    folders = temp;

                    temp.clear();

                    for (String abs : previousFolders.keySet()) {
                        FolderEntry root = previousFolders.get(abs);

                        if (root != null) {
                            // A recursive entry is replaced by the whole tree found on disk; a
                            // non-recursive one is carried over as is.
                            if (root.recursive)
                                scanFolder(abs, root);
                            else
                                folders.put(abs, root);
                        }
                    }

                    folderMapMigrated = true;
                }

                List<Task<DriveNode>> resolvers;
                resolvers = new ArrayList<>();

                // Resolve all the Drive Folders we intend to sync with
                for (FolderEntry target : folders.values())
                    if (target.node == null) {
                        // The base folder maps to the root node itself instead of a lookup.
                        if (target.path.isEmpty()) {
                            target.node = rootEntry;
                            continue;
                        } else
                            resolvers.add(
                                    fetchFolder(target.path, target.recursive)
                                            .continueWith(new FolderResolver(target, 5)));
                    }

                // With lookups pending, listing is left to the listener added to the combined task
                // of all of them.
                if (!resolvers.isEmpty())
                    driveSession
                            .awaitAll(resolvers)
                            .addOnCompleteListener(new RefreshListener(this, push, 1));
                else {
                    final List<Task> listings;
                    final HashSet<String> requests;
                    final HashMap<String, FolderEntry> remoteFolders;

                    listings = new ArrayList<>();
                    requests = new HashSet<>();
                    remoteFolders = folders;

                    // An entry whose node is still null is not listed in this pass.
                    for (FolderEntry cache : remoteFolders.values()) {
                        final DriveNode node;
                        final File dir;

                        if ((node = cache.node) == null)
                            continue;
                        else if ((dir = cache.dir) != null && dir.isDirectory()) {
                            File[] localEntries = dir.listFiles();

                            if (localEntries != null)
                                for (final File local : localEntries) {
                                    if (!local.exists() || local.isDirectory())
                                        continue;

                                    // Leftover ".tmp" and ".etag" files are deleted before
                                    // listing; a file that cannot be deleted is left in place.
                                    if ((local.getName().endsWith(".tmp")
                                            || local.getName().endsWith(".etag"))
                                            && !local.delete())
                                        local.getName();
                                }
                        }

                        BaseTask listing = (BaseTask) node
                                .listEntries(cache.path, null, cache.recursive, false);
                        // Every listener gets the same requests set and runs on its listing's own
                        // executor.
                        listing.addOnCompleteListener(
                                listing.m_executor,
                                new CloudFileSyncListener(this, cache, requests, push));

                        listings.add(listing);
                    }

                    // After all listings end, step 0 runs as a task continuation and step 1 on its
                    // result.
                    driveSession
                            .awaitAll(listings)
                            .continueWithTask(new DriveSyncContinuation(this, 0))
                            .continueWith(new DriveSyncContinuation(this, 1));
                }
        }
    }

    /**
     * Uploads an item's ".tmp" archive. An unreadable archive marks the pass failed and returns
     * null; a pending folder lookup runs first and ConditionalTaskContinuation step 0 picks up
     * after it. The archive's zip comment becomes the etag and its modification time the lastSync
     * stamp. A known Drive entry is written in place with its metadata; otherwise the folder is
     * listed for the remote name and DriveUploadContinuation receives every value it needs.
     */
    public final Task uploadArchive(final SyncItem target) {
        Task next = null;
        final File localFile;

        if (!(localFile = getLocalFile(target, ".tmp")).canRead()) {
            failed.set(true);
            return null;
        } else if ((next = resolveFolder(target)) != null) {
            return

                    next
                            .continueWithTask(new ConditionalTaskContinuation(this, target, 0));
        }

        final long timestamp;
        String etag = "";

        // An archive that cannot be read as a zip leaves the etag empty and the upload still goes
        // ahead.
        try (ZipFile archive = new ZipFile(localFile)) {
            etag = archive.getComment();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        timestamp = localFile.lastModified();

        if (target.entry != null) {
            target.entry.getPath();
            FileEntry entry = target.entry;
            entry.etag = etag;
            // Stored as the decimal count of milliseconds.
            entry.lastSync = Long.toString(timestamp);
            DriveFile file = (DriveFile) target.entry;
            com.google.api.services.drive.model.File metadata = file.buildMetadata(false);
            FileContent content = new FileContent(null, localFile);
            next =

            file.drive
                    .submitCall(new FileWriteCallable(file, metadata, content, 1));
        } else {
            DriveNode node = target.folder.node;
            String path = target.folder.path;
            next =

            node
                    .listEntries(path, target.remoteName, target.folder.recursive, true)
                    .continueWithTask(

                            new DriveUploadContinuation(this, target, etag, timestamp, localFile,
                                    node,
                                    path));
        }

        return

        next.addOnCompleteListener(new TaskCompletionHandler(this, target, localFile, 2));
    }

    /**
     * For an item whose Drive entry ended in a non-success status, marks the pass failed and
     * removes the item's ".tmp" archive. A Missing status also clears the folder's cached file and
     * folder lookups, so later lookups in that folder are not answered from those maps.
     */
    public final void handleFailure(final SyncItem source) {
        ResultStatus status;
        if (source.entry != null && (status = source.entry.getStatus()) != ResultStatus.Success) {
            failed.set(true);

            File tmp = getLocalFile(source, ".tmp");

            if (tmp.exists() && !tmp.isDirectory())
                tmp.delete();

            if (status == ResultStatus.Missing && source.folder.node != null) {
                DriveFolder folder = (DriveFolder) source.folder.node;
                folder.filesByPath.clear();
                folder.foldersByName.clear();
            }
        }
    }

    /**
     * The known root folder as a finished task, or the fetch of the root when it is not known yet.
     */
    public final Task rootTask() {
        return rootEntry != null ? driveSession.submitCall(new ErrorCallable(3)) : fetchRootFolder();
    }

    /**
     * Uploads a lock file holding the device hash to the root folder unless one is already there,
     * and waits until that is done.
     */
    public final void createCloudLock(String deviceHash) {
        if (!isConnected())
            return;
        // Local lock file path: filePrefix followed by "feral.lock", under the external files
        // directory.
        File lockFile = new File(activity.getExternalFilesDir(null), PathUtils.join(new StringBuilder(), filePrefix, "feral.lock"));
        // A fresh monitor for each call; it is held while the chain is built, and WaitContinuation
        // can only notify while holding it, so the wake-up cannot come before wait releases it.
        Object monitor = new Object();
        synchronized (monitor) {
            rootTask()
                    .continueWithTask(new DriveSyncContinuation(this, 4))
                    .continueWithTask(new TaskStep(this, 4, lockFile, deviceHash))
                    .continueWith(new WaitContinuation(monitor, 0));
            // Blocks until the last step notifies; an interrupt also ends the wait while the chain
            // keeps running.
            waitOn(monitor);
        }
    }

    /**
     * Reads the first line of the root folder's lock file; empty when there is none.
     */
    public final String getCloudLockDeviceHash() {
        if (!isConnected())
            return "";
        StringBuilder hash = new StringBuilder();
        Object monitor = new Object();
        synchronized (monitor) {
            // The last step wakes the caller also when an earlier step ended without doing so.
            rootTask()
                    .continueWithTask(new LockFileContinuation(this, monitor, hash))
                    .continueWith(new WaitContinuation(monitor, 0));
            // Same wait pattern as createCloudLock; the builder is read only after the wait
            // returns.
            waitOn(monitor);
        }
        return hash.toString();
    }

    /**
     * Deletes the root folder's lock file and waits until that is done.
     */
    public final void deleteCloudLock() {
        if (!isConnected())
            return;
        Object monitor = new Object();
        synchronized (monitor) {
            rootTask()
                    .continueWithTask(new TaskCallbackAdapter(3, this, monitor))
                    .continueWith(new WaitContinuation(monitor, 0));
            waitOn(monitor);
        }
    }

    /**
     * The caller has to hold the monitor already, or wait throws IllegalMonitorStateException. An
     * interrupt ends the wait early and the interrupt flag is set again so callers further up can
     * still see it.
     */
    public static void waitOn(Object monitor) {
        try {
            monitor.wait();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The free Drive space from the storage quota (limit minus usage): Long.MAX_VALUE without a
     * limit, -1 when Drive cannot be asked.
     */
    public final long getRemainingSpace() {
        if (!isConnected())
            return -1;
        try {
            // A synchronous Drive API request on the calling thread, asking only for the
            // storageQuota field.
            com.google.api.services.drive.model.About.StorageQuota quota =
                    driveSession.driveClient.about().get().setFields("storageQuota").execute().getStorageQuota();
            return quota.getLimit() == null ? Long.MAX_VALUE : quota.getLimit() - quota.getUsage();
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Stops a running sync: a pending refresh stage ends it (see RefreshListener), and the queued
     * downloads, uploads and deletes are dropped between two Drive steps, so the pass reports failure.
     */
    public final void cancel() {
        if (!busy.get())
            return;
        // Queued behind the pass's own start (triggerDriveSync runs refresh on this executor), so a
        // cancel right after the trigger is not undone by refresh's reset.
        driveSession.executor.execute(() -> {
            cancelCount++;
            failed.set(true);
            retryQueue.clear();
            errorList.clear();
            downloadList.clear();
            uploadList.clear();
        });
    }
}
