/*
 * Filters log calls by level, trims control and whitespace characters from both ends of the
 * message, appends any stack trace and sends the result to android.util.Log one line at a time.
 * The four-argument println picks the tag from src: a String is used as is, a Class gives its
 * simple name, any other object gives its simple name plus identity hash, and null gives an empty
 * tag. The synchronized println adds a thread-id prefix and wraps multi-line output in marker
 * lines. wtf skips the level filter, the line splitting and the prefix.
 */
package de.evlator.wse.utils

/** Wrapper for logging functionality. */
object Log {
	const val VERBOSE = 2
	const val DEBUG = 3
	const val INFO = 4
	const val WARN = 5
	const val ERROR = 6
	const val ASSERT = 7
	
	/**
	 * Mutable at runtime; with the default WARN, the d, i and v calls log nothing and return 0.
	 */
	var LOG_LEVEL_MINIMUM = WARN
	
	/**
	 * Returns the summed results of android.util.Log.println over all emitted lines, or 0 when the
	 * level is below the minimum.
	 */
	private fun println(level: Int, src: Any?, message: String?, error: Throwable?): Int {
		if (level >= LOG_LEVEL_MINIMUM) {
			var msg = message?: ""
			
			// calculate trimmed message position ranges
			var offset = 0
			// Two-phase trim: offset moves past leading characters <= ' ', then count moves back
			// past trailing ones. For "  ab \n", offset stops at 2 and count drops from 5 to 3,
			// giving "ab". An empty or all-blank message ends with offset past count, so substring
			// yields "".
			var count = msg.length - 1
			var ignoreLastSpanningWhitespace = false
			while (offset <= count) {
				val atBegin = !ignoreLastSpanningWhitespace
				val ch = msg[if (atBegin) offset else count]
				val invalidCharacter = ch <= ' '
				
				if (ignoreLastSpanningWhitespace) {
					if (invalidCharacter) {
						// decrement last character index
						--count
					}
					else {
						// no more spanning whitespace - break loop
						break
					}
				}
				else {
					if (invalidCharacter) {
						// increment first character index
						++offset
					}
					else {
						// okay - we are done with the beginning - proceed with the end
						ignoreLastSpanningWhitespace = true
					}
				}
			}
			msg = msg.substring(offset, count + 1)
			
			if (error != null) {
				// The newline separator is added only when a message remains, so a throwable-only
				// call starts directly with the trace.
				msg += (if (msg.isNotEmpty()) "\n" else "") + android.util.Log.getStackTraceString(error)
			}
			
			// Each non-null branch returns, so the untagged output below runs only for a null src.
			when (src) {
				is String ->
					msg.split("\n")
					.dropLastWhile { it.isEmpty() }
					.toTypedArray()
					.let { return println(level, src, it) }
				
				// no tag - handled by the untagged output below
				null -> {}
				else -> when (src) {
					is Class<*> -> src.simpleName
					else -> "${src.javaClass.simpleName}[${System.identityHashCode(src)}]"
				}
				.let { tag ->
					msg.split("\n")
					.dropLastWhile { it.isEmpty() }
					.toTypedArray()
					.let { return println(level, tag, it) }
				}
			}
			
			msg.split("\n")
			.dropLastWhile { it.isEmpty() }
			.toTypedArray()
			.let { return println(level, "", it) }
		}
		else { return 0 }
	}
	
	/**
	 * Synchronized on the Log object, so blocks written by concurrent callers of this method do
	 * not interleave.
	 */
	@Synchronized
	private fun println(level: Int, tag: String, msgLines: Array<String>): Int {
		val threadId = Thread.currentThread().id
		val prefix = "{threadId=$threadId} "
		
		var length = 0
		
		// Marker lines frame only multi-line blocks; a single line is written without them.
		if (msgLines.size > 1) {
			length += android.util.Log.println(level, tag, "vvvvvvvvvvvvvvvvvvvv" )
		}
		for (line in msgLines) {
			length += android.util.Log.println(level, tag, prefix + line)
		}
		if (msgLines.size > 1) {
			length += android.util.Log.println(level, tag, "^^^^^^^^^^^^^^^^^^^^" )
		}
		
		return length
	}
	
