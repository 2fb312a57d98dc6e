/*
 * Uploads a DriveFile's content to Drive: kind 0 creates a new Drive file, and any other kind
 * updates the existing one by its id. Both reset the entry's state to Success, record the id Drive
 * returns, and index the entry in its parent folder's filesByPath. An IOException stores the
 * status derived from it on the entry and is rethrown.
 */
package app.drive;

import com.google.api.client.http.FileContent;
import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

public final class FileWriteCallable implements Callable<Object>
{
	public final int kind;
	public final DriveFile entry;
	public final File meta;
	public final FileContent content;

	public FileWriteCallable(DriveFile entry, File meta, FileContent content, int kind)
	{
		this.kind = kind;
		this.entry = entry;
		this.meta = meta;
		this.content = content;
	}

	@Override
	public Object call() throws IOException
	{
		switch (kind)
		{
			case 0:
			{
				final DriveStore drive = entry.drive;
				final AtomicReference entryState = entry.state;
				entryState.set(ResultStatus.Success);

				try
				{
					entry.fileId = drive.driveClient.files().create(meta, content).execute().getId();
					meta.toPrettyString();
					final DriveNode dest = entry.parent;
					// filesByPath keys join parentPath and name with no separator, so parentPath
					// "manual" and name "slot1" give "manualslot1".
					final String srcName = entry.name;
					((DriveFolder)dest).filesByPath.put(entry.parentPath + srcName, entry);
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
				final String saveType = entry.parentPath;
				final DriveStore drive = entry.drive;
				final AtomicReference entryState = entry.state;
				entryState.set(ResultStatus.Success);

				try
				{
					final File updatedFile = drive.driveClient.files().update(entry.fileId, meta, content).setAddParents(((DriveFolder)entry.parent).fileId).execute();
					entry.fileId = updatedFile.getId();
					meta.toPrettyString();
					// The update calls rename on the parent node with the entry's saveType and
					// name before indexing the entry again.
					entry.parent.rename(saveType, entry.name);
					final DriveNode dest = entry.parent;
					final String srcName = entry.name;
					((DriveFolder)dest).filesByPath.put(saveType + srcName, entry);
				}
				catch (IOException error)
				{
					entryState.set(DriveStore.statusFromException(error));
					throw error;
				}
				break;
			}
		}

		return null;
	}
}
