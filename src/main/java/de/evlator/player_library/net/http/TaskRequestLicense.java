/*
 * Reads the whole response body as UTF-8 text into aData. Any exception is logged and recorded as
 * FailureProcessing, leaving aData unchanged.
 */
package de.evlator.player_library.net.http;

import de.evlator.player_library.io.StreamUtil;
import de.evlator.player_library.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class TaskRequestLicense extends HttpClientTask
{
	public String aData;

	@Override
	public void onProcess(final InputStream is) throws IOException
	{
		try
		{
			aData = StreamUtil.getContent(is, Charset.forName("UTF-8"));
		}
		catch (final Exception e)
		{
			Log.e(this, e);
			setErrorState(HttpClientTaskState.FailureProcessing);
		}
	}
}
