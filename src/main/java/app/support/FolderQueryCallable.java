package app.support;

import app.drive.DriveFolder;
import app.drive.DriveStore;
import app.drive.NameFilterCollector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Lists the folder's children with the given filters, caching every file, and returns the ones
 * matching the name filter; a failed listing records its status on the folder and returns null.
 */
public final class FolderQueryCallable implements Callable<Object> {
    public final DriveFolder folder;
    public final ArrayList<String> filters;
    public final String nameFilter;
    public final int mode;

    public FolderQueryCallable(DriveFolder folder, ArrayList<String> filters, String nameFilter, int mode) {
        this.folder = folder;
        this.filters = filters;
        this.nameFilter = nameFilter;
        this.mode = mode;
    }

    @Override
    public Object call() {
        // Filled by the collector during the visit.
        ArrayList list = new ArrayList<>();
        try {
            folder.visitChildren(filters, new NameFilterCollector(folder, nameFilter, list, mode));
        } catch (IOException e) {
            folder.state.set(DriveStore.statusFromException(e));
            return null;
        }
        return list;
    }
}
