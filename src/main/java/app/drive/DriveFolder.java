/*
 * A Drive folder node with two in-memory caches: file entries keyed by parent path plus name, and
 * subfolders keyed by name. listEntries and findChild answer from these caches when they can, and
 * otherwise submit Drive queries on the store's executor. visitChildren runs the paged query that
 * the collectors use to fill both caches. A null fileId means the folder is not yet known in
 * Drive, and both lookups then fail with the state set to Missing.
 */
package app.drive;

import android.util.Pair;

import app.support.FolderQueryCallable;
import app.tasks.DriveExecutor;

import com.belrebex.framework.CallableTask;
import com.google.android.gms.tasks.Task;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class DriveFolder extends DriveNode {

    public final DriveStore store;
    /**
     * The key is the entry's parentPath followed directly by its name, with no separator; rename
     * removes entries by the same key.
     */
    public final HashMap<String, FileEntry> filesByPath;
    public final HashMap<String, DriveNode> foldersByName;
    /**
     * Null until the folder is located or created; isFolder also treats an empty id as not yet in
     * Drive.
     */
    public String fileId;

    public DriveFolder(DriveStore store, DriveNode parent, String name) {
        super(store, parent, name);
        this.store = store;
        fileId = null;
        filesByPath = new HashMap<>(10);
        foldersByName = new HashMap<>(10);
    }

    public DriveFolder(DriveStore store, String fileId, DriveNode parent, String name) {
        super(store, parent, name);
        this.store = store;
        this.fileId = fileId;
        filesByPath = new HashMap<>(10);
        foldersByName = new HashMap<>(10);
    }

    @Override
    public final void rename(String parentPath, String name) {
        // Only drops the cached entry under the old key; nothing is re-added here.
        filesByPath.remove(parentPath + name);
    }

    @Override
    public final boolean isFolder() {
        final String id = fileId;
        return id != null && !id.isEmpty();
    }

    @Override
    public final void adoptChild(DriveNode file) {
        // Takes over the identity of another node found or created for the same folder, so this
        // node now refers to that Drive folder; the cast requires the argument to be a
        // DriveFolder.
        this.fileId = ((DriveFolder) file).fileId;
        this.name = file.name;
        this.parent = file.parent;
    }

    @Override
    public final Task<List<FileEntry>> listEntries(String prefix, String path, boolean usePath, boolean includeAll)
    {
        // Reset for this call; PathLookupContinuation reads this state afterwards to decide
        // whether the listing succeeded.
        state.set(ResultStatus.Success);
        final String fileId = this.fileId;
        final DriveStore drive = store;

        if (fileId == null) {
            state.set(ResultStatus.Missing);
            return drive.submitCall(new ErrorCallable(0));
        }

        final PathLookupContinuation pathLookup =
            new PathLookupContinuation(this, usePath, path, includeAll, prefix);

        // served from the cache when possible
        if (!Strings.isNullOrEmpty(path)) {
            FileEntry found = filesByPath.get(prefix + path);
            if (found != null) {
                return drive.submitCall(new SingletonListCallable(prefix, path, found)).
                        continueWithTask(pathLookup);
            }
        } else if (!filesByPath.isEmpty()) {
            return drive.submitCall(new DeleteOrListCallable(this, includeAll, 1)).
                    continueWithTask(pathLookup);
        }

        ArrayList<String> filters = new ArrayList<>();


        // Reached only on a cache miss. The exact-name filter is added only when the file cache
        // already holds entries; with an empty cache the whole folder is listed, which fills the
        // cache.
        if (!Strings.isNullOrEmpty(path) && !filesByPath.isEmpty()) {
            // Backslashes are escaped before quotes, so the backslash added for a quote is not
            // doubled; e.g. a'b becomes name = 'a\'b'.
            filters.add("name = '" + path.replace("\\", "\\\\").replace("'", "\\'") + "'");
        }

        filters.add("mimeType != 'application/vnd.google-apps.folder'"); // Don't want folders in children

        // The query result goes through the same PathLookupContinuation as the cache hits above.
        return drive.submitCall(new FolderQueryCallable(this, filters, path, 1))
                    .continueWithTask(pathLookup);
    }

    @Override
    public final CallableTask findChild(String name) {
        // Pairs the requested name with this folder's id, so the same name under different folders
        // is tracked separately; it is built before the null check, so its id may be null.
        final Pair<String, String> cacheKey = new Pair<>(name, fileId);

        state.set(ResultStatus.Success);
        final String fileId = this.fileId;
        final DriveOperations drive = store;

        if (fileId == null) {
            state.set(ResultStatus.Missing);
            return drive.submitCall(new ErrorCallable(3));
        }

        // A named child comes from foldersByName when present; with no name, a non-empty folder
        // cache is returned whole through FolderCallable.
        if (!Strings.isNullOrEmpty(name)) {
            DriveNode existingFolder = foldersByName.get(name);
            if (existingFolder != null) {
                return drive.submitCall(new DriveExecutor(name, existingFolder));
            }

        } else if (!foldersByName.isEmpty()) {
            return drive.submitCall(new FolderCallable(this, 0));
        }

        // On a cache miss, SearchWaitCallable runs the search, collecting into searchResults under
        // cacheKey.
        final ArrayList<DriveNode> searchResults = new ArrayList<>();
        final SearchCallable searchCallable = new SearchCallable(this, cacheKey, name, searchResults);

        return drive.submitCall(new SearchWaitCallable(this, cacheKey, searchCallable, name, searchResults));
    }

    /**
     * Asks Drive for at most one non-trashed child of any type; an empty page means the folder has
     * no children. Network errors propagate as IOException.
     */
    public final boolean isFolderEmpty() throws IOException {
        return ((FileList) store.driveClient
                .files()
                .list()
                .setSpaces("drive")
                .setPageSize(1)
                .setQ("(trashed = false)"
                        + " and ('" + fileId + "' in parents)").execute()).getFiles().isEmpty();
    }

    public final void visitChildren(final ArrayList<String> filters, final FileCallback callback)
            throws IOException {

        // Each filter is wrapped in parentheses and joined with "and" ahead of the trashed and
        // parent conditions; e.g. filters [A, B] give (A) and (B) and (trashed = false) and ('id'
        // in parents).
        final StringBuilder query = new StringBuilder();

        for (String filter : filters) {
            query.append("(");
            query.append(filter);
            query.append(") and ");
        }

        query.append("(trashed = false)"
                + " and ('").append(fileId).append("' in parents)");

        String pageToken = null;

        // Pages are fetched until Drive returns no next-page token, newest modification first,
        // with only id, name and appProperties requested.
        do {
            FileList result = store.driveClient.files().list()
                    .setSpaces("drive")
                    .setOrderBy("modifiedTime desc")
                    .setFields("nextPageToken,files(id,name,appProperties)")
                    .setPageToken(pageToken)
                    .setQ(query.toString()).execute();

            List<File> files = result.getFiles();

            // A page without a file list is skipped, and the loop still follows its token.
            if (files != null) {
                for (File file : files) {
                    callback.onFile(file);
                }
            }

            pageToken = result.getNextPageToken();
        } while (pageToken != null);
    }
}
