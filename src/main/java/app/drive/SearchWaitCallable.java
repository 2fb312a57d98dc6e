/*
 * Waits until the search or creation registered under a key in DriveStore.lockRegistry settles, or
 * runs the search itself. Each pass reads the key's state under the registry lock. One state makes
 * this thread claim the key and run the given SearchCallable. Another returns the registered
 * folders that match nameFilter and records them in foldersByName. Any other state waits for a
 * notifyAll. A missing key counts as CouldNotBeCreatedOrLocated.
 */
package app.drive;

import android.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class SearchWaitCallable implements Callable<Object>
{
	public final DriveFolder folder;
	public final Pair key;
	public final SearchCallable searchTask;
	public final String nameFilter;
	public final ArrayList results;

	public SearchWaitCallable(DriveFolder folder, Pair key, SearchCallable searchTask, String nameFilter, ArrayList searchResults)
	{
		this.folder = folder;
		this.key = key;
		this.searchTask = searchTask;
		this.nameFilter = nameFilter;
		this.results = searchResults;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object call() throws IOException, InterruptedException
	{
		while (true)
		{
			synchronized (DriveStore.lockRegistry)
			{
				Pair taskStatus = (Pair)DriveStore.lockRegistry.get(key);

				if (taskStatus == null)
				{
					taskStatus = new Pair<>(CreationState.CouldNotBeCreatedOrLocated, null);
				}

				try
				{
					final int lockStatus = ((CreationState)taskStatus.first).ordinal();

					if (lockStatus == 2)
					{
						// Nobody holds this search: run it here.
						DriveStore.lockRegistry.put(key, new Pair<>(CreationState.WillBeCreatedOrLocated, null));
						// Java monitors are reentrant, so SearchCallable can take the registry
						// lock again on this thread while the search runs.
						return (List)searchTask.call();
					}

					if (lockStatus == 3)
					{
						final DriveFolder interned = (DriveFolder)taskStatus.second;
						if (interned != null)
						{
							folder.foldersByName.put(interned.name, interned);

							// A null or empty nameFilter accepts every folder.
							if ((nameFilter == null || nameFilter.isEmpty()) || interned.name.equals(nameFilter))
							{
								results.add(interned);
							}

							return results;
						}

						// Several folders were found: collect every registered folder under this parent.
						for (Object keyObj : DriveStore.lockRegistry.keySet())
						{
							// Every registry key is read as a pair whose second element is a
							// parent Drive id; keys under other parents are skipped.
							final Pair entry = (Pair)keyObj;
							final String parentId = (String)entry.second;

							if (parentId.equals(folder.fileId))
							{
								Pair entryVal = (Pair)DriveStore.lockRegistry.get(keyObj);
								final DriveFolder internedEntry = (DriveFolder)entryVal.second;
								if (internedEntry != null)
								{
									folder.foldersByName.put(internedEntry.name, internedEntry);

									if ((nameFilter == null || nameFilter.isEmpty()) || internedEntry.name.equals(nameFilter))
									{
										results.add(internedEntry);
									}
								}
							}
						}

						return results;
					}

					// wait releases the registry lock until another thread calls notifyAll, and
					// then the loop reads the state again.
					DriveStore.lockRegistry.wait();
				}
				catch (Exception error)
				{
					// On any error but a waiter's interrupt, the key is released so other waiters
					// do not block forever.
					if (!(error instanceof InterruptedException))
						DriveStore.lockRegistry.put(key, new Pair<>(CreationState.CouldNotBeCreatedOrLocated, null));
					DriveStore.lockRegistry.notifyAll();
					throw error;
				}
			}
		}
	}
}
