package de.evlator.player_library.util;

/**
 * Global debug switches. They are not final, because PlayerMaster turns them on at class load.
 */
public class DebugFlags {

	public static boolean DEBUG;
	public static boolean HTTPCLIENT_POST_DATA;
	public static boolean HTTPCLIENT_URL;
	public static boolean STREAM_DATA;
}
