package de.evlator.player_library.net.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base class of all HTTP-tasks.
 * <p>
 * Unfinished tasks can be marked as cancelled with {@link #abort()}.
 */
public abstract class HttpClientTask
{
	HttpClientTaskState	mState	= HttpClientTaskState.None;

	String mUrl;
	String mTitle;
	String mMessage;

	protected final String getUrl()
	{
		return mUrl;
	}

	public final HttpClientTaskState getState()
	{
		return mState;
	}

	public void onFinish()
	{
		// do nothing
	}

	/**
	 * Only failure states are stored; a non-failure state passed here is ignored.
	 */
	protected void setErrorState(HttpClientTaskState state)
	{
		// real errors only
		if (state.isFailure())
		{
			mState = state;
		}
	}

	public void onFailure(String title, String message)
	{
		// do nothing
	}

	public void onProcess(InputStream is) throws IOException
	{
		// do nothing
	}

	/**
	 * Returns true if the state became Cancelled, false if the task had already finished.
	 */
	public boolean abort()
	{
		if (!mState.isFinished())
		{
			mState = HttpClientTaskState.Cancelled;
			return true;
		}
		return false;
	}

	public void resetState()
	{
		mState = HttpClientTaskState.None;
	}

	public boolean isAggressiveWanted()
	{
		return true;
	}
}
