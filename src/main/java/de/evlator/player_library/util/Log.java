package de.evlator.player_library.util;

/**
 * Wraps android.util.Log with a minimum level, per-line thread ids and tags derived from an
 * object.
 */
public class Log {

	/**
	 * These values match the android.util.Log priority constants, since they are passed straight
	 * to it.
	 */
	public static final int VERBOSE = android.util.Log.VERBOSE;
	public static final int DEBUG = android.util.Log.DEBUG;
	public static final int INFO = android.util.Log.INFO;
	public static final int WARN = android.util.Log.WARN;
	public static final int ERROR = android.util.Log.ERROR;
	public static final int ASSERT = android.util.Log.ASSERT;

	/**
	 * Public and mutable. Messages below this level are dropped and return 0.
	 */
	public static int LOGLEVEL_MINIMUM = VERBOSE;


	private static int println(int aLevel, final Object LT, String aMsg, Throwable aThrowable) {
		if ( aLevel >= LOGLEVEL_MINIMUM ) {

			if ( aMsg == null ) {
				aMsg = "";
			}

			aMsg = aMsg.trim();
			if ( aThrowable != null ) {
				// The stack trace goes on its own line, so it is split into separate log lines
				// below.
				aMsg = aMsg + ( aMsg.length() > 0 ? '\n' : "" ) + android.util.Log.getStackTraceString( aThrowable );
			}

			// Tag rules: a String is used as is, a Class by its simple name, and any other object
			// by simple name plus identity hash to tell instances apart. Null gives an empty tag.
			if ( LT instanceof String ) {
				return println( aLevel, ( String) LT, aMsg.split( "\n" ) );

			} else {
				if ( LT != null ) {
					if ( LT instanceof Class ) {
						return println( aLevel, ( (Class<?>) LT).getSimpleName(), aMsg.split( "\n" ) );
					} else {
						return println( aLevel, LT.getClass().getSimpleName() + "[" + System.identityHashCode( LT ) + "]", aMsg.split( "\n" ) );
					}
				}
			}

			return println( aLevel, "", aMsg.split( "\n" ) );
		}

		return 0;
	}

	/**
	 * Synchronized so the lines of one message do not interleave with another message from this
	 * class. Messages with several lines are framed by marker lines. Returns the summed byte
	 * counts from android.util.Log.println.
	 */
	private synchronized static int println( int aLevel, String LT, String[] aMsgArray ) {
		final String tInfo = "{threadId=" + Thread.currentThread().getId() + "} ";
		int tResult = 0;

		if ( aMsgArray.length > 1 ) {
			tResult += android.util.Log.println( aLevel, LT, "vvvvvvvvvvvvvvvvvvvv" );
		}

		for ( String tMsg : aMsgArray ) {
			tResult +=  android.util.Log.println( aLevel, LT, tInfo + tMsg );
		}

		if ( aMsgArray.length > 1 ) {
			tResult +=  android.util.Log.println( aLevel, LT, "^^^^^^^^^^^^^^^^^^^^" );
		}

		return tResult;
	}


	public static int d(final Object LT, final String aMsg) {
		return println( DEBUG, LT, aMsg, null );
	}

	public static int d(final Object LT, final Throwable aThrowable) {
		return println( DEBUG, LT, null, aThrowable );
	}

	public static int d(final Object LT, final String aMsg, final Throwable aThrowable) {
		return println( DEBUG, LT, aMsg, aThrowable );
	}


	public static int e(final Object LT, final String aMsg) {
		return println( ERROR, LT, aMsg, null );
	}

	public static int e(final Object LT, final Throwable aThrowable ) {
		return println( ERROR, LT, null, aThrowable );
	}

	public static int e(final Object LT, final String aMsg, final Throwable aThrowable ) {
		return println( ERROR, LT, aMsg, aThrowable );
	}


	public static int i(final Object LT, final String aMsg) {
		return println( INFO, LT, aMsg, null );
	}

	public static int i(final Object LT, final Throwable aThrowable ) {
		return println( INFO, LT, null, aThrowable );
	}

	public static int i(final Object LT, final String aMsg, final Throwable aThrowable ) {
		return println( INFO, LT, aMsg, aThrowable );
	}


	public static int w(final Object LT, final String aMsg) {
		return println( WARN, LT, aMsg, null );
	}

	public static int w(final Object LT, final Throwable aThrowable ) {
		return println( WARN, LT, null, aThrowable );
	}

	public static int w(final Object LT, final String aMsg, final Throwable aThrowable ) {
		return println( WARN, LT, aMsg, aThrowable );
	}


	public static int v(final Object LT, final String aMsg) {
		return println( VERBOSE, LT, aMsg, null );
	}

	public static int v(final Object LT, final Throwable aThrowable ) {
		return println( VERBOSE, LT, null, aThrowable );
	}

	public static int v(final Object LT, final String aMsg, final Throwable aThrowable ) {
		return println( VERBOSE, LT, aMsg, aThrowable );
	}


	public static int a(final Object LT, final String aMsg) {
		return println( ASSERT, LT, aMsg, null );
	}

	public static int a(final Object LT, final Throwable aThrowable ) {
		return println( ASSERT, LT, null, aThrowable );
	}

	public static int a(final Object LT, final String aMsg, final Throwable aThrowable ) {
		return println( ASSERT, LT, aMsg, aThrowable );
	}


	public static int wtf(final Object LT, final String aMsg) {
		return wtf( LT, aMsg, null );
	}

	public static int wtf(final Object LT, final Throwable aThrowable ) {
		return wtf( LT, null, aThrowable );
	}

	/**
	 * Bypasses LOGLEVEL_MINIMUM and line splitting. aMsg and aThrowable must not both be null, and
	 * a throwable without a message needs aMsg. Tags for plain objects omit the identity hash.
	 */
	public static int wtf(final Object LT, String aMsg, final Throwable aThrowable ) {

		if ( aMsg == null ) {
			aMsg = aThrowable.getMessage();
		}

		aMsg = aMsg.trim();

		if ( LT instanceof String ) {
			return android.util.Log.wtf( ( String ) LT, aMsg, aThrowable );

		} else if ( LT != null ) {
			if ( LT instanceof Class ) {
				return android.util.Log.wtf( ( ( Class<?>) LT).getSimpleName(), aMsg, aThrowable );
			} else {
				return android.util.Log.wtf( LT.getClass().getSimpleName(), aMsg, aThrowable );
			}
		}
		return android.util.Log.wtf( "", aMsg, aThrowable );

	}
}
