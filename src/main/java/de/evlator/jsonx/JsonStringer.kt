/*
 * Builds JSON text in a StringBuilder using the same scope-state stack as the stream writer. A
 * private value() writes the comma or colon the current container needs and advances its state
 * before each value. Begin methods push a new empty scope, end methods pop it, and name() leaves
 * the object waiting for a value. toString() returns the text built so far, and reset() rewinds
 * the stack and clears the builder so one instance can build several documents. close() writes
 * nothing; it only marks the document closed and checks that it is complete.
 */
package de.evlator.jsonx

import java.io.Closeable
import java.io.IOException
import java.util.Formatter
import java.util.Locale

/**
 * Builds JSON encoded data to a [StringBuilder].
 * A JsonStringer instance can be used to build a single JSON stream.
 * Call reset to reuse a single instance to build multiple JSON streams.
 */
class JsonStringer @JvmOverloads constructor(
    private val mBuilder: StringBuilder = StringBuilder(),
    checkScope: Boolean = true
) : JsonWriter, Closeable {

    /**
     * When false, close() accepts an unfinished or empty document.
     */
    private val mCheckScope: Boolean
    /**
     * Scope stack with index 0 for the document level; it grows by four slots in push().
     */
    private var mScope = byteArrayOf(EMPTY_DOCUMENT, 0, 0, 0)
    private var mScopeDepth = 0
    private var mFormatter: Formatter? = null

    init {
        mCheckScope = checkScope
    }

    override fun reset(): JsonStringer {
        mScope[0] = EMPTY_DOCUMENT
        mScopeDepth = 0
        // Unlike the stream writer, reset also discards the text built so far.
        mBuilder.setLength(0)
        return this
    }

    /**
     * Ends the current stream.
     */
    @Throws(IOException::class)
    override fun close() {
        // Calls after the first close do nothing.
        if (mScope[0] == CLOSED_DOCUMENT) return
        // An open container or a missing top-level value is an error, e.g. after beginArray alone
        // the depth is still 1.
        val exception = if (mCheckScope && (mScopeDepth > 0 || mScope[0] != NONEMPTY_DOCUMENT)) JsonExpectException() else null
        mFormatter = null
        // Marked closed before the error is thrown, so the instance stays closed either way until
        // reset().
        mScope[0] = CLOSED_DOCUMENT
        if (exception != null) throw IOException(exception)
    }

    private fun push(scope: Byte) {
        // Example: capacity 4 at depth 3 moves to depth 4 and is copied to size 8.
        if (++mScopeDepth == mScope.size) mScope = mScope.copyOf(mScopeDepth + 4)
        mScope[mScopeDepth] = scope
    }

    @Throws(JsonException::class)
    override fun beginObject(): JsonStringer {
        when (mScope[mScopeDepth]) {
            // Objects may not start after close, as a second top-level value, or as an object
            // member without name().
            CLOSED_DOCUMENT, EMPTY_OBJECT, NONEMPTY_DOCUMENT, NONEMPTY_OBJECT -> throw JsonExpectException()
            else -> {
            }
        }
        value()
        push(EMPTY_OBJECT)
        mBuilder.append(JsonConstants.OBJECT_OPEN, 0, 1)
        return this
    }

    @Throws(JsonException::class)
    override fun name(name: String): JsonStringer {
        // Commas separate members after the first; a second name() without a value lands in the
        // else branch.
        when (mScope[mScopeDepth]) {
            NONEMPTY_OBJECT -> mBuilder.append(JsonConstants.COMMA, 0, 1)
            EMPTY_OBJECT -> {}
            else -> throw JsonExpectException()
        }
        mScope[mScopeDepth] = DANGLING_NAME
        string(name)
        return this
    }

    @Throws(JsonException::class)
    override fun endObject(): JsonStringer {
        // Rejects closing while a name still waits for its value or while the innermost scope is
        // an array.
        if (mScope[mScopeDepth] != NONEMPTY_OBJECT && mScope[mScopeDepth] != EMPTY_OBJECT) throw JsonExpectException()
        mScopeDepth--
        mBuilder.append(JsonConstants.OBJECT_CLOSE, 0, 1)
        return this
    }

    @Throws(JsonException::class)
    override fun beginArray(): JsonStringer {
        when (mScope[mScopeDepth]) {
            CLOSED_DOCUMENT, EMPTY_OBJECT, NONEMPTY_DOCUMENT, NONEMPTY_OBJECT -> throw JsonExpectException()
            else -> {
            }
        }
        value()
        push(EMPTY_ARRAY)
        mBuilder.append(JsonConstants.ARRAY_OPEN, 0, 1)
        return this
    }

    @Throws(JsonException::class)
    override fun endArray(): JsonStringer {
        // Rejects closing while the innermost scope is an object or the document level.
        if (mScope[mScopeDepth] != NONEMPTY_ARRAY && mScope[mScopeDepth] != EMPTY_ARRAY) throw JsonExpectException()
        mScopeDepth--
        if (mScope[mScopeDepth] == DANGLING_NAME) mScope[mScopeDepth] = NONEMPTY_OBJECT
        mBuilder.append(JsonConstants.ARRAY_CLOSE, 0, 1)
        return this
    }

    @Throws(JsonException::class)
    override fun value(value: Boolean, typeSafe: Boolean): JsonStringer {
        value()
        if (typeSafe) {
            if (value) mBuilder.append(JsonConstants.BOOLEAN_TRUE_LONG, 0, 4) else mBuilder.append(JsonConstants.BOOLEAN_FALSE_LONG, 0, 5)
        } else {
            mBuilder.append(if (value) JsonConstants.BOOLEAN_TRUE else JsonConstants.BOOLEAN_FALSE, 0, 1)
        }
        return this
    }

    @Throws(JsonException::class)
    override fun value(value: Int): JsonStringer {
        value()
        // Appends the decimal form, e.g. -7 as -7.
        mBuilder.append(value)
        return this
    }

    @Throws(JsonException::class)
    override fun value(value: Long): JsonStringer {
        value()
        mBuilder.append(value)
        return this
    }

    @Throws(JsonException::class)
    override fun value(value: Float): JsonStringer {
        // NaN and infinities have no JSON form; the check runs before value(), so nothing is
        // written on rejection.
        if (value.isNaN() || value.isInfinite()) throw JsonExpectException()
        value()
        // Uses the Float.toString form, e.g. 1e10 is written as 1.0E10.
        mBuilder.append(value)
        return this
    }

    @Throws(JsonException::class)
    override fun value(value: Double): JsonStringer {
        if (value.isNaN() || value.isInfinite()) throw JsonExpectException()
        value()
        mBuilder.append(value)
        return this
    }

    @Throws(JsonException::class)
    override fun value(value: String?): JsonStringer {
        value()
        if (value == null) mBuilder.append(JsonConstants.NULL, 0, 4) else string(value)
        return this
    }

    @Throws(JsonException::class)
    override fun nullValue(): JsonStringer {
        value()
        mBuilder.append(JsonConstants.NULL, 0, 4)
        return this
    }

    /**
     * Shared state step. NONEMPTY_ARRAY writes a comma, DANGLING_NAME writes a colon and restores
     * NONEMPTY_OBJECT, and the empty array and document states turn non-empty. Any other state
     * throws.
     */
    @Throws(JsonException::class)
    private fun value() {
        when (mScope[mScopeDepth]) {
            NONEMPTY_ARRAY -> mBuilder.append(JsonConstants.COMMA, 0, 1)
            DANGLING_NAME -> {
                mScope[mScopeDepth] = NONEMPTY_OBJECT
                mBuilder.append(JsonConstants.COLON, 0, 1)
            }
            EMPTY_ARRAY -> mScope[mScopeDepth] = NONEMPTY_ARRAY
            EMPTY_DOCUMENT -> mScope[mScopeDepth] = NONEMPTY_DOCUMENT
            else -> {
                throw JsonExpectException()
            }
        }
    }

    /**
     * @param string the text to append, it will be quoted and escaped
     */
    private fun string(string: String) {
        // Reserves room for the quotes and the unescaped text; escapes can still make the builder
        // grow.
        mBuilder.ensureCapacity(mBuilder.length + string.length + 2)
        mBuilder.append(JsonConstants.QUOTE, 0, 1)
        var start = 0
        for (i in string.indices) {
            val replacement: CharArray
            when (string[i]) {
                '"' -> replacement = JsonConstants.CHAR_QUOTE
                '\\' -> replacement = JsonConstants.CHAR_BACKSLASH
                '\t' -> replacement = JsonConstants.CHAR_TAB
                '\b' -> replacement = JsonConstants.CHAR_BACKSPACE
                '\n' -> replacement = JsonConstants.CHAR_NEWLINE
                '\r' -> replacement = JsonConstants.CHAR_RETURN
                '\u000c' -> replacement = JsonConstants.CHAR_FORM_FEED
                '\u2028' -> replacement = JsonConstants.CHAR_LINE_SEPARATOR
                '\u2029' -> replacement = JsonConstants.CHAR_PARAGRAPH_SEPARATOR
                else -> {
                    if (string[i].code <= 0x1f) {
                        if (start != i) {
                            // StringBuilder.append takes an end index, where Writer.write takes a
                            // length.
                            mBuilder.append(string, start, i)
                            start = i + 1
                        } else start++
                        val f = mFormatter ?: Formatter(mBuilder, null).also { mFormatter = it }
                        f.format(null as Locale?, "\\u%04x", string[i].code)
                    }
                    continue
                }
            }
            if (start != i) {
                mBuilder.append(string, start, i)
                start = i + 1
            } else start++
            mBuilder.append(replacement, 0, replacement.size)
        }
        // Appends the tail after the last escaped character, or the whole string if nothing needed
        // escaping.
        if (start != string.length) mBuilder.append(string, start, string.length)
        mBuilder.append(JsonConstants.QUOTE, 0, 1)
    }

    /**
     * Returns the text built so far, even before the document is complete or closed.
     */
    override fun toString(): String {
        return mBuilder.toString()
    }

    /**
     * The document states and CLOSED_DOCUMENT appear only at index 0.
     */
    private companion object {
        // states kept in mScope
        const val CLOSED_DOCUMENT: Byte = 1
        const val DANGLING_NAME: Byte = 2
        const val EMPTY_ARRAY: Byte = 3
        const val EMPTY_DOCUMENT: Byte = 4
        const val EMPTY_OBJECT: Byte = 5
        const val NONEMPTY_ARRAY: Byte = 6
        const val NONEMPTY_DOCUMENT: Byte = 7
        const val NONEMPTY_OBJECT: Byte = 8
    }
}
