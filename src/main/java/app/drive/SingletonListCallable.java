package app.drive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Wraps a cache hit in a task result as a one-item list, which later steps may extend.
 */
public final class SingletonListCallable implements Callable<List<FileEntry>> {

    public final int mode;
    public final FileEntry entry;

    public SingletonListCallable(FileEntry entry) {
        this.mode = 1;
        this.entry = entry;
    }

    /**
     * prefix and path are ignored; only the entry is kept.
     */
    public SingletonListCallable(String prefix, String path, FileEntry entry) {
        this.mode = 0;
        this.entry = entry;
    }

    @Override
    public final List<FileEntry> call() {
        if (mode == 1) {
            ArrayList<FileEntry> singleton = new ArrayList<>();
            singleton.add(entry);
            return singleton;
        }

        return new ArrayList<>(Collections.singletonList(entry));
    }
}
