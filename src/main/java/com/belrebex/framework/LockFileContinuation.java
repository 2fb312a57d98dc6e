/*
 * Chains cloud-drive tasks that fetch a lock file and signal a waiting thread through the shared
 * lock monitor. In mode 0, after a successful task, it lists root entries named after the lock
 * file and continues in mode 1. Mode 1 downloads the first match into a temporary file under the
 * app's external files directory and hands off to TaskContinuation. Where either mode stops early
 * for lack of a result, lock.notify wakes the thread waiting on lock.
 */
package com.belrebex.framework;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import app.drive.DriveFile;
import app.drive.DriveNode;
import app.drive.FileEntry;
import app.drive.TransferCallable;
import util.PathUtils;

public final class LockFileContinuation implements Continuation
{
	public final int methodId;
	public final CloudDriveManager fragment;
	public final StringBuilder hash;
	public final Object lock;

	/**
	 * Argument order picks the mode: (manager, StringBuilder, lock) gives methodId 1, while
	 * (manager, lock, StringBuilder) below gives 0.
	 */
	public LockFileContinuation(final CloudDriveManager t, final StringBuilder s, final Object l)
	{
		methodId = 1;
		fragment = t;
		hash = s;
		lock = l;
	}

	public LockFileContinuation(final CloudDriveManager t, final Object l, final StringBuilder s)
	{
		methodId = 0;
		fragment = t;
		lock = l;
		hash = s;
	}

	@Override
	public final Object then(final Task task)
	{
		switch (methodId)
		{
			case 1:
			{
				// A failed task, or a null or empty listing, falls to the else branch, which wakes
				// the waiter without downloading anything.
				final List result = task.isSuccessful() ? (List)task.getResult() : null;
				final boolean successful = task.isSuccessful();
				Task next = null;

				if (successful && result != null && !result.isEmpty())
				{
					final File file = new File(fragment.activity.getExternalFilesDir(null),
						PathUtils.join(new StringBuilder(), fragment.filePrefix, "feral.lock.tmp"));

					try
					{
						file.createNewFile();
					}
					catch (IOException e)
					{
						e.printStackTrace();
						fragment.activity.finish();
					}

					// Only the first listed entry is fetched, and it must be a DriveFile for the
					// cast below.
					final FileEntry entry = (FileEntry)result.get(0);

					try
					{
						final FileOutputStream stream = new FileOutputStream(file);
						final DriveFile download = (DriveFile)entry;
						// The transfer writes into the stream starting at offset 0, and
						// TaskContinuation receives the same file, hash and lock to carry the
						// chain on.
						next = download.drive.submitCall(new TransferCallable(download, stream, 0)).continueWithTask(
							new TaskContinuation(fragment, file, hash, lock)
						);
					}
					catch (IOException e)
					{
						e.printStackTrace();
						fragment.activity.finish();
					}
				}
				else
				{
					synchronized (lock)
					{
						lock.notify();
					}
				}

				return next;
			}

			default:
			{
				if (task.isSuccessful())
				{
					final DriveNode root = fragment.rootEntry;

					// With no root entry, or after a failed task, control falls through to notify
					// the waiter and return null.
					if (root != null)
						return root.listEntries("feral.lock", "feral.lock", false, true).continueWithTask(
							new LockFileContinuation(fragment, hash, lock)
						);
				}

				synchronized (lock)
				{
					lock.notify();
				}

				return null;
			}
		}
	}
}
