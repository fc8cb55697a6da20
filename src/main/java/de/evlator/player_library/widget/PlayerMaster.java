/*
 * Holds process-wide player state in static fields. It does a one-time setup of the media handler
 * and file manager and a one-time start of the DRM runtime. It keeps a lazily started playlist
 * proxy that makes URLs for DASH streams, and it stores resume positions and builds ExoPlayer data
 * source factories. sFlags records which setup steps have run: initRuntime() and encodeUrl() throw
 * unless initialize() ran, and encodeUrl() returns null until the runtime has started. Resume data
 * lives as a JSON array of StreamData objects under one SharedPreferences key; the read, save and
 * clear methods each hold sLock while they read and rewrite that array, so concurrent calls do not
 * interleave.
 */
package de.evlator.player_library.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.intertrust.wasabi.ErrorCodeException;
import com.intertrust.wasabi.Runtime;
import com.intertrust.wasabi.media.PlaylistProxy;
import com.intertrust.wasabi.media.PlaylistProxyListener;

import de.evlator.player_library.R;
import de.evlator.player_library.io.FileManager;
import de.evlator.player_library.util.DebugFlags;
import de.evlator.player_library.util.Log;

import java.util.EnumSet;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;

public class PlayerMaster
{
	private static final String TAG                     = "PlayerMaster";

	/**
	 * Bits in sFlags; initialize() sets FLAG_MASTER_INITIALIZED and a successful initRuntime()
	 * sets FLAG_RUNTIME_INITIALIZED.
	 */
	private static final int    FLAG_MASTER_INITIALIZED = 0x1;
	private static final int    FLAG_RUNTIME_INITIALIZED = 0x2;
	private static final int    FLAG_RUNTIME_INITIALIZING_FAILED = 0x4;

	/**
	 * Makes the read-modify-write of the stored stream-data array one step in each of the three
	 * methods that touch it.
	 */
	private static final ReentrantLock sLock = new ReentrantLock();
	private static PlaylistProxy sPlaylistProxy;
	private static int sFlags;

	/**
	 * Runs on first use of the class, so these logging and debug switches are set before any of
	 * its methods run.
	 */
	static
	{
		Log.LOGLEVEL_MINIMUM                                                 = Log.VERBOSE;

		DebugFlags.STREAM_DATA                                               = true;

		DebugFlags.HTTPCLIENT_POST_DATA                                      = true;
		DebugFlags.HTTPCLIENT_URL                                            = true;

		DebugFlags.DEBUG                                                     = true;
	}

	private static final String PIT_PROPERTY_STREAM_DATA                = "pit_stream_data";
	private static final String PIT_PREFERENCES                         = "pit_preferences";

	public static void initialize(Context context)
	{
		// Repeat calls return at once, so MediaHandler and FileManager are set up only once per
		// loaded class.
		if ((sFlags & FLAG_MASTER_INITIALIZED) != 0) return;

		MediaHandler.initialize(context);
		FileManager.prepareInstance(context);

		sFlags |= FLAG_MASTER_INITIALIZED;
	}

	public static PlayerWidget getPlayerInstance(final WidgetSettings aWidgetSettings)
	{
		if ((sFlags & FLAG_MASTER_INITIALIZED) == 0)
		{
			// When initialize() was not called first, it runs here using the settings' activity.
			initialize(aWidgetSettings.activity);
		}

		PlayerWidget aPlayerWidget = new PlayerWidget();
		aPlayerWidget.initialize(aWidgetSettings);

		return aPlayerWidget;
	}

