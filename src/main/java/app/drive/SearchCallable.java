/*
 * Searches a folder's child folders in Drive and publishes the outcome under the given key in the
 * shared DriveStore.lockRegistry. The key is marked in progress first. Afterwards it records a
 * failure when nothing matched, or a found state with the folder when exactly one matched, and
 * wakes every waiter with notifyAll.
 */
package app.drive;

import android.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

public final class SearchCallable implements Callable<Object>
{
	public final DriveFolder folder;
	public final Pair key;
	public final String nameFilter;
	public final ArrayList result;

	public SearchCallable(DriveFolder folder, Pair key, String nameFilter, ArrayList searchResults)
	{
		this.folder = folder;
		this.key = key;
		this.nameFilter = nameFilter;
		this.result = searchResults;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object call() throws IOException
	{
		synchronized (DriveStore.lockRegistry)
		{
			DriveStore.lockRegistry.put(key, new Pair<>(CreationState.IsBeingCreatedOrLocated, null));
		}

		final ArrayList<String> filters = new ArrayList<>();

		// Without a name filter, or while foldersByName is empty, only the folder type is
		// filtered, so every child folder is listed.
		if (nameFilter != null && !nameFilter.isEmpty() && folder.foldersByName.isEmpty() == false)
		{
			// filter by name, with quotes and backslashes escaped for the query
			filters.add("name = '" + nameFilter.replace("\\", "\\\\").replace("'", "\\'") + "'");
		}

		// filter by mimeType
		filters.add("mimeType = 'application/vnd.google-apps.folder'");

		try
		{
			final NameFilterCollector collector = new NameFilterCollector(folder, nameFilter, result, 0);
			folder.visitChildren(filters, collector);

			synchronized (DriveStore.lockRegistry)
			{
				if (result.isEmpty())
				{
					DriveStore.lockRegistry.put(key, new Pair<>(CreationState.CouldNotBeCreatedOrLocated, null));
				}
				else
				{
					DriveFolder preloadedFolder = null;
					if (result.size() == 1)
					{
						preloadedFolder = (DriveFolder)result.get(0);
					}

					DriveStore.lockRegistry.put(key, new Pair<>(CreationState.IsInDrive, preloadedFolder));

					// Matches named differently from nameFilter get their own entries, keyed by
					// name and this folder's id. For example, filter "a" with matches "a" and "b"
					// records a null folder under the key and folder "b" under ("b", id).
					for (Object entry : result)
					{
						final DriveNode match = (DriveNode)entry;
						final String matchName = match.name;
						if (matchName.equals(nameFilter) == false)
						{
							final Pair searchKey = new Pair<>(matchName, folder.fileId);
							final Pair searchValue = new Pair<>(CreationState.IsInDrive, (DriveFolder)match);
							DriveStore.lockRegistry.put(searchKey, searchValue);
						}
					}
				}

				DriveStore.lockRegistry.notifyAll();
				return result;
			}
		}
		catch (IOException error)
		{
			folder.state.set(DriveStore.statusFromException(error));
			synchronized (DriveStore.lockRegistry)
			{
				DriveStore.lockRegistry.put(key, new Pair<>(CreationState.CouldNotBeCreatedOrLocated, null));
				DriveStore.lockRegistry.notifyAll();
			}

			throw error;
		}
	}
}
