/*
 * Turns a media string into stream data for a PlayerWidget in steps: fetch app data, request a
 * movie token, start the DRM runtime for encrypted streams, then hand the stream data to the
 * widget and start or resume playback. The three State fields record how far each step got.
 * update() advances whichever step comes next, issuing asynchronous MediaHandler calls whose
 * callbacks store results and call update() again. hook() must run first, because it creates the
 * main-looper Handler and stores the application context that update() reads. Direct play or
 * forced HLS skips the app data and token steps and builds stream data from the media string
 * itself.
 */
package de.evlator.player_library.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import de.evlator.player_library.R;
import de.evlator.player_library.util.ErrorCode;

final class PlayerHandler implements Handler.Callback, MediaHandler.GetAppDataListener, MediaHandler.RequestMovieTokenListener
{
	/**
	 * NONE means not started, RUNNING means waiting on a call, DONE means finished and ERROR means
	 * failed; NOT_SET is used only by the runtime step, when the stream is not encrypted and needs
	 * no runtime.
	 */
	private enum State
	{
		NONE,
		NOT_SET,
		RUNNING,
		ERROR,
		DONE
	}

	private static final int MSG_UPDATE = 0;

	private Handler            aHandler;
	private Context            aContext;
	private final PlayerWidget aPlayerWidget;
	private boolean            aForceHls;
	private boolean            aDirectPlay;
	/**
	 * Holds either a movie hash, for the token path, or a stream URL, for direct play or forced
	 * HLS, depending on which setter stored it.
	 */
	private String             aMediaString;
	private StreamData         aStreamData;

	private State aStateAppData     = State.NONE;
	private State aStateMovieToken  = State.NONE;
	private State aStateInitRuntime = State.NONE;

	private void update()
	{
		// only the main thread runs the state machine, other threads reschedule it there
		if (Thread.currentThread() != aContext.getMainLooper().getThread())
		{
			// Repeated off-thread requests collapse into one pending message, since each run
			// re-reads all of the state anyway.
			if (!aHandler.hasMessages(MSG_UPDATE))
			{
				aHandler.sendEmptyMessage(MSG_UPDATE);
			}

			return;
		}

		// Direct play or forced HLS needs no app data, so the step is marked done before the
		// branches below, which also keeps the first branch from firing.
		if (aDirectPlay || aForceHls)
		{
			aStateAppData = State.DONE;
		}

		// Only the first matching branch runs per call; each later step waits for the earlier
		// step's callback to call update() again.
		if (aStateAppData == State.NONE)
		{
			aStateAppData = State.RUNNING;
			MediaHandler.getAppData(this);
		}
		else if (aDirectPlay || aForceHls)
		{
			// Built from the URL alone, with no encryption, subtitles or metadata. A null or empty
			// media string gives null, which the widget still receives but which skips the start
			// below.
			aStreamData = createStreamData(aContext, aMediaString, false, null, null, null, null, null, aForceHls);
			aPlayerWidget.setStreamData(aStreamData);

			if (aStreamData != null && aPlayerWidget.handleStart() && aPlayerWidget.isResumed() && !aPlayerWidget.hasResumedHandled())
			{
				aPlayerWidget.handleResume();
			}
		}
		else if (aStateMovieToken == State.NONE)
		{
			// A null or empty hash cannot be requested, so it is reported as an error and every
			// state is reset.
			if (!TextUtils.isEmpty(aMediaString))
			{
				aStateMovieToken = State.RUNNING;
				MediaHandler.requestMovieToken(aMediaString, this);
			}
			else
			{
				fireErrorCaught(ErrorCode.ERROR_CODE_E_0103, null);
			}
		}
		else if (aStateMovieToken == State.DONE && aStateInitRuntime != State.ERROR)
		{
			// NOT_SET is checked again here, so if a new token yields an encrypted stream the
			// runtime can still be started.
			if (aStateInitRuntime == State.NONE || aStateInitRuntime == State.NOT_SET)
			{
				if (aStreamData != null && aStreamData.isEncrypted)
				{
					aStateInitRuntime = State.RUNNING;

					// Runs synchronously on the main thread; a null or empty result means success.
					String aRuntimeError = PlayerMaster.initRuntime(aContext);

					if (TextUtils.isEmpty(aRuntimeError))
					{
						aStateInitRuntime = State.DONE;
					}
					else
					{
						aStateInitRuntime = State.ERROR;
						// Returns early so the widget never gets stream data for a runtime that
						// failed; fireErrorCaught has already reset the states.
						fireErrorCaught(ErrorCode.ERROR_CODE_E_0008, aRuntimeError);
						return;
					}
				}
				else
				{
					aStateInitRuntime = State.NOT_SET;
				}
			}

			if (aStateInitRuntime == State.DONE || aStateInitRuntime == State.NOT_SET)
			{
				aPlayerWidget.setStreamData(aStreamData);

				if (aStreamData != null && aStreamData.posterPath != null)
				{
					aPlayerWidget.setCurtainFromPath(aStreamData.posterPath);
				}

				// Resumes only if the widget is already resumed and has not handled that resume
				// yet, so a resume that came before the data arrived is replayed here.
				if (aStreamData != null && aPlayerWidget.handleStart() && aPlayerWidget.isResumed() && !aPlayerWidget.hasResumedHandled())
				{
					aPlayerWidget.handleResume();
				}
			}
		}

	} // update()

