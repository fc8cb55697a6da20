/*
 * Converts loosely typed JSON values, from org.json objects and arrays or from an Android
 * JsonReader, into Java primitives and strings. One family takes a default and returns it for
 * absent, JSON null or unconvertible values. The other throws JSONException instead. Strings are
 * parsed and Numbers are narrowed with their xValue methods, so out-of-range numbers wrap rather
 * than fail. String arrays can also be stored in SharedPreferences as JSON array text and read
 * back.
 */
package de.evlator.player_library.util;

import android.content.SharedPreferences;
import android.util.JsonReader;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class JSONUtils {

	private JSONUtils() {
	}

	public static long getLong(JSONObject aJSONObject, String aKey, long aDefaultValue) {
		long tResult = aDefaultValue;
		// has is true even when the key maps to JSONObject.NULL, and the converter then returns
		// the default for it.
		if ( aJSONObject.has( aKey ) )
		{
			try
			{
				tResult = toLong( aJSONObject.get( aKey ), aDefaultValue );
			}
			catch (JSONException e)
			{
				tResult = aDefaultValue;
			}
		}
		return tResult;
	}

	public static long toLong( Object anValue, long aDefault ) {
		if ( anValue == null || anValue == JSONObject.NULL) return aDefault;

		// Strings must be whole decimal longs, so "12.5" or " 7" give aDefault. Numbers go through
		// longValue, so 12.9 gives 12.
		if (anValue instanceof String)
		{
			try
			{
				return Long.parseLong((String) anValue);
			}
			catch (NumberFormatException eNFE)
			{
				return aDefault;
			}
		}
		if (long.class.isAssignableFrom(anValue.getClass()))	return long.class.cast(anValue);
		if (Long.class.isAssignableFrom(anValue.getClass()))	return Long.class.cast(anValue);
		if (anValue instanceof Number)		return  ((Number)anValue).longValue();

		return aDefault;
	}

	public static long toLong( JSONObject json,  String key) throws JSONException {
		// json.get throws JSONException when the key is missing.
		return toLong(json.get(key));
	}

	public static long toLong( Object anValue ) throws JSONException {
		// JSONObject.NULL passes this check and ends in the final "not convertable" exception.
		if (anValue == null) throw new JSONException("value is null");

		if (anValue instanceof String)
		{
			try
			{
				return Long.parseLong((String) anValue);
			}
			catch (NumberFormatException eNFE)
			{
				throw new JSONException(eNFE.getMessage());
			}
		}
		if (long.class.isAssignableFrom(anValue.getClass()))	return long.class.cast(anValue);
		if (Long.class.isAssignableFrom(anValue.getClass()))	return Long.class.cast(anValue);
		if (anValue instanceof Number)		return  ((Number)anValue).longValue();

		throw new JSONException("value is not convertable");
	}

	public static int toInt( JSONObject json,  String key) throws JSONException {
		return toInt(json.get(key));
	}

	public static int getInt(final JSONObject aJSONObject, final String aKey, final int aDefaultValue) {
		int tResult = aDefaultValue;
		if ( aJSONObject.has( aKey ) )
		{
			try
			{
				// A string that does not fit an int, such as "3000000000", gives the default. The
				// Long 3000000000 is narrowed by intValue to -1294967296.
				tResult = toInt( aJSONObject.get( aKey ), aDefaultValue );
			}
			catch (JSONException e)
			{
				tResult = aDefaultValue;
			}
		}
		return tResult;
	}

	public static int getInt(final JSONArray anJSONArray, final int anIndex, final int aDefaultValue) {
		// An index out of range, or an element toInt rejects such as JSONObject.NULL, gives
		// aDefaultValue.
		if (anIndex >= 0 && anJSONArray.length() > anIndex) {
			try {
				return toInt(anJSONArray.opt(anIndex));
			} catch (JSONException ignore) {
				// not convertible, fall back to the default
			}
		}
		return aDefaultValue;
	}

	public static int toInt( Object anValue, int aDefault )
	{
		if ( anValue == null || anValue == JSONObject.NULL) return aDefault;

		if (anValue instanceof String)
		{
			try
			{
				return Integer.parseInt( (String) anValue );
			}
			catch (NumberFormatException eNFE)
			{
				return aDefault;
			}
		}
		if (int.class.isAssignableFrom(anValue.getClass()))	return int.class.cast(anValue);
		if (Integer.class.isAssignableFrom(anValue.getClass()))	return Integer.class.cast(anValue);
		if (anValue instanceof Number)		return  ((Number)anValue).intValue();

		return aDefault;
	}

	public static int toInt( Object anValue ) throws JSONException {
		if (anValue == null) throw new JSONException("value is null");

		if (anValue instanceof String)
		{
			try
			{
				return Integer.parseInt( (String)anValue );
			}
			catch (NumberFormatException eNFE)
			{
				throw new JSONException(eNFE.getMessage());
			}
		}
		if (int.class.isAssignableFrom(anValue.getClass()))	return int.class.cast(anValue);
		if (Integer.class.isAssignableFrom(anValue.getClass()))	return Integer.class.cast(anValue);
		if (anValue instanceof Number)		return  ((Number)anValue).intValue();

		throw new JSONException("value is not convertable");
	}

	public static short toShort( Object anValue ) throws JSONException {
		if (anValue == null) throw new JSONException("value is null");

		if (anValue instanceof String)
		{
			try
			{
				// Short.parseShort rejects "40000" with an exception, while the Number 40000
				// narrows through shortValue to -25536.
				return Short.parseShort( (String)anValue );
			}
			catch (NumberFormatException eNFE)
			{
				throw new JSONException(eNFE.getMessage());
			}
		}
		if (short.class.isAssignableFrom(anValue.getClass()))	return short.class.cast(anValue);
		if (Short.class.isAssignableFrom(anValue.getClass()))	return Short.class.cast(anValue);
		if (anValue instanceof Number)		return  ((Number)anValue).shortValue();

		throw new JSONException("value is not convertable");
	}

	public static short toShort( Object anValue, short aDefault )
	{
		if ( anValue == null || anValue == JSONObject.NULL) return aDefault;

		if (anValue instanceof String)
		{
			try
			{
				return Short.parseShort( (String)anValue );
			}
			catch (NumberFormatException eNFE)
			{
				return aDefault;
			}
		}
		if (short.class.isAssignableFrom(anValue.getClass()))	return short.class.cast(anValue);
		if (Short.class.isAssignableFrom(anValue.getClass()))	return Short.class.cast(anValue);
		if (anValue instanceof Number)		return  ((Number)anValue).shortValue();

		return aDefault;
	}

	/**
	 * Never returns null. A non-string is turned into text by toString, so the Integer 5 gives "5"
	 * and JSONObject.NULL gives "null".
	 */
	public static String toNotNullString( Object anValue ) throws JSONException {
	  if (anValue == null) throw new JSONException("value is null");

    if (anValue instanceof String) return (String)anValue;

    return anValue.toString();
	}

  public static Object getValueOrNull(JSONObject aJSONObject, String aKey)
	{
		// When the key is absent the result is null and no lookup is made.
		if ( aJSONObject.has( aKey ) )
		{
			return Helper.selectNot( JSONObject.NULL, aJSONObject.opt( aKey ) );
		}
		return null;
	}

	public static String getStringOrNull(JsonReader aJsonReader) throws IOException {
		// A NULL token is consumed and gives null. Numbers come back as their text. An empty
		// string gives null, and a boolean gives "true" or "false". Arrays, objects and end tokens
		// throw without being consumed.
		switch(aJsonReader.peek())
		{
			case NULL:
				aJsonReader.skipValue();
				return null;
			case STRING:
			case NUMBER:
				String tValue = aJsonReader.nextString();
				return (tValue == null || tValue.length() == 0) ? null : tValue; // ensure a non empty string is returned as value
			case BOOLEAN:
				return String.valueOf( aJsonReader.nextBoolean() );

			default:
				throw new IllegalStateException();
		}
	}

  public static String optString(JSONObject aJSONObject, String aFieldName)
  {
    return _getStringOrNull(getValueOrNull( aJSONObject, aFieldName) );
  }

	public static String getStringOrNull(JSONObject aJSONObject, String aFieldName)
	{
		return _getStringOrNull(getValueOrNull( aJSONObject, aFieldName) );
	}

	/**
	 * Only real String values pass, so the Integer 5 gives null here rather than "5".
	 */
	private static String _getStringOrNull( Object aValue )
	{
		if ( aValue instanceof String  )
		{
			return (String) aValue;
		}
		return null;
	}

	/**
	 * Returns false when the key is absent, the value is null, or the value cannot be converted.
	 */
	public static boolean optBoolean(JSONObject aJSONObject, String aFieldName)
	{
		Object tValue = getValueOrNull( aJSONObject, aFieldName );
		if ( tValue != null )
		{
			try
			{
				return toBoolean( tValue );
			}
			catch (JSONException ignore)
			{
			}
		}
		return false;
	}

	/**
	 * "TRUE" gives true, "0" gives false and "2" gives true. "yes" fails both checks and the int
	 * parse, then throws. A Number is tested through intValue, so 0.5 counts as false. A null
	 * value throws.
	 */
	public static boolean toBoolean( Object anValue ) throws JSONException {
		if (anValue instanceof Boolean)		return (Boolean)anValue;
		if (boolean.class.isInstance(anValue))	return boolean.class.cast(anValue);
		if (anValue instanceof String)
		{
			String tString = (String) anValue;
			if ( tString.equalsIgnoreCase( Boolean.FALSE.toString() ) ) return false;
			if ( tString.equalsIgnoreCase( Boolean.TRUE.toString() ) )  return true;
			try
			{
				return Integer.parseInt( (String) anValue ) != 0;
			}
			catch (NumberFormatException eNFE){
				// ignore
			}
		}

		if (anValue instanceof Number)		return  ((Number)anValue).intValue() != 0;

		throw new JSONException("value is not convertable");
	}

	public static String[] getStringArray(SharedPreferences aSharedPreferences, String aFieldName) {
		if (aSharedPreferences.contains(aFieldName)) {
			try {
				// The preference holds JSON array text as written by setStringArray.
				final JSONArray tJSONArray = new JSONArray(aSharedPreferences.getString(aFieldName, null));
				final String[] tItems = new String[tJSONArray.length()];
				for ( int i = 0, L = tJSONArray.length(); i < L; i++ ) {
					tItems[ i ] = tJSONArray.getString( i );
				}
				return tItems;
			} catch (JSONException eJE) {
				// A parse error, a non-string preference value (ClassCastException) or a
				// NullPointerException is logged, and the method returns null, the same result as
				// a missing key.
				Log.e(JSONUtils.class, "error parsing preference", eJE);
			} catch (ClassCastException eCEE) {
				Log.e(JSONUtils.class, "error parsing preference", eCEE);
			} catch (NullPointerException eNPE) {
				Log.e(JSONUtils.class, "error parsing preference", eNPE);
			}
		}
		return null;
	}

	/**
	 * Returns the editor so calls can be chained. Nothing is saved until the caller commits or
	 * applies it. No items are stored as "[]".
	 */
	public static SharedPreferences.Editor setStringArray(SharedPreferences.Editor aSharedPreferenceEditor, final String aFieldName, final String... aItems) {
		return aSharedPreferenceEditor.putString(aFieldName, new JSONArray(Arrays.asList(aItems)).toString());
	}

	public static long nextLong(JsonReader aJsonReader) throws JSONException, IOException {
		// Both unchecked failures of nextLong are turned into JSONException, while IOException
		// from the reader passes through.
		try {
			return aJsonReader.nextLong();

		} catch ( IllegalStateException eISE ) {
			throw new JSONException( eISE.getMessage() );

		} catch ( NumberFormatException eNFE ) {
			throw new JSONException( eNFE.getMessage() );
		}
	}

	public static short getShort(JsonReader aJsonReader, short aDefaultValue) throws IOException {
		// The value is narrowed to short, so 70000 reads as 4464. A token that is no whole number
		// gives aDefaultValue without being consumed.
		try {
			return (short) aJsonReader.nextLong();
		} catch ( IllegalStateException | NumberFormatException e ) {
			return aDefaultValue;
		}
	}

	/**
	 * Unlike getShort there is no narrowing: a value that nextInt rejects gives aDefaultValue.
	 */
	public static int getInt(JsonReader aJsonReader, int aDefaultValue) throws IOException {
		try {
			return aJsonReader.nextInt();
		} catch ( IllegalStateException | NumberFormatException e ) {
			return aDefaultValue;
		}
	}

	public static boolean getBoolean(JsonReader aJsonReader, boolean aDefaultValue) throws IOException {

		switch ( aJsonReader.peek() ) {
			// Numbers are tested through nextInt. Strings must parse as integers, so the string
			// "true" is logged and gives aDefaultValue. Any other token, including NULL, gives
			// aDefaultValue without being consumed.
			case BOOLEAN:
				return aJsonReader.nextBoolean();

			case NUMBER:
				return aJsonReader.nextInt() != 0;

			case STRING:
				try {
					return Integer.valueOf( aJsonReader.nextString() ) != 0;
				} catch ( NumberFormatException eNFE ) {
					Log.e( JSONUtils.class, eNFE );
					return aDefaultValue;
				}

			default:
				return aDefaultValue;
		}
	}
}
