package app.drive;

import com.belrebex.framework.CallableTask;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

public abstract class DriveNode extends CacheNode
{
	public final DriveOperations provider;
	public boolean isRoot;
	public String path;

	public final AtomicReference state;

	public String remotePath;

	public DriveNode(DriveStore store, DriveNode parent, String name)
	{
		super(parent, name, false);
		provider = store;

		// Only a node built without a parent counts as root; children of the root leave it out of
		// remotePath.
		isRoot = (parent == null);

		if (isRoot)
		{
			// The root's paths are its own name.
			this.path = name;
			this.remotePath = name;
		}
		else
		{
			this.path = parent.path + "/" + this.name;

			if (!parent.isRoot)
			{
				// Example: a root "root" with child "a" and grandchild "b" gives path "root/a/b"
				// but remotePath "a/b".
				this.remotePath = parent.remotePath + "/" + this.name;
			}
			else
			{
				this.remotePath = this.name;
			}
		}

		// Every node starts as Success; operations reset this and replace it with a failure status
		// when a call fails.
		this.state = new AtomicReference<>(ResultStatus.Success);
	}

	@Override
	public final String getPath()
	{
		return path;
	}

	public abstract boolean isFolder();

	public abstract Task listEntries(String pathBase, String nameFilterOverride, boolean foldersOnly, boolean inlineOnly);

	public abstract void rename(String newPath, String newName);

	/**
	 * Looks up the direct children with the given name.
	 */
	public abstract CallableTask findChild(String childRemoteName);

	public abstract void adoptChild(DriveNode childNode);

	/**
	 * Searches the parent folder for a folder with this node's name.
	 */
	public final Task findFolder()
	{
		if (this.parent == null)
		{
			// Root node: build the Drive root folder first, then search again below it.
			final DriveFolder root = (DriveFolder)this;
			final FolderCallable req = new FolderCallable(root, 1);
			final Task rootFetch = root.store.submitCall(req);
			return rootFetch.continueWithTask(new StepContinuation(this, 1));
		}

		final String fileName = this.name;
		final DriveFolder parent = (DriveFolder)this.parent;
		final DriveOperations operations = parent.store;

		AtomicReference parentState = parent.state;
		// The parent's state is reset before every search, so an earlier failure does not stop
		// this one.
		parentState.set(ResultStatus.Success);

		Task req;

		if (parent.fileId == null)
		{
			// A parent with no Drive id cannot be queried; Missing makes the following step skip
			// both of its branches.
			parentState.set(ResultStatus.Missing);
			req = operations.submitCall(new ErrorCallable(3));
		}
		else
		{
			final ArrayList<String> filters = new ArrayList<>();

			if (fileName != null && !fileName.isEmpty())
			{
				// filter by name, with quotes and backslashes escaped for the query
				filters.add("name = '" + fileName.replace("\\", "\\\\").replace("'", "\\'") + "'");
			}

			// filter by mimeType
			filters.add("mimeType = 'application/vnd.google-apps.folder'");

			req = operations.submitCall(new QueryCallable(parent, filters, 0));
		}

		return req.continueWithTask(new StepContinuation(this, 2));
	}

	/**
	 * Resolves the first segment of this node's name under its parent, then the rest of the path.
	 */
	public final Task resolvePath()
	{
		if (this.parent == null)
		{
			// Root node: build the Drive root folder before iterating path segments.
			final DriveFolder root = (DriveFolder)this;
			final FolderCallable req = new FolderCallable(root, 1);
			final Task rootFetch = root.store.submitCall(req);
			return rootFetch.continueWithTask(new StepContinuation(this, 0));
		}

		final DriveNode parent = this.parent;

		// The limit of 2 splits only at the first run of slashes or backslashes, e.g. "a//b/c"
		// gives "a" and "b/c".
		final String[] parts = this.name.split("(/|\\\\)+", 2);

		// Set name to just the first segment, not the full path.
		this.name = parts[0];
		final DriveNode owner = this;

		final String fileName = this.name;

		return parent.findChild(fileName).continueWithTask(new PathContinuation(owner, parts, 0));
	}
}
