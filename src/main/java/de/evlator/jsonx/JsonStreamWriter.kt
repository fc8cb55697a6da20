/*
 * Streams JSON text to a Writer, and a byte stack of scope states enforces a legal call order.
 * Every value method first runs the private value(). It writes the comma or colon the current
 * container needs and advances that container's state before the method writes its own text.
 * beginObject and beginArray push a new empty scope and the end methods pop it, while name()
 * leaves the object waiting for the value that follows. Strings are escaped by string(), and when
 * scope checking is on, close() insists on exactly one complete top-level value.
 */
package de.evlator.jsonx

import java.io.Closeable
import java.io.IOException
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.Writer
import java.util.Formatter
import java.util.Locale

/**
 * Writes JSON encoded data to an [OutputStream], or [Writer].
 * Each [JsonStreamWriter] can be used to write a single JSON stream.
 * Call reset to reuse a [JsonStreamWriter] for another stream.
 */
class JsonStreamWriter @JvmOverloads constructor(private val mWriter: Writer, checkScope: Boolean = true) : JsonWriter, Closeable {

    /**
     * the output stream where this JSON object appears
     */
    @JvmOverloads constructor(output: OutputStream, checkScope: Boolean = true) : this(OutputStreamWriter(output, Charsets.UTF_8), checkScope)

    /**
     * When false, close() accepts an unfinished or empty document; the per-call state checks still
     * apply.
     */
    private val mCheckScope: Boolean
    /**
     * Stack of scope states: index 0 holds the document state and deeper indexes hold the
     * enclosing arrays and objects. It starts with room for four entries and grows in push().
     */
    private var mScope = byteArrayOf(
        EMPTY_DOCUMENT, 0, 0, 0
    )
    /**
     * Index of the innermost open scope in mScope; 0 means only the document level is open.
     */
    private var mScopeDepth = 0
    private var mFormatter: Formatter? = null

    init {
        mCheckScope = checkScope
    }

    /**
     * Only rewinds the scope stack to an empty document; the writer and any text already written
     * are left as they are.
     */
    override fun reset(): JsonStreamWriter {
        mScope[0] = EMPTY_DOCUMENT
        mScopeDepth = 0
        return this
    }

    /**
     * Ends the current stream.
     * @throws IOException
     * @see[Closeable.close]
     */
    @Throws(IOException::class)
    override fun close() {
        // A second close is a no-op, so the writer is closed once.
        if (mScope[0] == CLOSED_DOCUMENT) return
        // An open container (depth > 0) or a document with no value is an error. The exception is
        // built here but thrown only after the writer has been closed.
        val exception = if (mCheckScope && (mScopeDepth > 0 || mScope[0] != NONEMPTY_DOCUMENT)) {
            IOException(JsonExpectException())
        } else null
        mFormatter = null
        try {
            mWriter.close()
        } finally {
            // Set in finally so the document counts as closed even if Writer.close() throws.
            mScope[0] = CLOSED_DOCUMENT
        }
        if (exception != null) throw exception
    }

    private fun push(scope: Byte) {
        // Grows by four slots when the new depth reaches the capacity, e.g. size 4 at depth 3
        // moves to depth 4 and is copied to size 8.
        if (++mScopeDepth == mScope.size) mScope = mScope.copyOf(mScopeDepth + 4)
        mScope[mScopeDepth] = scope
    }

    /**
     * Begins an object node on the current json node scope.
     */
    @Throws(IOException::class, JsonException::class)
    override fun beginObject(): JsonStreamWriter {
        // Rejects starting an object after close, as a second top-level value, or as an object
        // member without a preceding name().
        when (mScope[mScopeDepth]) {
            CLOSED_DOCUMENT, EMPTY_OBJECT, NONEMPTY_DOCUMENT, NONEMPTY_OBJECT -> throw JsonExpectException()
        }
        // Writes the separator owed to the parent and marks the parent non-empty before the new
        // scope is pushed.
        value()
        push(EMPTY_OBJECT)
        mWriter.write(JsonConstants.OBJECT_OPEN, 0, 1)
        return this
    }

    @Throws(IOException::class, JsonException::class)
    override fun name(name: String): JsonStreamWriter {
        // A comma precedes every name except the first; a name while a previous name still waits
        // for its value falls into the else branch and throws.
        when (mScope[mScopeDepth]) {
            NONEMPTY_OBJECT -> mWriter.write(JsonConstants.COMMA, 0, 1)
            EMPTY_OBJECT -> {}
            else -> throw JsonExpectException()
        }
        // The next value() sees DANGLING_NAME, writes the colon and turns the state back into
        // NONEMPTY_OBJECT.
        mScope[mScopeDepth] = DANGLING_NAME
        string(name)
        return this
    }

    @Throws(IOException::class, JsonException::class)
    override fun endObject(): JsonStreamWriter {
        // Also fails when a name was written without its value, since the state is then
        // DANGLING_NAME.
        if (mScope[mScopeDepth] != NONEMPTY_OBJECT && mScope[mScopeDepth] != EMPTY_OBJECT) throw JsonExpectException()
        mScopeDepth--
        mWriter.write(JsonConstants.OBJECT_CLOSE, 0, 1)
        return this
    }

