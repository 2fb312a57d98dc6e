/*
 * Supplies the result of a step that has nothing to fetch. Code 3 completes the task with null,
 * and every other code fails it with an IOException whose message depends on the code.
 */
package app.drive;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Fails a task with a fixed error, or completes it with null, depending on the code.
 */
public final class ErrorCallable implements Callable<Object>
{
	public final int code;

	public ErrorCallable(int code)
	{
		this.code = code;
	}

	@Override
	public Object call() throws IOException
	{
		switch (code)
		{
			case 0:
				throw new IOException("findFilesCloudDrive() failed");

			case 1:
				throw new IOException("searchChildren() failed");

			case 2:
				throw new IOException("searchChildren() failed");

			// This is the only case that returns normally, so the task succeeds with a null result
			// rather than failing.
			case 3:
				return null;

			case 4:
				throw new IOException("findDeduplicateOrCreateFolderCloudDrive() failed");

			case 5:
				throw new IOException("findDeduplicateOrCreateFolderCloudDrive() failed");

			case 6:
				throw new IOException("findDeduplicateOrCreateFolderCloudDrive() failed");

			default:
				throw new IOException("findOrCreateSaveFolder() failed");
		}
	}
}
