/*
 * Runs Drive work as tasks. submitCall wraps a Callable in a CallableTask and submits it, and
 * awaitAll builds one task over a collection of tasks. mergeFolderLookups uses both to look up the
 * contents of every extra folder after the first in a list of same-named folders. Once those
 * lookups finish, it hands all the folders to ChildrenRefreshContinuation.
 */
package app.drive;

import com.belrebex.framework.AllTasksTask;
import com.belrebex.framework.BaseTask;
import com.belrebex.framework.CallableTask;
import com.belrebex.framework.ContinuationTask;
import com.belrebex.framework.GameActivityBase;

import app.concurrent.ScheduledExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class DriveOperations
{
	public final ExecutorService executor;
	public final GameActivityBase service;

	public DriveOperations(GameActivityBase service)
	{
		this.service = service;
		// Each instance gets its own single-thread executor, which runs submitted work one task at
		// a time in submission order.
		this.executor = Executors.newSingleThreadExecutor();
	}

	/**
	 * Lists the contents of every folder after the first and combines the results
	 * once all of these lookups have finished.
	 */
	public static ContinuationTask mergeFolderLookups(DriveOperations operations, List folders, boolean forPath)
	{
		// folders must hold at least one entry, since get(0) throws on an empty list. With one
		// folder the loop is skipped and awaitAll receives an empty list; with three folders, two
		// lookups are created.
		final DriveNode first = (DriveNode)folders.get(0);
		final ArrayList lookups = new ArrayList<>();

		for (int i = 1; i < folders.size(); i++)
		{
			final DriveFolder duplicate = (DriveFolder)folders.get(i);
			final DriveOperations store = duplicate.store;
			BaseTask req;

			if (duplicate.fileId == null)
			{
				// A folder without a Drive id yields a task that completes with null instead of
				// running a query.
				req = store.submitCall(new ErrorCallable(3));
			}
			else
			{
				// Key of a cached entry whose save type and name are both null.
				final FileEntry cached = (FileEntry)duplicate.filesByPath.get("nullnull");

				if (cached != null)
				{
					req = store.submitCall(new SingletonListCallable(cached));
				}
				else
				{
					final ArrayList filters = new ArrayList<>();
					req = store.submitCall(new QueryCallable(duplicate, filters, 1));
				}
			}

			final BaseTask lookup = (BaseTask)req.continueWithTask(new TaskStep(operations, 1, folders, first));
			lookup.addOnFailureListener(lookup.m_executor, new NoOpFailureListener());
			lookups.add(lookup);
		}

		return (ContinuationTask)operations.awaitAll(lookups).continueWith(new ChildrenRefreshContinuation(folders, forPath));
	}

	/**
	 * Submit a Callable to this object's executor.
	 */
	public final CallableTask submitCall(Callable c)
	{
		final ScheduledExecutor scheduledExecutor = new ScheduledExecutor(this.executor);
		final ExecutorService service = (ExecutorService)scheduledExecutor.executor;
		final CallableTask req = new CallableTask(service, c, 0);
		service.submit(req);
		return req;
	}

	/**
	 * Wait for all given tasks to complete.
	 */
	public final AllTasksTask awaitAll(java.util.Collection allTasks)
	{
		final ScheduledExecutor scheduledExecutor = new ScheduledExecutor(this.executor);
		final AllTasksTask result = new AllTasksTask((ExecutorService)scheduledExecutor.executor, allTasks);
		return result;
	}
}