    @Throws(IOException::class, JsonException::class)
    override fun beginArray(): JsonStreamWriter {
        when (mScope[mScopeDepth]) {
            CLOSED_DOCUMENT, EMPTY_OBJECT, NONEMPTY_DOCUMENT, NONEMPTY_OBJECT -> throw JsonExpectException()
            else -> {
            }
        }
        value()
        push(EMPTY_ARRAY)
        mWriter.write(JsonConstants.ARRAY_OPEN, 0, 1)
        return this
    }

    @Throws(IOException::class, JsonException::class)
    override fun endArray(): JsonStreamWriter {
        if (mScope[mScopeDepth] != NONEMPTY_ARRAY && mScope[mScopeDepth] != EMPTY_ARRAY) throw JsonExpectException()
        mScopeDepth--
        if (mScope[mScopeDepth] == DANGLING_NAME) mScope[mScopeDepth] = NONEMPTY_OBJECT
        mWriter.write(JsonConstants.ARRAY_CLOSE, 0, 1)
        return this
    }

    @Throws(IOException::class, JsonException::class)
    override fun value(value: Boolean, typeSafe: Boolean): JsonStreamWriter {
        value()
        if (typeSafe) {
            // The typeSafe form writes the 4 or 5 characters of the long constants, the other form
            // a single character.
            if (value) mWriter.write(JsonConstants.BOOLEAN_TRUE_LONG, 0, 4) else mWriter.write(JsonConstants.BOOLEAN_FALSE_LONG, 0, 5)
        } else {
            mWriter.write(if (value) JsonConstants.BOOLEAN_TRUE else JsonConstants.BOOLEAN_FALSE, 0, 1)
        }
        return this
    }

    @Throws(IOException::class, JsonException::class)
    override fun value(value: Int): JsonStreamWriter {
        value()
        // Base-10 digits with a leading minus for negatives, e.g. -42 is written as -42.
        mWriter.write(value.toString(10))
        return this
    }

    @Throws(IOException::class, JsonException::class)
    override fun value(value: Long): JsonStreamWriter {
        value()
        mWriter.write(value.toString(10))
        return this
    }

    @Throws(IOException::class, JsonException::class)
    override fun value(value: Float): JsonStreamWriter {
        // JSON has no literal for NaN or infinities. The check runs before value(), so a rejected
        // number leaves the output and the scope state unchanged.
        if (value.isNaN() || value.isInfinite()) throw JsonExpectException()
        value()
        mWriter.write(value.toString())
        return this
    }

    @Throws(IOException::class, JsonException::class)
    override fun value(value: Double): JsonStreamWriter {
        if (value.isNaN() || value.isInfinite()) throw JsonExpectException()
        value()
        mWriter.write(value.toString())
        return this
    }

    @Throws(IOException::class, JsonException::class)
    override fun value(value: String?): JsonStreamWriter {
        value()
        // A null string becomes the null literal, after the same separator handling as any other
        // value.
        if (value == null) mWriter.write(JsonConstants.NULL, 0, 4) else string(value)
        return this
    }

    @Throws(IOException::class, JsonException::class)
    override fun nullValue(): JsonStreamWriter {
        value()
        mWriter.write(JsonConstants.NULL, 0, 4)
        return this
    }

    /**
     * Shared state step. EMPTY_ARRAY silently becomes NONEMPTY_ARRAY, NONEMPTY_ARRAY writes a
     * comma, DANGLING_NAME writes a colon and restores NONEMPTY_OBJECT, and EMPTY_DOCUMENT becomes
     * NONEMPTY_DOCUMENT. Every other state throws, which forbids a value without a name and a
     * second top-level value.
     */
    @Throws(IOException::class, JsonException::class)
    private fun value() {
        when (mScope[mScopeDepth]) {
            NONEMPTY_ARRAY -> mWriter.write(JsonConstants.COMMA, 0, 1)
            DANGLING_NAME -> {
                mScope[mScopeDepth] = NONEMPTY_OBJECT
                mWriter.write(JsonConstants.COLON, 0, 1)
            }
            EMPTY_ARRAY -> mScope[mScopeDepth] = NONEMPTY_ARRAY
            EMPTY_DOCUMENT -> mScope[mScopeDepth] = NONEMPTY_DOCUMENT
            else -> throw JsonExpectException()
        }
    }

    /**
     * @param string the text to write, it will be quoted and escaped
     * @throws IOException
     */
    @Throws(IOException::class)
    private fun string(string: String) {
        mWriter.write(JsonConstants.QUOTE, 0, 1)
        // start marks the first character not yet written, so unescaped runs go out in one call.
        // For a"b the loop writes a, then the escape for the quote, and b is written after the
        // loop.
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
                            mWriter.write(string, start, i - start)
                            start = i + 1
                        } else start++
                        val f = mFormatter ?: Formatter(mWriter, null).also { mFormatter = it }
                        // A null Locale means no localization is applied to the digits.
                        f.format(null as Locale?, "\\u%04x", string[i].code)
                    }
                    continue
                }
            }
            if (start != i) {
                mWriter.write(string, start, i - start)
                start = i + 1
            } else start++
            mWriter.write(replacement, 0, replacement.size)
        }
        // Writes the trailing run that needed no escaping.
        if (start != string.length) mWriter.write(string, start, string.length - start)
        mWriter.write(JsonConstants.QUOTE, 0, 1)
    }

    /**
     * The document states and CLOSED_DOCUMENT are only ever stored at index 0.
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
