/*
 * Writes the response body to file through FileManager.putContent, first deleting any existing
 * file. A false result or any exception records FailureProcessing.
 */
package de.evlator.player_library.net.http;

import de.evlator.player_library.io.FileManager;
import de.evlator.player_library.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class TaskGetSubtitle extends HttpClientTask
{
	public File file;

	@Override
	@SuppressWarnings("nls")
	public void onProcess(final InputStream is) throws IOException
	{
		try
		{
			// A null file throws here and ends as FailureProcessing.
			if (file.exists())
			{
				FileManager.deleteRecursive(file);
			}
			if (FileManager.putContent(file, is))
			{
				return;	// success
			}
		}
		catch (final Exception e)
		{
			Log.e(this, e);
		}
		setErrorState(HttpClientTaskState.FailureProcessing);
	}
}