	static String initRuntime(final Context aContext)
	{
		if ((sFlags & FLAG_MASTER_INITIALIZED) == 0)
		{
			// A call before initialize() is handed to MessageHandler and then thrown, instead of
			// being returned as a message like the other failures.
			MessageHandler.resolveErrorCode(aContext, TAG, 1, null);
			throw new IllegalStateException("PlayerMaster needs to be initialized first");
		}
		else
		if ((sFlags & (FLAG_RUNTIME_INITIALIZING_FAILED | FLAG_RUNTIME_INITIALIZED)) != 0)
		{
			// Once the runtime has started, later calls return null at once; with the failure bit
			// set they return the earlier-failure message without trying again.
			return (sFlags & FLAG_RUNTIME_INITIALIZED) == FLAG_RUNTIME_INITIALIZED ? null : aContext.getString(R.string.pit_text_internal_error_previous_initializing_drm_runtime_failed);
		}
		else
		{
			// Reads the optional pit_root_ok meta-data from the app's own manifest; when it is
			// absent or cannot be read, the runtime is told that rooted devices are not OK.
			boolean aHasRootedOKSet = false;
			boolean aRootedOK = false;
			try
			{
				final PackageManager  aPackageManager = aContext.getPackageManager();
				final ApplicationInfo aApplicationInfo = aPackageManager.getApplicationInfo(aContext.getPackageName(), PackageManager.GET_META_DATA);
				final Bundle          aBundle = aApplicationInfo.metaData;

				if (aBundle != null && aBundle.containsKey("pit_root_ok"))
				{
					aHasRootedOKSet = true;
					aRootedOK       = aBundle.getBoolean("pit_root_ok");
				}
			}
			catch (Throwable aThrowable)
			{
				// Any failure in the lookup counts the same as a missing key.
				aHasRootedOKSet = false;
			}

			try
			{
				Runtime.setProperty(Runtime.Property.ROOTED_OK, aHasRootedOKSet ? aRootedOK : false);
				// The runtime keeps its data in a private app directory; personalization runs only
				// while the runtime reports it is not yet personalized.
				Runtime.initialize(aContext.getDir("wasabi", Context.MODE_PRIVATE).getAbsolutePath());

				if (Runtime.isPersonalized() == false)
				{
					Runtime.personalize();
				}
			}
			catch (Throwable aThrowable)
			{
				aThrowable.printStackTrace();

				// On failure the throwable's message is returned and no flag is set, so the next
				// call runs the whole setup again.
				return aThrowable.getMessage();
			}

			sFlags |= FLAG_RUNTIME_INITIALIZED;

			return null;
		}

	} // initRuntime()


	/**
	 * Returns a proxy URL for a DASH stream, or null after reporting through MessageHandler. The
	 * checks run in order: no master setup throws, the runtime failure bit or a runtime that has
	 * not started returns null, and otherwise the proxy is created and started on first use and
	 * reused by later calls.
	 */
	static String encodeUrl(final Context aContext, final String aUrl)
	{
		if ((sFlags & FLAG_MASTER_INITIALIZED) == 0)
		{
			MessageHandler.resolveErrorCode(aContext, TAG, 1, null);
			throw new IllegalStateException("PlayerMaster needs to be initialized first");
		}
		else
		if ((sFlags & FLAG_RUNTIME_INITIALIZING_FAILED) != 0)
		{
			MessageHandler.resolveErrorCode(aContext, TAG, 10008, aContext.getString(R.string.pit_text_internal_error_initialize_drm_runtime_failed));
			return null;
		}
		else
		if ((sFlags & FLAG_RUNTIME_INITIALIZED) == 0)
		{
			MessageHandler.resolveErrorCode(aContext, TAG, 10009, aContext.getString(R.string.pit_text_internal_error_drm_runtime_not_initialized));
			return null;
		}
		else
		{
			if (sPlaylistProxy == null)
			{
				// Proxy errors arrive asynchronously through this listener and are only reported;
				// they leave sPlaylistProxy as it is.
				PlaylistProxyListener aPlaylistProxyListener = new PlaylistProxyListener()
				{
					@Override
					public void onErrorNotification(final int notificationId, final String msg)
					{
						final String aMessage = "NotificationId: " + String.valueOf(notificationId) +" msg: " + msg;
						MessageHandler.resolveErrorCode(aContext, TAG, 4, aMessage);
					}

				}; // PlaylistProxyListener()


				try
				{
					sPlaylistProxy = new PlaylistProxy(EnumSet.noneOf(PlaylistProxy.Flags.class), aPlaylistProxyListener, null);

					sPlaylistProxy.start();
				}
				catch (ErrorCodeException e)
				{
					// Cleared so that the next call tries to create the proxy again.
					sPlaylistProxy = null;
					MessageHandler.resolveErrorCode(aContext, TAG, 10010, "Can not create player proxy. Failed with: " + e.getMessage());
					e.printStackTrace();
					return null;
				}
			}

			try
			{
				// Every URL uses default source parameters.
				PlaylistProxy.MediaSourceParams aParams = new PlaylistProxy.MediaSourceParams();

				return sPlaylistProxy.makeUrl(aUrl, PlaylistProxy.MediaSourceType.DASH, aParams);
			}
			catch (ErrorCodeException e)
			{
				// A failed makeUrl stops and discards the proxy so the next call starts a new one;
				// if stop() itself throws, the error is ignored and sPlaylistProxy keeps the old
				// instance.
				try
				{
					sPlaylistProxy.stop();
					sPlaylistProxy = null;
				}
				catch (Throwable aThrowable)
				{
				}

				MessageHandler.resolveErrorCode(aContext, TAG, 10010, "Can not encode url: " + aUrl + ".\nFailed with: " + e.getMessage());
				e.printStackTrace();
				return null;
			}
		}

	} // encodeUrl()

