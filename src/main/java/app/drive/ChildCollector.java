/*
 * Turns each Drive file reported during a folder listing into a cached node under one parent
 * folder, and adds it to a results list shared with the caller. Mode 0 builds a subfolder node.
 * Any other mode builds a file entry from the file's app properties and also records it in the
 * parent's file cache.
 */
package app.drive;

import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public final class ChildCollector implements FileCallback {

    public final int mode;
    public final DriveFolder parent;
    /**
     * Raw list filled in place by onFile, so folder nodes and file entries can go into the same
     * list; the caller reads it after the listing ends.
     */
    public final ArrayList results;

    public ChildCollector(DriveFolder parent, ArrayList results, int mode) {
        this.mode = mode;
        this.parent = parent;
        this.results = results;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void onFile(File file) throws IOException {
        switch (mode) {
            case 0: {
                file.toPrettyString();
                final DriveFolder parent = this.parent;
                final DriveFolder child = new DriveFolder(parent.store, file.getId(), parent,
                        file.getName());

                // In mode 0 the new folder goes only into results and is not stored in the
                // parent's foldersByName here.
                results.add(child);
                return;
            }
            default: {
                file.toPrettyString();
                final DriveFolder parent = this.parent;
                // A file without app properties (one not written by this code) reads them as absent, with
                // an empty save type.
                final Map<String, String> props = file.getAppProperties() != null ? file.getAppProperties() : Collections.emptyMap();
                final FileEntry child = new DriveFile(parent.store, file.getId(), parent,
                        file.getName(), props.get("ETAG"), props.getOrDefault("SAVE_TYPE", ""), props.get("LAST_SYNC"));

                // the cache key is the parent path followed by the file name
                parent.filesByPath.put(child.parentPath + child.name, child);
                // The entry is cached even if the caller later discards the results list.
                results.add(child);
                return;
            }
        }
    }


}
