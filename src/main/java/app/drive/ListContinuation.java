/*
 * Continues a recursive listing once one folder's children arrive. Each child lists its own
 * entries under an extended path, and the combined task finishes after every child listing has
 * finished. SearchResultContinuation handles each child listing and the final combined result.
 */
package app.drive;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public final class ListContinuation implements Continuation
{
	public final DriveFolder folder;
	public final boolean inlineOnly;
	public final List collected;
	public final String prefix;
	public final String[] pathParts;
	public final boolean foldersOnly;

	public ListContinuation(DriveFolder folder, boolean inlineOnly, List collected, String prefix, String[] pathParts, boolean foldersOnly)
	{
		this.folder = folder;
		this.inlineOnly = inlineOnly;
		this.collected = collected;
		this.prefix = prefix;
		this.pathParts = pathParts;
		this.foldersOnly = foldersOnly;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object then(Task task)
	{
		final DriveOperations operations = this.folder.store;
		final ArrayList inlineOpTasks = new ArrayList<>();

		// A failed or null result ends this branch with a task that fails with an IOException.
		if (task.isSuccessful() == false || task.getResult() == null)
		{
			return operations.submitCall(new ErrorCallable(2));
		}

		final List newNodes = (List)task.getResult();

		final boolean inlineOnly = this.inlineOnly;
		final List collected = this.collected;

		// With inlineOnly set, the direct children are left out of collected.
		if (!inlineOnly)
		{
			collected.addAll(newNodes);
		}

		for (Object entry : newNodes)
		{
			final DriveNode child = (DriveNode)entry;
			// An empty prefix gives just the child's name; prefix "saves" and child "slot1" give
			// "saves/slot1".
			final String childPath = (prefix.isEmpty()) ? child.name : prefix + "/" + child.name;
			// The last path part is the name pattern passed to every child, so pathParts must not
			// be empty.
			final String pattern = pathParts[pathParts.length - 1];

			Task inlineOpTask = child.listEntries(childPath, pattern, foldersOnly, inlineOnly);
			inlineOpTask = inlineOpTask.continueWith(new SearchResultContinuation(collected, 0));
			inlineOpTasks.add(inlineOpTask);
		}

		Task finishedTask = operations.awaitAll(inlineOpTasks);
		finishedTask = finishedTask.continueWith(new SearchResultContinuation(collected, 1));

		return finishedTask;
	}
}
