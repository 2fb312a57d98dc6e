/*
 * Carries out one Drive transfer on a CacheNode, selected by kind. Kind 2 creates a folder and
 * publishes it in DriveStore.lockRegistry, kind 1 moves a file to its current parent folder, and
 * any other kind downloads a file into an OutputStream. The argument holds the registry key, the
 * old parent or the stream, respectively. Each kind resets the node's state to Success, and on an
 * IOException it stores the derived status and rethrows.
 */
package app.drive;

import android.util.Pair;

import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

public final class TransferCallable implements Callable<Object>
{
	public final int kind;
	public final CacheNode target;
	public final Object argument;

	public TransferCallable(CacheNode target, Object argument, int kind)
	{
		this.kind = kind;
		this.target = target;
		this.argument = argument;
	}

	@Override
	public Object call() throws IOException
	{
		switch (kind)
		{
			case 2:
			{
				final DriveFolder folder = (DriveFolder)target;
				final String folderName = folder.name;
				final Pair key = (Pair)argument;

				synchronized (DriveStore.lockRegistry)
				{
					// Marks the key as in progress under the registry lock before the request, so
					// other threads see that state while the create call runs.
					DriveStore.lockRegistry.put(key, new Pair<>(CreationState.IsBeingCreatedOrLocated, null));
				}

				final AtomicReference folderState = folder.state;
				folderState.set(ResultStatus.Success);

				final File resultFolder = new File();
				resultFolder.setName(folderName);
				resultFolder.setMimeType("application/vnd.google-apps.folder");

				if (folder.parent != null)
				{
					final ArrayList<String> parents = new ArrayList<>();
					parents.add(((DriveFolder)folder.parent).fileId);
					resultFolder.setParents(parents);
				}

				try
				{
					resultFolder.toPrettyString();

					final DriveStore drive = folder.store;
					final File result = drive.driveClient.files().create(resultFolder).execute();
					if (result != null)
					{
						// The new folder is indexed by name in its parent and published in the
						// registry with notifyAll, so waiting threads can take it without another
						// search.
						folder.fileId = result.getId();
						final DriveNode dest = folder.parent;
						final String folderNameKey = folder.name;
						if (dest != null)
							((DriveFolder)dest).foldersByName.put(folderNameKey, folder);

						synchronized (DriveStore.lockRegistry)
						{
							DriveStore.lockRegistry.put(key, new Pair<>(CreationState.IsInDrive, folder));
							DriveStore.lockRegistry.notifyAll();
						}

						// Returning the folder makes it the task result, which PathContinuation
						// kind 1 reads as the node under which it resolves the rest of the path.
						return folder;
					}

					throw new IOException("Folder creation returned null");
				}
				catch (IOException error)
				{
					folderState.set(DriveStore.statusFromException(error));
					synchronized (DriveStore.lockRegistry)
					{
						// A failure is also published and notified, so waiting threads wake and
						// read the new state.
						DriveStore.lockRegistry.put(key, new Pair<>(CreationState.CouldNotBeCreatedOrLocated, null));
						DriveStore.lockRegistry.notifyAll();
					}

					throw error;
				}
			}

			case 1:
			{
				final DriveFile entry = (DriveFile)target;
				final DriveNode oldParent = (DriveNode)argument;
				final DriveStore drive = entry.drive;
				final AtomicReference entryState = entry.state;
				entryState.set(ResultStatus.Success);

				// Metadata built with forCreation false carries no parents, so the move is
				// expressed only through the add and remove parent parameters below.
				final File resultFile = entry.buildMetadata(false);
				try
				{
					final String srcId = entry.fileId;
					// Adds the entry's current parent and removes oldParent, moving the file between
					// folders in one request.
					final File updatedFile = drive.driveClient.files().update(srcId, resultFile).setAddParents(((DriveFolder)entry.parent).fileId).setRemoveParents(((DriveFolder)oldParent).fileId).execute();
					entry.fileId = updatedFile.getId();
				}
				catch (IOException error)
				{
					entryState.set(DriveStore.statusFromException(error));
					throw error;
				}
				break;
			}

			default:
			{
				final DriveFile entry = (DriveFile)target;
				final OutputStream destination = (OutputStream)argument;

				final DriveStore drive = entry.drive;
				final AtomicReference entryState = entry.state;
				entryState.set(ResultStatus.Success);

				final String srcId = entry.fileId;
				try (destination)
				{
					// Streams the file content into the caller's stream, which is closed afterwards.
					drive.driveClient.files().get(srcId).executeMediaAndDownloadTo(destination);
				}
				catch (IOException error)
				{
					entryState.set(DriveStore.statusFromException(error));
					throw error;
				}
				break;
			}
		}

		// Kind 1 and the download branch complete their task with null; only kind 2 returns a
		// value.
		return null;
	}
}
