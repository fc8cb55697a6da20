/*
 * Copies the response body to the file at filePath through a buffered stream. Any exception,
 * including a failure to open the file, is logged and recorded as FailureProcessing.
 */
package de.evlator.player_library.net.http;

import de.evlator.player_library.util.Log;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TaskGetPoster extends HttpClientTask
{
	static private final int	BUFFER_SIZE = 2048;

	public String filePath;

	@Override
	public void onProcess(final InputStream is) throws IOException
	{
		try
		{
			OutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath));
			try
			{
				int bytesRead;
				byte[] buffer = new byte[BUFFER_SIZE];
				// Copies in 2048-byte chunks until read returns -1 at the end of the stream.
				while ((bytesRead = is.read(buffer)) != -1)
				{
					bos.write(buffer, 0, bytesRead);
				}
			}
			finally
			{
				bos.close();
			}
		}
		catch (final Exception e)
		{
			Log.e(this, e);
			setErrorState(HttpClientTaskState.FailureProcessing);
		}

	}
}