	/**
	 * VERBOSE + n matches the constants: +1 DEBUG, +2 INFO, +3 WARN, +4 ERROR, +5 ASSERT.
	 */
	fun d(tag: Any, msg: String) = println(VERBOSE + 1, tag, msg, null)
	fun d(tag: Any, tr: Throwable) = println(VERBOSE + 1, tag, null, tr)
	fun d(tag: Any, msg: String?, tr: Throwable) = println(VERBOSE + 1, tag, msg, tr)
	
	fun e(tag: Any, msg: String?) = println(VERBOSE + 4, tag, msg, null)
	fun e(tag: Any, tr: Throwable) = println(VERBOSE + 4, tag, null, tr)
	fun e(tag: Any, msg: String?, tr: Throwable?) = println(VERBOSE + 4, tag, msg, tr)
	
	fun i(tag: Any, msg: String) = println(VERBOSE + 2, tag, msg, null)
	fun i(tag: Any, tr: Throwable) = println(VERBOSE + 2, tag, null, tr)
	fun i(tag: Any, msg: String, tr: Throwable) = println(VERBOSE + 2, tag, msg, tr)
	
	fun w(tag: Any, msg: String) = println(VERBOSE + 3, tag, msg, null)
	fun w(tag: Any, tr: Throwable) = println(VERBOSE + 3, tag, null, tr)
	fun w(tag: Any, msg: String, tr: Throwable) = println(VERBOSE + 3, tag, msg, tr)
	
	fun v(tag: Any, msg: String) = println(VERBOSE, tag, msg, null)
	fun v(tag: Any, tr: Throwable) = println(VERBOSE, tag, null, tr)
	fun v(tag: Any, msg: String, tr: Throwable) = println(VERBOSE, tag, msg, tr)
	
	fun a(tag: Any, msg: String) = println(VERBOSE + 5, tag, msg, null)
	fun a(tag: Any, tr: Throwable) = println(VERBOSE + 5, tag, null, tr)
	fun a(tag: Any, msg: String, tr: Throwable) = println(VERBOSE + 5, tag, msg, tr)
	
	fun wtf(tag: Any, tr: Throwable) = wtf(tag, null, tr)
	
	@JvmOverloads
	fun wtf(tag: Any?, message: String?, tr: Throwable? = null): Int {
		// Falls back to the throwable's message when none is given; if both are null, msg stays
		// null.
		val msg = (message?: tr?.message)?.let { msg ->
			// calculate trimmed message position ranges
			var offset = 0
			var count = msg.length - 1
			var ignoreLastSpanningWhitespace = false
			while (offset <= count) {
				val atBegin = !ignoreLastSpanningWhitespace
				val ch = msg[if (atBegin) offset else count]
				val invalidCharacter = ch <= ' '
				
				if (ignoreLastSpanningWhitespace) {
					if (invalidCharacter) {
						// decrement last character index
						--count
					}
					else {
						// no more spanning whitespace - break loop
						break
					}
				}
				else {
					if (invalidCharacter) {
						// increment first character index
						++offset
					}
					else {
						// okay - we are done with the beginning - proceed with the end
						ignoreLastSpanningWhitespace = true
					}
				}
			}
			msg.substring(offset, count + 1)
		}
		
		// Unlike println, an object tag here gets no identity hash.
		return when (tag) {
			is String -> android.util.Log.wtf(tag, msg, tr)
			
			null -> android.util.Log.wtf("", msg, tr)
			else -> when (tag) {
				is Class<*> -> android.util.Log.wtf(tag.simpleName, msg, tr)
				else -> android.util.Log.wtf(tag.javaClass.simpleName, msg, tr)
			}
		}
	}
}
