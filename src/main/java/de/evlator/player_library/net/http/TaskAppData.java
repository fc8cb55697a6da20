/*
 * Parses a JSON response into two ARGB colors, iconTint and backgroundColor. Each is read from an
 * optional nested object of alpha, red, green and blue integers. A body that is not valid JSON is
 * logged and recorded as FailureProcessing.
 */
package de.evlator.player_library.net.http;

import android.graphics.Color;

import de.evlator.player_library.io.StreamUtil;
import de.evlator.player_library.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskAppData extends HttpClientTask
{
	private static final String PROP_ICON_TINT       = "iconTint";
	private static final String PROP_BACKGROUND      = "background";
	private static final String PROP_ALPHA           = "alpha";
	private static final String PROP_RED             = "red";
	private static final String PROP_GREEN           = "green";
	private static final String PROP_BLUE            = "blue";

	public int iconTint;
	public int backgroundColor;

	@Override
	@SuppressWarnings("nls")
	public void onProcess(final InputStream is) throws IOException
	{
		try
		{
			final JSONObject tJSON = new JSONObject(StreamUtil.getContent(is));
			final JSONObject tIconTint = tJSON.optJSONObject(PROP_ICON_TINT);
			if (tIconTint != null)
			{
				// Channels are clamped to 0..255, and absent ones default to 255, so an empty
				// object gives opaque white. For example, alpha 300 becomes 255 and red -5 becomes
				// 0. A missing object leaves the field unchanged.
				iconTint = Color.argb(Math.min(0xff, Math.max(0, tIconTint.optInt(PROP_ALPHA, 0xff))),
						Math.min(0xff, Math.max(0, tIconTint.optInt(PROP_RED, 0xff))),
						Math.min(0xff, Math.max(0, tIconTint.optInt(PROP_GREEN, 0xff))),
						Math.min(0xff, Math.max(0, tIconTint.optInt(PROP_BLUE, 0xff))));
			}
			final JSONObject tBackground = tJSON.optJSONObject(PROP_BACKGROUND);
			if (tBackground != null)
			{
				// Here absent channels default to 0, so an empty object gives fully transparent
				// black.
				backgroundColor = Color.argb(Math.min(0xff, Math.max(0, tBackground.optInt(PROP_ALPHA, 0x00))),
					Math.min(0xff, Math.max(0, tBackground.optInt(PROP_RED, 0x00))),
					Math.min(0xff, Math.max(0, tBackground.optInt(PROP_GREEN, 0x00))),
					Math.min(0xff, Math.max(0, tBackground.optInt(PROP_BLUE, 0x00))));
			}
		}
		catch (JSONException e) {
			Log.e(this, e);
			setErrorState(HttpClientTaskState.FailureProcessing);
		}
	}
}
