/*
 * Represents a file entry stored in Drive and turns its fields into Drive file metadata.
 * buildMetadata copies the etag, parentPath and an optional lastSync into app properties, and adds
 * the parent folder's id only when the metadata is for creation.
 */
package app.drive;

import android.util.ArrayMap;

import com.google.api.services.drive.model.File;

import java.util.ArrayList;

public final class DriveFile extends FileEntry
{
	public final DriveStore drive;

	/**
	 * Stays null after the first constructor until FileWriteCallable kind 0 stores the id returned
	 * by the create request.
	 */
	public String fileId;

	public DriveFile(DriveStore store, DriveNode parent, String name, String etag, String saveType, String timestamp)
	{
		super(parent, name, etag, saveType, timestamp);
		this.drive = store;
		this.fileId = null;
	}

	public DriveFile(DriveStore store, String id, DriveNode parent, String name, String etag, String saveType, String timestamp)
	{
		super(parent, name, etag, saveType, timestamp);
		this.drive = store;
		this.fileId = id;
	}

	public final File buildMetadata(boolean forCreation)
	{
		final File metadata = new File();

		final ArrayMap<String, String> props = new ArrayMap<>();
		props.put("ETAG", etag);
		props.put("SAVE_TYPE", parentPath);

		if (lastSync != null)
		{
			props.put("LAST_SYNC", lastSync);
		}

		metadata.setAppProperties(props);

		metadata.setName(name);

		// Update requests pass false and set parents through setAddParents and setRemoveParents
		// instead.
		if (parent != null && forCreation)
		{
			final ArrayList<String> parents = new ArrayList<>();
			parents.add(((DriveFolder)parent).fileId);
			metadata.setParents(parents);
		}

		return metadata;
	}
}
