/*
 * Lists a folder's children in Drive with the given query filters, gathering them through a
 * ChildCollector whose mode follows the kind. A failure yields null instead of an exception. Kind
 * 1 drops the error, while other kinds also store the derived status in the folder's state.
 */
package app.drive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

public final class QueryCallable implements Callable<Object>
{
	public final int kind;
	public final DriveFolder folder;
	public final ArrayList queries;

	public QueryCallable(DriveFolder folder, ArrayList queries, int kind)
	{
		this.kind = kind;
		this.folder = folder;
		this.queries = queries;
	}

	@Override
	public Object call()
	{
		switch (kind)
		{
			case 1:
			{
				ArrayList result = null;

				try
				{
					final ArrayList children = new ArrayList<>();
					final ChildCollector collector = new ChildCollector(folder, children, 1);
					folder.visitChildren(queries, collector);
					result = children;
				}
				catch (IOException error)
				{
				}

				return result;
			}

			default:
			{
				ArrayList files = null;

				try
				{
					final ArrayList result = new ArrayList<>();
					final ChildCollector collector = new ChildCollector(folder, result, 0);
					folder.visitChildren(queries, collector);
					files = result;
				}
				catch (IOException error)
				{
					final AtomicReference folderState = folder.state;
					folderState.set(DriveStore.statusFromException(error));
				}

				// In findFolder the folder searched is the owner's parent, so a status stored here
				// makes StepContinuation kind 2 skip folder creation.
				return files;
			}
		}
	}
}
