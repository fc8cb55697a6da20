/*
 * Describes one subtitle track by its URL, language label and local file path. It is built from a
 * JSON object or passed between components as a Parcelable. JSON supplies only the URL and the
 * language. The file path is set later through setSubtitleFilePath and then travels with the
 * parcel.
 */
package de.evlator.player_library.widget;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.evlator.player_library.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SubTitleInfo implements Parcelable {

	private static final String PROP_URL = "url";
	private static final String PROP_LANGUAGE = "language";

	/**
	 * Shared zero-length array, usable wherever a non-null subtitle array with no entries is
	 * needed.
	 */
	public static final SubTitleInfo[] EMPTY = new SubTitleInfo[0];
	public static final Creator<SubTitleInfo> CREATOR = new Creator<SubTitleInfo>() {
		@NonNull
		@Override
		public SubTitleInfo[] newArray(int size) {
			return new SubTitleInfo[size];
		}

		@NonNull
		@Override
		public SubTitleInfo createFromParcel(@NonNull Parcel source) {
			// Java evaluates arguments left to right, so the three reads return url, language and
			// file path in the order writeToParcel wrote them. This method and writeToParcel must
			// change together.
			return new SubTitleInfo(source.readString(), source.readString(), source.readString());
		}
	};

	String aUrl;
	String aLanguage;
	String aFilePath;

	private SubTitleInfo() {
	}

	private SubTitleInfo(JSONObject obj) throws JSONException {
		this.aUrl = obj.getString(PROP_URL);
		// The URL is required and throws if absent. A missing language falls back to a fixed label
		// instead.
		this.aLanguage = obj.optString(PROP_LANGUAGE, "Sprache");
	}

	private SubTitleInfo(String url, String language, String subtitleFilePath) {
		aUrl = url;
		aLanguage = language;
		aFilePath = subtitleFilePath;
	}

	@NonNull
	static SubTitleInfo fromObject(@NonNull JSONObject obj) throws JSONException {
		return new SubTitleInfo(obj);
	}

	@Nullable
	public static SubTitleInfo fromObjectNoThrow(@NonNull JSONObject obj) {
		try {
			return fromObject(obj);
		} catch (JSONException e) {
			// Logs the parse error and returns null, so callers have to handle a null result.
			Log.e(SubTitleInfo.class, e);
			return null;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public void setSubtitleFilePath(String path) {
		aFilePath = path;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(aUrl);
		dest.writeString(aLanguage);
		dest.writeString(aFilePath);
	}
}
