/*
 * Reacts to the end of a sync task for one SyncItem, with methodId choosing what the payload
 * holds. Mode 0 takes an AtomicBoolean; when the entry's status is not Success, it sets both the
 * manager's failed flag and that boolean. Mode 1, built by the three-argument constructor, passes
 * the item to manager.handleFailure. Any other mode takes a File: it sets failed on a non-Success
 * status, deletes the file, then calls handleFailure.
 */
package com.belrebex.framework;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;

import app.drive.FileEntry;
import app.drive.ResultStatus;

public final class TaskCompletionHandler implements OnCompleteListener
{
	public final int methodId;
	public final CloudDriveManager manager;
	public final SyncItem request;
	public final Serializable payload;

	/**
	 * The payload type must match method: an AtomicBoolean for 0 or 1, a File for any other value,
	 * or the casts in onComplete throw ClassCastException.
	 */
	public TaskCompletionHandler(final CloudDriveManager driveManager, final SyncItem item, final Serializable data, final int method)
	{
		methodId = method;
		manager = driveManager;
		request = item;
		payload = data;
	}

	public TaskCompletionHandler(
		final CloudDriveManager driveManager,
		final AtomicBoolean refreshRequired,
		final SyncItem item
	)
	{
		methodId = 1;
		manager = driveManager;
		request = item;
		payload = refreshRequired;
	}

	@Override
	public final void onComplete(final Task t)
	{
		switch (methodId)
		{
			case 0:
			{
				final AtomicBoolean currentFlag = (AtomicBoolean)payload;

				if (request.entry.getStatus() == ResultStatus.Success)
					request.entry.getPath();
				else
				{
					request.entry.getPath();
					request.entry.getStatus().toString();
					manager.failed.set(true);
					currentFlag.set(true);
				}

				break;
			}

			case 1:
			{
				final AtomicBoolean refreshRequired = (AtomicBoolean)payload;

				if (refreshRequired.get() == false)
				{
					final FileEntry holder = request.entry;

					if (holder != null)
						holder.getPath();
				}
				else
				{
					final String path = request.remoteName;
				}

				manager.handleFailure(request);
				break;
			}

			default:
			{
				final File file = (File)payload;

				if (request.entry.getStatus() == ResultStatus.Success)
					request.entry.getPath();
				else
				{
					request.entry.getPath();
					request.entry.getStatus().toString();
					manager.failed.set(true);
				}

				// The temporary file is deleted whether the transfer succeeded or not, before the
				// item is handed back to the manager.
				if (file.delete() == false)
					file.getPath();

				manager.handleFailure(request);
				break;
			}
		}
	}
}