	/**
	 * Resets every step to NONE, so the next update() starts over from app data, and then reports
	 * the code and message to the widget.
	 */
	private void fireErrorCaught(final int aErrorCode, final String aMessage)
	{
		aStateAppData     = State.NONE;
		aStateMovieToken  = State.NONE;
		aStateInitRuntime = State.NONE;

		aPlayerWidget.onPlayerHandlerError(aErrorCode, aMessage);

	} // fireErrorCaught()

	/**
	 * Returns null for a null or empty URL. Otherwise it looks up the stored resume position for
	 * that URL and copies each optional value only when it is non-empty (subtitles only when the
	 * array has entries), leaving the StreamData defaults in place.
	 */
	private StreamData createStreamData(final Context aContext, final String aStreamUrl, final boolean aForEncryption, final SubTitleInfo[] aSubtitles, final String aContentId, final String aPosterPath, final String aMovieHash, final String aTitle, final boolean aForceHls)
	{

		StreamData aResult = new StreamData();

		if (!TextUtils.isEmpty(aStreamUrl))
		{
			aResult.streamUrl      = aStreamUrl;
			aResult.resumePosition = PlayerMaster.getResumePositionFromStream(aContext, aResult.streamUrl);
			aResult.isEncrypted = aForEncryption;

			if (aSubtitles != null && aSubtitles.length > 0)
			{
				aResult.subtitles = aSubtitles;
			}

			if (!TextUtils.isEmpty(aContentId))
			{
				aResult.contentId = aContentId;
			}

			if (!TextUtils.isEmpty(aPosterPath))
			{
				aResult.posterPath = aPosterPath;
			}

			if (!TextUtils.isEmpty(aMovieHash))
			{
				aResult.movieHash = aMovieHash;
			}

			if (!TextUtils.isEmpty(aTitle))
			{
				aResult.title = aTitle;
			}

			aResult.forceHls = aForceHls;
		}
		else
		{
			aResult = null;
		}

		return aResult;

	} // createStreamData()

	PlayerHandler(final PlayerWidget aPlayerWidget)
	{
		this.aPlayerWidget = aPlayerWidget;
	}