	/**
	 * Returns the resume position of the first stored entry with an equal stream URL. With no
	 * match or unreadable data, it returns C.TIME_UNSET. Entries that fail to parse are
	 * skipped.
	 */
	static long getResumePositionFromStream(final Context aContext, final String aStreamUrl)
	{
		try
		{
			sLock.lock();

			// Stays C.TIME_UNSET when the key is missing, the string is empty, the array does not
			// parse or no entry matches.
			long aResult = C.TIME_UNSET;
			final SharedPreferences aPreferences = aContext.getSharedPreferences(PIT_PREFERENCES, Context.MODE_PRIVATE);

			if (aPreferences.contains(PIT_PROPERTY_STREAM_DATA))
			{
				String aStreamDataString = aPreferences.getString(PIT_PROPERTY_STREAM_DATA, null);

				if (!TextUtils.isEmpty(aStreamDataString))
				{
					JSONArray aJSONArray = null;

					try
					{
						aJSONArray = new JSONArray(aStreamDataString);

					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}

					if (aJSONArray != null)
					{
						final int   aJSONArrayLength = aJSONArray.length();

						for (int i = 0; i < aJSONArrayLength; ++i)
						{
							try
							{
								// Each element is serialized again and parsed through StreamData;
								// only the first element with an equal stream URL counts, and an
								// element that throws is skipped.
								final StreamData aCurrStreamData = StreamData.fromJSONString(aJSONArray.getJSONObject(i).toString());

								if (aCurrStreamData != null && TextUtils.equals(aCurrStreamData.streamUrl, aStreamUrl))
								{
									aResult = aCurrStreamData.resumePosition;
									break;
								}
							}
							catch (Throwable aThrowable)
							{
								// just protect the loop from stopping prematurely
								aThrowable.printStackTrace();
							}
						}
					}
				}
			}

			return aResult;
		}
		finally
		{
			sLock.unlock();
		}

	} // getResumePositionFromStream()

