/*
 * Parses a JSON response describing a video into public fields: its url, encrypted flag, poster
 * url and title, plus an optional list of subtitle descriptions. Any exception is logged and
 * recorded as FailureProcessing, and fields assigned before it stay set.
 */
package de.evlator.player_library.net.http;

import de.evlator.player_library.io.StreamUtil;
import de.evlator.player_library.util.JSONUtils;
import de.evlator.player_library.util.Log;
import de.evlator.player_library.widget.SubTitleInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskRequestToken extends HttpClientTask
{
	private static final String PROP_VIDEO          = "video";
	private static final String PROP_SUBTITLE       = "subtitles";
	private static final String PROP_POSTER         = "poster";
	private static final String PROP_TITLE          = "title";
	private static final String PROP_VIDEO_URL      = "url";
	private static final String PROP_VIDEO_ENCRYPTED = "encrypted";

	public String videoUrl;
	public boolean isEncrypted;
	public String posterUrl;
	public String title;
	public ArrayList<SubTitleInfo> subtitles;

	@Override
	@SuppressWarnings("nls")
	public void onProcess(final InputStream is) throws IOException
	{
		try
		{
			final String result = StreamUtil.getContent(is);

			final JSONObject json = new JSONObject(result);
			// getJSONObject and getString throw when the key is missing, so the video object and
			// its url are required; a missing one ends in FailureProcessing.
			final JSONObject video = json.getJSONObject(PROP_VIDEO);
			if (video != null)
			{
				videoUrl = video.getString(PROP_VIDEO_URL);
				isEncrypted = JSONUtils.optBoolean(video, PROP_VIDEO_ENCRYPTED);
				posterUrl = JSONUtils.getStringOrNull(video, PROP_POSTER);
				title = JSONUtils.getStringOrNull(video, PROP_TITLE);
			}
			final JSONArray subtitleArray = json.optJSONArray(PROP_SUBTITLE);
			if (subtitleArray != null)
			{
				if (subtitleArray.length() > 0)
				{
					subtitles = new ArrayList<SubTitleInfo>();
					SubTitleInfo info;
					// Entries that fromObjectNoThrow rejects are skipped. For example, three
					// entries with one rejected give a list of two and a logged count mismatch. A
					// non-object entry throws and fails the task.
					for (int i = 0, s = subtitleArray.length(); i < s; i++)
					{
						info = SubTitleInfo.fromObjectNoThrow(subtitleArray.getJSONObject(i));
						if (info != null)
						{
							subtitles.add(info);
						}
					}//for
					if (subtitles.size() != subtitleArray.length())
					{
						Log.e(this, "Incorrect subtitleInfo count");
					}
					// An array whose entries are all rejected yields null rather than an empty
					// list.
					if (subtitles.size() == 0)
					{
						subtitles = null;
					}
				}
			}
		}
		catch (final Exception e)
		{
			Log.e(this, e);
			setErrorState(HttpClientTaskState.FailureProcessing);
		}
	}
}
