/*
 * Holds the description of one stream to play, covering its URL, metadata, subtitles and resume
 * point. Only the URL and the resume position are saved to JSON and restored from it. Each JSON
 * step comes in a throwing form and a NoThrow form. The NoThrow form prints the stack trace and
 * returns null instead of throwing.
 */
package de.evlator.player_library.widget;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

class StreamData {

	private static final String PROP_STREAM_URL = "stream_url";
	private static final String PROP_RESUME_POSITION = "resume_position";

	String title;
	String posterPath;
	String contentId;
	String movieHash;
	String streamUrl;
	boolean isEncrypted;
	/**
	 * Both resume fields start as ExoPlayer's unset markers until a position is known.
	 * resumePosition is written to JSON as it is, so an unset value is restored unchanged.
	 */
	long resumePosition = C.TIME_UNSET;
	int resumeWindow = C.INDEX_UNSET;
	boolean forceHls;
	SubTitleInfo[] subtitles;

	/**
	 * Two nulls or the same instance count as equal, and exactly one null counts as unequal.
	 * Otherwise the text fields, the subtitle arrays and forceHls are compared. Resume position,
	 * resume window and isEncrypted are left out, so the same stream at a different point still
	 * counts as equal.
	 */
	static boolean equals(@Nullable StreamData d1, @Nullable StreamData d2) {
		boolean ret = true;
		if ((d1 != null || d2 != null) && d1 != d2) {
			ret = (d1 != null && d2 != null)
				&& TextUtils.equals(d1.streamUrl, d2.streamUrl)
				&& TextUtils.equals(d1.contentId, d2.contentId)
				&& TextUtils.equals(d1.posterPath, d2.posterPath)
				&& TextUtils.equals(d1.movieHash, d2.movieHash)
				&& TextUtils.equals(d1.title, d2.title)
				&& Arrays.equals(d1.subtitles, d2.subtitles)
				&& d1.forceHls == d2.forceHls;
		}
		return ret;
	}

	@NonNull
	String toJSONString() throws JSONException {
		return toJSONObject().toString();
	}

	@Nullable
	String toJSONStringNoThrow() {
		try {
			return toJSONString();
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	@NonNull
	JSONObject toJSONObject() throws JSONException {
		JSONObject obj = new JSONObject();

		// These two keys are the only ones written. Title, subtitles and the other fields are
		// dropped, so fromJSONString yields a StreamData with just the URL and the position set.
		obj.put(PROP_STREAM_URL, streamUrl);
		obj.put(PROP_RESUME_POSITION, resumePosition);

		return obj;
	}

	@Nullable
	JSONObject toJSONObjectNoThrow() {
		try {
			return toJSONObject();
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	@NonNull
	static StreamData fromJSONString(@NonNull String jsonString) throws JSONException {

		JSONObject obj = new JSONObject(jsonString);
		StreamData data = new StreamData();

		// getString and getLong throw JSONException when a key is missing or the position is not a
		// number. Incomplete JSON therefore fails as a whole instead of producing half-filled
		// data.
		data.streamUrl = obj.getString(PROP_STREAM_URL);
		data.resumePosition = obj.getLong(PROP_RESUME_POSITION);

		return data;
	}

	@Nullable
	static StreamData fromJSONStringNoThrow(@NonNull String jsonString) {
		try {
			return fromJSONString(jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

}
