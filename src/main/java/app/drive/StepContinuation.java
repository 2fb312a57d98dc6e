package app.drive;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * Continuation steps of DriveNode.findFolder() and DriveNode.resolvePath(), chosen by kind.
 */
public final class StepContinuation implements Continuation
{
	/**
	 * Selects the step run by then(): 2 and 1 serve findFolder, 0 serves resolvePath, any other
	 * value returns the owner.
	 */
	public final int kind;
	public final DriveNode owner;

	public StepContinuation(DriveNode owner, int kind)
	{
		this.kind = kind;
		this.owner = owner;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object then(Task task)
	{
		switch (kind)
		{
			// findFolder: adopt the first folder found, or create the folder when none was found.
			case 2:
			{
				final DriveNode owner = this.owner;
				final DriveOperations operations = owner.provider;
				Task req = null;

				// A parent marked Missing or failed skips both branches, so the step ends in
				// ErrorCallable(3), which completes with null rather than failing.
				if (owner.parent.state.get() == ResultStatus.Success)
				{
					if (task.isSuccessful() && task.getResult() != null && !((ArrayList)task.getResult()).isEmpty())
					{
						owner.adoptChild((DriveNode)((ArrayList)task.getResult()).get(0));
						// Only the first match is adopted; the remaining duplicates are listed and
						// merged afterwards.
						req = DriveOperations.mergeFolderLookups(operations, (List)task.getResult(), false);
					}
					else
					{
						final DriveFolder ownerFolder = (DriveFolder)owner;
						req = ownerFolder.store.submitCall(new FolderCallable(ownerFolder, 2));
					}
				}

				// Code 3 completes with a null result instead of throwing, so the chain continues
				// without an exception.
				return (req != null) ? req : operations.submitCall(new ErrorCallable(3));
			}

			// findFolder on a root node: take the fetched root as parent and search again.
			case 1:
			{
				final DriveNode owner = this.owner;
				final DriveOperations operations = owner.provider;
				Task req = null;

				if (task.getResult() != null)
				{
					// Replacing the parent before the second call means findFolder no longer takes
					// the root branch, so it cannot loop back here.
					owner.parent = (DriveNode)task.getResult();
					req = owner.findFolder();
				}
				else
				{
					req = operations.submitCall(new ErrorCallable(3));
				}

				return req;
			}

			// resolvePath on a root node: take the fetched root as parent and resolve again.
			case 0:
			{
				final DriveNode owner = this.owner;
				final DriveOperations operations = owner.provider;
				Task req;

				if (task.getResult() != null)
				{
					owner.parent = (DriveNode)task.getResult();
					// With a parent now set, resolvePath takes the non-root branch; a null root
					// fails with code 4 instead.
					req = owner.resolvePath();
				}
				else
				{
					req = operations.submitCall(new ErrorCallable(4));
				}

				return req;
			}

			default:
				// Passes the owner through as the result.
				return owner;
		}
	}
}
