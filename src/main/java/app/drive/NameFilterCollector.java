/*
 * Like ChildCollector, turns each file reported by a folder listing into a cached node, but adds
 * it to the results only when its name matches the filter, while still caching every file seen.
 * Mode 0 makes subfolders and stores them in foldersByName. Any other mode makes file entries from
 * their app properties and stores them in filesByPath.
 */
package app.drive;

import com.google.api.services.drive.model.File;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public final class NameFilterCollector implements FileCallback {

    public final int mode;
    public final DriveFolder parent;
    public final String nameFilter;
    public final ArrayList results;

    public NameFilterCollector(DriveFolder parent, String nameFilter, ArrayList results, int mode) {
        this.mode = mode;
        this.parent = parent;
        this.nameFilter = nameFilter;
        this.results = results;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void onFile(File file) throws IOException {
        switch (mode) {
            case 0: {
                file.toPrettyString();
                final DriveFolder parent = this.parent;
                final DriveNode child = new DriveFolder(parent.store, file.getId(), parent,
                        file.getName());
                child.state.set(ResultStatus.Success);

                final String name = file.getName();
                final String filter = nameFilter;

                // A null or empty filter accepts every name; otherwise only an exact,
                // case-sensitive match is added, e.g. filter Saves skips a folder named saves.
                if (filter == null || filter.isEmpty() || filter.equals(name)) {
                    results.add(child);
                }

                // Cached even when filtered out, so a later findChild for another name can hit the
                // cache; a duplicate name replaces the earlier entry.
                parent.foldersByName.put(name, child);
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

                final String name = file.getName();
                final String filter = nameFilter;

                if (Strings.isNullOrEmpty(filter) || filter.equals(name)) {
                    results.add(child);
                }

                // Keyed by parentPath + name as in ChildCollector, and likewise stored whether or
                // not the name matched.
                parent.filesByPath.put(child.parentPath + name, child);
                return;
            }
        }
    }
}
