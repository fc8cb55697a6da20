/*
 * Streams a response body into a temp file from FileManager, then moves it onto the file given at
 * construction, so the target is only replaced by a fully written copy. If no temp file can be
 * made, or the close or the move fails, FailureProcessing is recorded.
 */
package de.evlator.player_library.net.http;

import de.evlator.player_library.io.FileManager;
import de.evlator.player_library.io.StreamUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class HttpClientFileDownloadTask extends HttpClientStreamTask
{
	private final File	aFile;

	public HttpClientFileDownloadTask(File file)
	{
		aFile = file;
	}

	@Override
	public void onProcess(final InputStream is) throws IOException
	{
		// download into a temp file first, then move it to the target
		File tFile = FileManager.getInstance().createTempFile();
		if (tFile != null)
		{
			{
				FileOutputStream tOut;
				boolean result;

				tOut = new FileOutputStream(tFile);
				result = false;
				try
				{
					StreamUtil.pump(is, tOut);
					result = true;
				}
				finally
				{
					// A failed close marks the copy as failed. An IOException from pump still
					// propagates to the caller after this cleanup.
					try
					{
						tOut.close();
					}
					catch (IOException ignore)
					{
						result = false;
					}
					// a copy that threw leaves no partial temp file behind
					if (!result)
						FileManager.deleteRecursive(tFile);
				}

				if (result && FileManager.move(tFile, aFile, true))
				{
					return;
				}

				FileManager.deleteRecursive(tFile);
			}
		}

		setErrorState(HttpClientTaskState.FailureProcessing);
	}
}
