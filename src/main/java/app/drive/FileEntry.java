/*
 * A cached Drive file with an etag, a last-sync value and the path of its parent folder, plus a
 * thread-safe status for the last operation on it.
 */
package app.drive;

import java.util.concurrent.atomic.AtomicReference;

public abstract class FileEntry extends CacheNode {

    public final AtomicReference<ResultStatus> state = new AtomicReference<>(ResultStatus.Success);
    public String etag;
    public final String parentPath;
    public String lastSync;

    public FileEntry(DriveNode parent, String name, String etag, String parentPath, String lastSync) {
        super(parent, name, true);
        this.etag = etag;
        this.parentPath = parentPath;
        this.lastSync = lastSync;
    }

    @Override
    public final String getPath() {
        final String prefix = parentPath;

        // An empty parent path gives just the name; e.g. parent path saves and name a.dat give
        // saves/a.dat.
        return prefix.isEmpty() ? name : (prefix + "/" + name);

    }

    public final ResultStatus getStatus() { return state.get(); }

  }
