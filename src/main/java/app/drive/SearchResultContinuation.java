/*
 * Gathers search results across chained tasks into one shared list. Mode 0 appends each successful
 * result, and throws if the task failed or gave null. Any other mode returns the gathered list
 * once the final task succeeds.
 */
package app.drive;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

public final class SearchResultContinuation implements Continuation<Collection<DriveNode>, Object> {

    /**
     * Shared by the appending steps and the final step, so everything appended is returned
     * together.
     */
    public final List items;
    public final int mode;

    public SearchResultContinuation(List items, int mode) {
        this.mode = mode;
        this.items = items;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object then(@NonNull Task task) throws IOException
    {
        switch (mode) {
            case 0: {
                if (task.isSuccessful() && task.getResult() != null) {
                    Collection<DriveNode> result = (Collection<DriveNode>) task.getResult();
                    items.addAll(result);
                } else {
                    throw new IOException("searchChildren() failed");
                }
                return null;
            }
            default: {
                if (task.isSuccessful()) {
                    return items;
                }
                throw new IOException("searchChildren() failed");
            }
        }
    }
}