	/**
	 * Returns true only when the hash changed or direct play or forced HLS was set. A change drops
	 * the token result and stream data and clears direct play and forced HLS. App data and runtime
	 * states are kept.
	 */
	boolean setVideoHash(final String aHash)
	{
		if (!TextUtils.equals(aHash, aMediaString) || aForceHls || aDirectPlay)
		{
			aMediaString     = aHash;
			aStateMovieToken = State.NONE;
			aStreamData      = null;
			aForceHls        = false;
			aDirectPlay      = false;

		}
		else
		{
			return false;
		}
		return true;
	}

	/**
	 * With either flag set, it stores the URL and both flags and resets the token step and stream
	 * data, unless all three equal the stored values. With neither flag set, the URL is treated as
	 * a movie hash. Example: two calls with the same URL and forceHls true return true, then
	 * false.
	 */
	boolean setMediaData(final String aMediaUrl, final boolean aForceHls, final boolean aDirectPlay)
	{
		if (aForceHls || aDirectPlay)
		{
			if (!(this.aDirectPlay == aDirectPlay && this.aForceHls == aForceHls && TextUtils.equals(aMediaUrl, aMediaString)))
			{
				this.aDirectPlay      = aDirectPlay;
				this.aForceHls        = aForceHls;
				this.aMediaString     = aMediaUrl;
				this.aStateMovieToken = State.NONE;
				this.aStreamData      = null;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return setVideoHash(aMediaUrl);
		}

		return true;
	}

	void hook(final Context aContext)
	{
		if (aHandler == null)
		{
			aHandler = new Handler(aContext.getMainLooper(), this);
		}

		// The Handler keeps the looper of the first context it was given; only the application
		// context is stored from here on.
		this.aContext = aContext.getApplicationContext();

		// Any step that can advance does so now, including one whose queued update was dropped by
		// unhook().
		update();
	}

	void unhook()
	{
		if (aHandler != null)
		{
			// Drops only pending MSG_UPDATE messages; a callback that arrives later can still
			// queue a new one.
			aHandler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	public void onGetAppDataSuccess(String aAppData)
	{
		// Success and failure both mark app data done, so its outcome never blocks the token step.
		aStateAppData = State.DONE;
		update();
	}

	@Override
	public void onGetAppDataFailure(String aErrorMessage)
	{
		aStateAppData = State.DONE;
		update();
	}

	@Override
	public void onRequestMovieTokenSuccess(String aStreamUrl, boolean aForEncryption, SubTitleInfo[] aSubTitleInfos, String aContentId, String aPosterPath, String aMovieHash, String aTitle)
	{
		// ignore answers for a media that is no longer the current one
		if (!TextUtils.equals(aMediaString, aMovieHash))
		{
			return;
		}

		// Marked done before the URL check, but an empty URL then resets every state through
		// fireErrorCaught.
		aStateMovieToken = State.DONE;

		if (!TextUtils.isEmpty(aStreamUrl))
		{
			aStreamData = createStreamData(aContext, aStreamUrl, aForEncryption, aSubTitleInfos, aContentId, aPosterPath, aMovieHash, aTitle, false);

			update();
		}
		else
		{
			fireErrorCaught(ErrorCode.ERROR_CODE_E_0102, aContext.getString(R.string.pit_text_internal_error_invalid_video_url));
		}
	}

	@Override
	public void onRequestMovieTokenFailure(String aErrorMessage, String aMovieHash)
	{
		// ignore answers for a media that is no longer the current one
		if (!TextUtils.equals(aMediaString, aMovieHash))
		{
			return;
		}

		// ERROR lasts only briefly, because fireErrorCaught resets it to NONE at once.
		aStateMovieToken = State.ERROR;

		fireErrorCaught(ErrorCode.ERROR_CODE_E_0102, aErrorMessage);
	}

	@Override
	public boolean handleMessage(Message aMessage)
	{
		switch (aMessage.what)
		{
			case MSG_UPDATE:
				update();
				return true;
		}

		// Returning false for any other code lets the Handler treat the message as unhandled.
		return false;
	}
}
