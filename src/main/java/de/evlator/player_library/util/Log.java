/*
 * Wraps android.util.Log for this library. It drops messages below LOGLEVEL_MINIMUM and derives a
 * tag from a String, a Class or any other object. It appends a stack trace when one is given,
 * splits the text into lines prefixed with the thread id, and frames multi-line output with marker
 * lines. The per-level methods all go through the two println methods and return the sum of
 * android.util.Log.println results. The wtf methods skip the level check, the splitting and the
 * thread prefix.
 */
package de.evlator.player_library.util;

public class Log {

	public static final int VERBOSE = android.util.Log.VERBOSE;
	public static final int DEBUG = android.util.Log.DEBUG;
	public static final int INFO = android.util.Log.INFO;
	public static final int WARN = android.util.Log.WARN;
	public static final int ERROR = android.util.Log.ERROR;
	public static final int ASSERT = android.util.Log.ASSERT;

	/**
	 * Public and mutable: setting it to WARN makes d, i and v return 0 without writing anything.
	 */
	public static int LOGLEVEL_MINIMUM = VERBOSE;


	private static int println(int aLevel, final Object aTag, String aMsg, Throwable aThrowable) {
		if ( aLevel >= LOGLEVEL_MINIMUM ) {

			// A null message becomes empty and the text is trimmed. The stack trace goes on a new
			// line only when some message text remains.
			if ( aMsg == null ) {
				aMsg = "";
			}

			aMsg = aMsg.trim();
			if ( aThrowable != null ) {
				aMsg = aMsg + ( aMsg.length() > 0 ? '\n' : "" ) + android.util.Log.getStackTraceString( aThrowable );
			}

			if ( aTag instanceof String ) {
				return println( aLevel, ( String) aTag, aMsg.split( "\n" ) );

			} else {
				if ( aTag != null ) {
					if ( aTag instanceof Class ) {
						return println( aLevel, ( (Class<?>) aTag).getSimpleName(), aMsg.split( "\n" ) );
					} else {
						// For any other object the tag is its simple class name plus its identity
						// hash in brackets, which tells instances of one class apart. A null tag
						// falls through to the empty tag.
						return println( aLevel, aTag.getClass().getSimpleName() + "[" + System.identityHashCode( aTag ) + "]", aMsg.split( "\n" ) );
					}
				}
			}

			return println( aLevel, "", aMsg.split( "\n" ) );
		}

		return 0;
	}

	/**
	 * Synchronized on the class, so the framed lines of one call are not interleaved with lines
	 * from other calls to this class. The message "a\nb" on thread 7 writes four lines: a marker,
	 * "{threadId=7} a", "{threadId=7} b", then the closing marker. An empty message still writes
	 * one line holding just the prefix.
	 */
	private synchronized static int println( int aLevel, String aTag, String[] aMsgArray ) {
		final String tInfo = "{threadId=" + Thread.currentThread().getId() + "} ";
		int tResult = 0;

		if ( aMsgArray.length > 1 ) {
			tResult += android.util.Log.println( aLevel, aTag, "vvvvvvvvvvvvvvvvvvvv" );
		}

		for ( String tMsg : aMsgArray ) {
			tResult +=  android.util.Log.println( aLevel, aTag, tInfo + tMsg );
		}

		if ( aMsgArray.length > 1 ) {
			tResult +=  android.util.Log.println( aLevel, aTag, "^^^^^^^^^^^^^^^^^^^^" );
		}

		return tResult;
	}


	public static int d(final Object aTag, final String aMsg) {
		return println( DEBUG, aTag, aMsg, null );
	}

	public static int d(final Object aTag, final Throwable aThrowable) {
		return println( DEBUG, aTag, null, aThrowable );
	}

	public static int d(final Object aTag, final String aMsg, final Throwable aThrowable) {
		return println( DEBUG, aTag, aMsg, aThrowable );
	}


	public static int e(final Object aTag, final String aMsg) {
		return println( ERROR, aTag, aMsg, null );
	}

	public static int e(final Object aTag, final Throwable aThrowable ) {
		return println( ERROR, aTag, null, aThrowable );
	}

	public static int e(final Object aTag, final String aMsg, final Throwable aThrowable ) {
		return println( ERROR, aTag, aMsg, aThrowable );
	}


	public static int i(final Object aTag, final String aMsg) {
		return println( INFO, aTag, aMsg, null );
	}

	public static int i(final Object aTag, final Throwable aThrowable ) {
		return println( INFO, aTag, null, aThrowable );
	}

	public static int i(final Object aTag, final String aMsg, final Throwable aThrowable ) {
		return println( INFO, aTag, aMsg, aThrowable );
	}


	public static int w(final Object aTag, final String aMsg) {
		return println( WARN, aTag, aMsg, null );
	}

	public static int w(final Object aTag, final Throwable aThrowable ) {
		return println( WARN, aTag, null, aThrowable );
	}

	public static int w(final Object aTag, final String aMsg, final Throwable aThrowable ) {
		return println( WARN, aTag, aMsg, aThrowable );
	}


	public static int v(final Object aTag, final String aMsg) {
		return println( VERBOSE, aTag, aMsg, null );
	}

	public static int v(final Object aTag, final Throwable aThrowable ) {
		return println( VERBOSE, aTag, null, aThrowable );
	}

	public static int v(final Object aTag, final String aMsg, final Throwable aThrowable ) {
		return println( VERBOSE, aTag, aMsg, aThrowable );
	}


	public static int a(final Object aTag, final String aMsg) {
		return println( ASSERT, aTag, aMsg, null );
	}

	public static int a(final Object aTag, final Throwable aThrowable ) {
		return println( ASSERT, aTag, null, aThrowable );
	}

	public static int a(final Object aTag, final String aMsg, final Throwable aThrowable ) {
		return println( ASSERT, aTag, aMsg, aThrowable );
	}


	public static int wtf(final Object aTag, final String aMsg) {
		return wtf( aTag, aMsg, null );
	}

	public static int wtf(final Object aTag, final Throwable aThrowable ) {
		return wtf( aTag, null, aThrowable );
	}

	/**
	 * When aMsg is null the throwable's message is used, so a call without a message needs a
	 * throwable that carries one. An object tag gets only its simple class name here, without the
	 * identity hash.
	 */
	public static int wtf(final Object aTag, String aMsg, final Throwable aThrowable ) {

		if ( aMsg == null ) {
			aMsg = aThrowable.getMessage();
		}

		aMsg = aMsg.trim();

		if ( aTag instanceof String ) {
			return android.util.Log.wtf( ( String ) aTag, aMsg, aThrowable );

		} else if ( aTag != null ) {
			if ( aTag instanceof Class ) {
				return android.util.Log.wtf( ( ( Class<?>) aTag).getSimpleName(), aMsg, aThrowable );
			} else {
				return android.util.Log.wtf( aTag.getClass().getSimpleName(), aMsg, aThrowable );
			}
		}
		return android.util.Log.wtf( "", aMsg, aThrowable );

	}
}