	/**
	 * Replaces any stored entry with the same stream URL by the given one, appended at the end.
	 * Example: with [A, B] stored, saving a new B gives [A, B'] and saving C gives [A, B, C].
	 * Entries that fail to parse, or a whole array that fails to parse, are dropped in the
	 * rewrite.
	 */
	static void saveStreamInfo(final Context aContext, final StreamData aStreamData)
	{
		try
		{
			sLock.lock();

			JSONArray aResultJSONArray = new JSONArray();
			final SharedPreferences aPreferences = aContext.getSharedPreferences(PIT_PREFERENCES, Context.MODE_PRIVATE);

			if (aPreferences.contains(PIT_PROPERTY_STREAM_DATA))
			{
				String aStreamDataString = aPreferences.getString(PIT_PROPERTY_STREAM_DATA, null);

				if (!TextUtils.isEmpty(aStreamDataString))
				{
					JSONArray aJSONArray = null;

					try
					{
						aJSONArray = new JSONArray(aStreamDataString);

					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}

					if (aJSONArray != null)
					{
						final int aJSONArrayLength = aJSONArray.length();

						for (int i = 0; i < aJSONArrayLength; ++i)
						{
							try
							{
								final StreamData aCurrStreamData = StreamData.fromJSONString(aJSONArray.getJSONObject(i).toString());

								if (aCurrStreamData != null && !TextUtils.equals(aCurrStreamData.streamUrl, aStreamData.streamUrl))
								{
									aResultJSONArray.put(aJSONArray.getJSONObject(i));
								}
							}
							catch (Throwable aThrowable)
							{
								aThrowable.printStackTrace();
							}
						}
					}
				}
			}

			try
			{
				// If the new entry cannot be serialized, the filtered old entries are still
				// written back.
				aResultJSONArray.put(aStreamData.toJSONObject());

			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

			// An empty array removes the key rather than storing an empty list; commit() writes
			// synchronously while the lock is still held.
			if (aResultJSONArray.length() > 0)
			{
				aPreferences.edit().putString(PIT_PROPERTY_STREAM_DATA, aResultJSONArray.toString()).commit();
			}
			else
			{
				aPreferences.edit().remove(PIT_PROPERTY_STREAM_DATA).commit();
			}

		}
		finally
		{
			sLock.unlock();
		}
	}

	/**
	 * Removes every stored entry whose stream URL equals aStreamUrl and keeps the others in order;
	 * entries for which fromJSONStringNoThrow returns null are dropped as well.
	 */
	public static void clearMediaInfo(final Context aContext, final String aStreamUrl)
	{
		try
		{
			sLock.lock();

			final SharedPreferences aPreferences = aContext.getSharedPreferences(PIT_PREFERENCES, Context.MODE_PRIVATE);

			if (aPreferences.contains(PIT_PROPERTY_STREAM_DATA))
			{
				JSONArray aResultJSONArray = null;
				String aStreamDataString = aPreferences.getString(PIT_PROPERTY_STREAM_DATA, null);

				if (!TextUtils.isEmpty(aStreamDataString))
				{
					aResultJSONArray = new JSONArray();
					JSONArray aJSONArray = null;

					try
					{
						aJSONArray = new JSONArray(aStreamDataString);

					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}

					if (aJSONArray != null)
					{
						final int aJSONArrayLength = aJSONArray.length();

						for (int i = 0; i < aJSONArrayLength; ++i)
						{
							try
							{
								final StreamData aCurrStreamData = StreamData.fromJSONStringNoThrow(aJSONArray.getJSONObject(i).toString());

								if (aCurrStreamData != null && !TextUtils.equals(aCurrStreamData.streamUrl, aStreamUrl))
								{
									aResultJSONArray.put(aJSONArray.getJSONObject(i));
								}
							}
							catch (Throwable aThrowable)
							{
								aThrowable.printStackTrace();
							}
						}
					}
				}

				// Stays null when the stored string is empty, so nothing is written; an array that
				// does not parse leaves it empty, which removes the key.
				if (aResultJSONArray != null)
				{
					if (aResultJSONArray.length() > 0)
					{
						// apply() writes to disk in the background, unlike the commit() in
						// saveStreamInfo(); the in-memory preferences change at once.
						aPreferences.edit().putString(PIT_PROPERTY_STREAM_DATA, aResultJSONArray.toString()).apply();
					}
					else
					{
						aPreferences.edit().remove(PIT_PROPERTY_STREAM_DATA).apply();
					}
				}
			}
		}
		finally
		{
			sLock.unlock();
		}
	}

	static void clearStreamInfo(final Context aContext, final StreamData aStreamData)
	{
		// Clears only when the stream has a non-empty URL; aStreamData itself must not be null.
		if (!TextUtils.isEmpty(aStreamData.streamUrl)) clearMediaInfo(aContext, aStreamData.streamUrl);
	}

	/* package */static DataSource.Factory buildDataSourceFactory(Context aContext, DefaultBandwidthMeter aBandwidthMeter)
	{
		// Passes the same bandwidth meter to both the outer factory and the HTTP factory inside
		// it.
		return new DefaultDataSourceFactory(aContext, aBandwidthMeter, buildHttpDataSourceFactory(aContext, aBandwidthMeter));
	}

	private static HttpDataSource.Factory buildHttpDataSourceFactory(Context aContext, DefaultBandwidthMeter aBandwidthMeter)
	{
		// ExoPlayer's Util builds the user agent from the app context and the PIT_Player name.
		return new DefaultHttpDataSourceFactory(Util.getUserAgent(aContext, "PIT_Player"), aBandwidthMeter);
	}

}
