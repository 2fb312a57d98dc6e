/*
 * Performs folder work for a DriveFolder, selected by kind. Kind 2 creates the folder in Drive and
 * stores its new id, kind 1 returns a fresh parentless folder named root, and any other kind
 * returns the folder's known subfolders.
 */
package app.drive;

import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

public final class FolderCallable implements Callable<Object>
{
	public final int kind;
	public final DriveFolder folder;

	public FolderCallable(DriveFolder folder, int kind)
	{
		this.kind = kind;
		this.folder = folder;
	}

	@Override
	public Object call() throws IOException
	{
		switch (kind)
		{
			case 2:
			{
				final DriveFolder folder = this.folder;
				final DriveStore drive = folder.store;
				final AtomicReference folderState = folder.state;
				folderState.set(ResultStatus.Success);

				final File resultFolder = new File();
				resultFolder.setName(folder.name);
				resultFolder.setMimeType("application/vnd.google-apps.folder");

				// A parentless folder is created without a parents list; otherwise the parent's
				// fileId is used as it is.
				if (folder.parent != null)
				{
					final ArrayList<String> parents = new ArrayList<>();
					parents.add(((DriveFolder)folder.parent).fileId);
					resultFolder.setParents(parents);
				}

				try
				{
					resultFolder.toPrettyString();
					final File result = drive.driveClient.files().create(resultFolder).execute();
					if (result != null)
					{
						folder.fileId = result.getId();
						return null;
					}

					throw new IOException("Folder creation returned null");
				}
				catch (IOException error)
				{
					folderState.set(DriveStore.statusFromException(error));
					throw error;
				}
			}

			case 1:
			{
				// DriveNode.findFolder and resolvePath submit this for a root node, and
				// StepContinuation then installs the returned folder as that node's parent.
				return new DriveFolder(this.folder.store, "root", null, "");
			}

			default:
			{
				// Copies the values, so the returned list does not change when foldersByName
				// changes later.
				return new ArrayList<>(folder.foldersByName.values());
			}
		}
	}
}
