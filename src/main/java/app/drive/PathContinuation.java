/*
 * Drives path resolution one segment at a time. Kind 0 turns the lookup of the first segment into
 * the folder that holds it, and kind 1 starts a new resolvePath for the remainder below that
 * folder, which splits off its own first segment in turn. A path such as "a/b/c" resolves "a",
 * then "b/c", then "c".
 */
package app.drive;

import android.util.Pair;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.util.List;

/**
 * Continuation steps of DriveNode.resolvePath().
 *
 * kind 0: handle the lookup of the first path segment, creating the folder when it is missing.
 * any other kind: resolve the remaining path below the folder that was found or created.
 */
public final class PathContinuation implements Continuation
{
	public final int kind;
	public final DriveNode owner;
	public final String[] segments;

	public PathContinuation(DriveNode owner, String[] segments, int kind)
	{
		this.kind = kind;
		this.owner = owner;
		this.segments = segments;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object then(Task task)
	{
		switch (kind)
		{
			case 0:
			{
				final DriveNode owner = this.owner;
				final DriveOperations operations = owner.provider;
				Task req = null;

				// If the parent's state is not Success, no work is done and req stays null, so the
				// step ends with a task that fails through ErrorCallable code 5.
				if (owner.parent == null || owner.parent.state.get() == ResultStatus.Success)
				{
					if (task.isSuccessful() && task.getResult() != null && !((List)task.getResult()).isEmpty())
					{
						final DriveNode match = (DriveNode)((List)task.getResult()).get(0);
						owner.adoptChild(match);
						// The whole match list goes to mergeFolderLookups, and StepContinuation
						// kind 3 then passes the match on as this step's result.
						req = DriveOperations.mergeFolderLookups(operations, (List)task.getResult(), true).continueWith(new StepContinuation(match, 3));
					}
					else
					{
						// No such folder yet: create it, keyed by name and parent id.
						final DriveFolder ownerFolder = (DriveFolder)owner;
						final DriveNode ownerParent = ownerFolder.parent;
						// The registry key is the folder name paired with the parent's Drive id,
						// or with an empty string for a root.
						final String parentId = (ownerParent == null) ? "" : ((DriveFolder)ownerParent).fileId;
						final Pair regKey = new Pair<>(ownerFolder.name, parentId);
						final TransferCallable create = new TransferCallable(ownerFolder, regKey, 2);

						if (ownerFolder.parent == null)
						{
							req = ownerFolder.store.submitCall(create);
						}
						else
						{
							req = ownerFolder.parent.findChild(ownerFolder.name).continueWith(new TaskStep(ownerFolder, 0, regKey, create));
						}
					}

					// only when parts.length > 1
					if (segments.length > 1)
					{
						// This is chained on either branch, so the remainder is resolved only
						// after the first segment's folder is known.
						req = req.continueWithTask(new PathContinuation(owner, segments, 1));
					}
				}

				return (req != null) ? req : operations.submitCall(new ErrorCallable(5));
			}

			default:
			{
				final DriveOperations operations = owner.provider;
				Task req = null;

				// The previous result must be the folder for the first segment, and its state must
				// be Success; otherwise ErrorCallable code 6 fails the step.
				if (task.isSuccessful() && ((DriveNode)task.getResult()).state.get() == ResultStatus.Success)
				{
					final String pathSegment = segments[1];
					req = new DriveFolder((DriveStore)operations, (DriveNode)task.getResult(), pathSegment).resolvePath();
				}

				return (req != null) ? req : operations.submitCall(new ErrorCallable(6));
			}
		}
	}
}
