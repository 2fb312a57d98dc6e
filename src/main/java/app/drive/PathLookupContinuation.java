/*
 * Runs after a folder listing and decides what the lookup returns. Without path mode it returns
 * the listing itself. Otherwise it resolves the first path segment as a subfolder and passes the
 * rest to ListContinuation. A failed task, a null result or a folder state other than Success
 * gives an ErrorCallable task instead.
 */
package app.drive;

import androidx.annotation.NonNull;

import app.tasks.DriveExecutor;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.util.List;

public final class PathLookupContinuation implements Continuation {

    public final DriveFolder parent;
    public final boolean usePath;
    public final String path;
    public final boolean includeAll;
    public final String prefix;

    public PathLookupContinuation(DriveFolder parent, boolean usePath, String path, boolean includeAll,
                                  String prefix) {
        this.parent = parent;
        this.usePath = usePath;
        this.path = path;
        this.includeAll = includeAll;
        this.prefix = prefix;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object then(@NonNull Task task)
    {
        final DriveFolder parent = this.parent;
        final DriveStore drive = parent.store;
        List<FileEntry> result = task.isSuccessful() ? (List<FileEntry>) task.getResult() : null;

        // The folder's state is checked as well as the task, since the listing callables record
        // Drive errors there.
        if (parent.state.get() == ResultStatus.Success) {
            if (task.isSuccessful() && result != null) {
                // The final result can just be the listing result.
                if (!usePath) {
                    return drive.submitCall(new DriveExecutor(result, 3));
                }

                final String finalString = (path != null) ? path : "";

                // Splits once, on the first run of slashes or backslashes; e.g. a//b/c gives [a,
                // b/c], while a plain name gives one element and so an empty first segment.
                final String[] finalSplit = finalString.split("(/|\\\\)+", 2);
                final String firstSplit = (finalSplit.length > 1) ? finalSplit[0] : "";


                // Resolve the folder named by the first path segment before continuing the lookup
                return parent.findChild(firstSplit).continueWithTask(new ListContinuation(parent, includeAll, result, prefix, finalSplit, usePath));
            }
        }
        return drive.submitCall(new ErrorCallable(1));
    }
}
