package app.drive;

import com.google.api.services.drive.model.File;

import java.io.IOException;

/**
 * Callback invoked with a single Drive file.
 */
public interface FileCallback
{
	/**
	 * Called with one Drive file.
	 */
	void onFile(File file) throws IOException;
}
