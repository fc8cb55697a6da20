/*
 * Pulls JSON tokens one at a time from a Reader through a fixed-size char buffer, checking the
 * syntax as it goes. peek reads the next token only when mToken is 0 and stores any scalar text in
 * mValue and mValueBoolean. The token stays pending until a begin, end, opt, next or skip method
 * consumes it by clearing mToken. A stack of scope bytes in mScope, indexed by mScopeDepth,
 * decides whether the next read expects a value, a comma, a name or the end of input; it is pushed
 * on { or [ and popped on the matching closer. skipValue walks past a subtree with mSkipping set
 * so nothing is stored, and close can require exactly one top-level value followed only by
 * whitespace before it releases the reader.
 */
package de.evlator.jsonx

import android.util.Log
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.Reader
import java.io.StringReader

/**
 * Streaming JSON reader over a [Reader].
 * An instance of this class is not meant to be thread-safe.
 */
class JsonReader @JvmOverloads constructor(
    private val mReader: Reader,
    bufferSize: Int = DEFAULT_BUF_SIZE,
    var checkTrailingData: Boolean = true
) : Closeable {

    /**
     * Reads the characters of the specified [input], decoded as UTF-8.
     *
     * @param input an [InputStream] to read the JSON source from.
     * @param checkTrailingData `true` to throw an exception on [close] if the stream contains extra non-blank data after the JSON value.
     */
    @JvmOverloads
    constructor(input: InputStream, checkTrailingData: Boolean = true) : this(InputStreamReader(input, Charsets.UTF_8), DEFAULT_BUF_SIZE, checkTrailingData)

    /**
     * Parses the specified JSON [input].
     *
     * @param input JSON source to read from.
     * @param checkTrailingData `true` to throw an exception on [close] if the input contains extra non-blank data after the JSON value.
     */
    @JvmOverloads
    constructor(input: String, checkTrailingData: Boolean = true) : this(StringReader(input), DEFAULT_BUF_SIZE, checkTrailingData)

    /**
     * mBufferPosition is the next unread index in mBuffer and mBufferSize the count of valid chars
     * in it; fillBuffer keeps 0 <= position <= size <= mBuffer.size by moving unread chars to the
     * front before each read.
     */
    private var mBufferPosition = 0
    private var mBufferSize = 0
    private val mBuffer = CharArray(bufferSize)
    /**
     * Token texts that fit in one buffer fill are taken straight from a buffer slice through
     * mStringPool.get rather than through a StringBuilder.
     */
    private val mStringPool = StringPool()
    /**
     * Caches the token last produced by peek, one of the companion constants; 0 means none is
     * pending, and every consuming method sets it back to 0 so the next peek advances.
     */
    private var mToken = 0
    /**
     * Stack of scope codes indexed by mScopeDepth: 4 before the top-level value, 7 after it, 5 and
     * 3 for an object or array just opened, 8 and 6 once a member or element has been read, 2
     * after a name and its colon, and 1 after close. Depth 0 holds the document scope.
     */
    private var mScope: ByteArray = byteArrayOf(4, 0, 0, 0)
    private var mScopeDepth = 0

    /**
     * Set while a value is being skipped; read values are not stored then.
     */
    private var mSkipping = false

    /**
     * Holds the text of the last scalar or name read: raw number text, string contents with
     * escapes decoded, "true" or "false", or null for a JSON null. mValueBoolean holds the flag
     * for booleans. Neither is written while mSkipping is set.
     */
    private var mValue: String? = null
    private var mValueBoolean = false

    /**
     * With checkTrailingData, only a completed top-level value (depth 0, scope 7) followed by
     * nothing but whitespace passes. Any other state becomes an IOException wrapping a JSON
     * exception, which is thrown only after the underlying reader has been closed and the scope
     * marked closed, so a failed check still releases the stream.
     */
    override fun close() {
        // Scope 1 means close already ran, so a second call returns at once without touching the
        // reader.
        val error: IOException? = if (mScope[mScopeDepth] == 1.toByte()) {
            return
        } else if (checkTrailingData) {
            // In this state peek scans the rest of the input for a non-whitespace char. A token
            // still cached in mToken also fails the check, because peek returns it instead of
            // END_DOCUMENT.
            if (mScopeDepth <= 0 && mScope[0] == 7.toByte()) {
                mSkipping = true
                try {
                    if (peek() != END_DOCUMENT) {
                        // contains an extra non-blank data
                        IOException(MalformedJsonException())
                    } else {
                        null
                    }
                } catch (e: JsonException) {
                    // JSON exceptions raised while scanning are wrapped so that close reports them
                    // as IOException.
                    IOException(e)
                } finally {
                    mSkipping = false
                }
            } else {
                // Closing inside an open container, or before any value was read (scope 4), counts
                // as an incomplete document.
                IOException(JsonExpectException())
            }
        } else {
            null
        }
        // The finally block marks the scope closed even if closing the underlying reader throws,
        // so later peek calls fail with IOException and a repeated close returns early.
        try {
            mReader.close()
        } finally {
            mScope[mScopeDepth] = 1
        }

        if (error != null) {
            throw error
        }
    }

    /**
     * Advances mScopeDepth and stores the new container's scope code. When the new depth equals
     * the array length, the stack grows by four: at depth 4 with size 4 it becomes size 8, so
     * index mScopeDepth is always in range.
     */
    private fun push(scope: Byte) {
        if (++mScopeDepth == mScope.size) {
            mScope = mScope.copyOf(mScopeDepth + 4)
        }
        mScope[mScopeDepth] = scope
    }

    /**
     * Moves the unread tail mBuffer[mBufferPosition, mBufferSize) to index 0, then reads into the
     * remaining space. For example, 3 unread chars at position 4093 of a 4096 buffer move to 0..2,
     * and up to 4093 new chars follow. Returns true only when new chars arrived. Callers holding
     * buffer indexes across a call must recompute them, because the position is reset to 0.
     */
    private fun fillBuffer(): Boolean {
        if (mBufferSize != mBufferPosition) {
            mBuffer.copyInto(mBuffer, 0, mBufferPosition, mBufferSize)
            mBufferSize -= mBufferPosition
        } else {
            mBufferSize = 0
        }
        mBufferPosition = 0

        val charsRead = mReader.read(mBuffer, mBufferSize, mBuffer.size - mBufferSize)
        // At end of input only the initial scope 4 returns false quietly. This lets a bare
        // top-level number such as 42 end at EOF, and lets nextNonWhitespace turn empty input into
        // MalformedJsonException. Anywhere else, including after the top-level value, EOF raises
        // JsonEOFException, which peek's scope-7 branch turns into END_DOCUMENT.
        if (charsRead < 0) {
            if (mScope[mScopeDepth] != 4.toByte()) {
                // EOF outside the initial scope is reported as JsonEOFException
                throw JsonEOFException()
            }
        } else if (charsRead > 0) {
            mBufferSize += charsRead
            return true
        }
        return false
    }

    /**
     * Consumes and returns the next char that is not a space, tab, CR or LF, refilling as needed.
     * Callers that only look ahead step mBufferPosition back by one afterwards; this works because
     * the char was just read from the buffer.
     */
    private fun nextNonWhitespace(): Char {
        while (true) {
            var c: Char
            if (mBufferPosition < mBufferSize || fillBuffer()) {
                c = mBuffer[mBufferPosition++]
                if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
                    continue
                }
            } else {
                // Reached only when fillBuffer returns false: end of input before the top-level
                // value, or a read that delivered zero chars.
                throw MalformedJsonException()
            }
            return c
        }
    }

    /**
     * Returns the pending token, reading one only when mToken is 0, so repeated calls without a
     * consuming method return the same token. The current scope code picks the helper, which
     * stores any scalar in mValue, sets mToken and moves the scope forward.
     */
    fun peek(): Int {
        if (mToken != 0) {
            return mToken
        }
        // The depth is captured before reading because nextValue may push a new scope for [ or {.
        // The top-level 7 must land at depth 0, not at the new container's depth.
        val depth = mScopeDepth
        val scope = mScope[depth]
        return when {
            scope == 4.toByte() -> {
                val t = nextValue()
                mScope[depth] = 7
                if (t == BEGIN_ARRAY || t == BEGIN_OBJECT || t == BOOLEAN || t == NULL || t == NUMBER || t == STRING) {
                    t
                } else {
                    throw MalformedJsonException()
                }
            }
            scope == 5.toByte() -> nextInObject(true)
            scope == 3.toByte() -> nextInArray(true)
            scope == 8.toByte() -> nextInObject(false)
            scope == 6.toByte() -> nextInArray(false)
            // The scope switches to 8 before the value is read, so once the value (or its nested
            // container, after being popped) is done, the next peek expects , or }.
            scope == 2.toByte() -> {
                mScope[mScopeDepth] = 8
                nextValue()
            }
            // After the top-level value any non-whitespace char is an error. Reaching EOF yields
            // END_DOCUMENT instead, which stays cached in mToken for hasNext and later peeks.
            scope == 7.toByte() -> try {
                nextNonWhitespace()
                throw MalformedJsonException()
            } catch (e: JsonEOFException) {
                mToken = END_DOCUMENT
                return END_DOCUMENT
            }
            // Scope 1 is set only by close, so any read after close fails here.
            scope == 1.toByte() -> throw IOException()
            else -> throw MalformedJsonException()
        }
    }

    /**
     * Dispatches on the first non-whitespace char of a value. Scalars are read whole, while { and
     * [ only push the new scope so later peek calls read the contents. Any other leading char is
     * rejected, including a ] right after a comma.
     */
    private fun nextValue(): Int {
        val c = nextNonWhitespace()
        val token: Int
        when {
            c == '{' -> {
                token = BEGIN_OBJECT
                push(5)
            }
            c == '[' -> {
                token = BEGIN_ARRAY
                push(3)
            }
            c == '"' -> {
                nextString()
                token = STRING
            }
            c == '-' || c in '0'..'9' -> {
                // The sign or first digit is pushed back so nextNumber validates and captures the
                // number from its first char.
                mBufferPosition -= 1
                nextNumber()
                token = NUMBER
            }
            c == 't' -> {
                nextBooleanTrue()
                token = BOOLEAN
            }
            c == 'f' -> {
                nextBooleanFalse()
                token = BOOLEAN
            }
            c == 'n' -> {
                nextNull()
                token = NULL
            }
            else -> {
                throw MalformedJsonException()
            }
        }
        mToken = token
        return token
    }

    /**
     * Checks that the three chars after t are r, u and e. If fewer than three are buffered,
     * fillBuffer is called until they are; it compacts rather than discards, so the unread chars
     * survive. Running out of input first is malformed.
     */
    private fun nextBooleanTrue() {
        if (mBufferPosition + 3 > mBufferSize) {
            while (fillBuffer() && mBufferPosition + 3 > mBufferSize);
            if (mBufferPosition + 3 > mBufferSize) {
                throw MalformedJsonException()
            }
        }
        val buffer = mBuffer
        if (buffer[mBufferPosition] != 'r'
            || buffer[mBufferPosition + 1] != 'u'
            || buffer[mBufferPosition + 2] != 'e'
        ) {
            throw MalformedJsonException()
        }
        mBufferPosition += 3
        // mValue keeps the text form for optString and mValueBoolean the flag for optBoolean.
        if (!mSkipping) {
            mValue = "true"
            mValueBoolean = true
        }
    }

    /**
     * Same lookahead scheme as nextBooleanTrue, for the four chars after f.
     */
    private fun nextBooleanFalse() {
        if (mBufferPosition + 4 > mBufferSize) {
            while (fillBuffer() && mBufferPosition + 4 > mBufferSize);
            if (mBufferPosition + 4 > mBufferSize) {
                throw MalformedJsonException()
            }
        }
        val buffer = mBuffer
        if (buffer[mBufferPosition] != 'a'
            || buffer[mBufferPosition + 1] != 'l'
            || buffer[mBufferPosition + 2] != 's'
            || buffer[mBufferPosition + 3] != 'e'
        ) {
            throw MalformedJsonException()
        }
        mBufferPosition += 4
        if (!mSkipping) {
            mValue = "false"
            mValueBoolean = false
        }
    }

    /**
     * Same lookahead scheme for the three chars after n. mValue becomes null, which optString
     * returns as is and the numeric opt methods answer with their default.
     */
    private fun nextNull() {
        if (mBufferPosition + 3 > mBufferSize) {
            while (fillBuffer() && mBufferPosition + 3 > mBufferSize);
            if (mBufferPosition + 3 > mBufferSize) {
                throw MalformedJsonException()
            }
        }
        val buffer = mBuffer
        if (buffer[mBufferPosition] != 'u'
            || buffer[mBufferPosition + 1] != 'l'
            || buffer[mBufferPosition + 2] != 'l'
        ) {
            throw MalformedJsonException()
        }
        mBufferPosition += 3
        if (!mSkipping) {
            mValue = null
        }
    }

    /**
     * Scans a JSON number while recording in validator which parts have been seen, and rejects
     * chars that cannot follow them. For example, -12.5e+3 builds 1, 7, 7, 15, 31, 63, 127, 255;
     * at the terminator, 255 has an integer digit bit and all of 0xE0, so it is accepted. If the
     * number crosses a refill, the consumed part is moved into appender first, because fillBuffer
     * shifts the buffer.
     */
    private fun nextNumber() {
        var appender: StringBuilder? = null
        var length = 0
        // bits: 1 sign, 2/4 integer digits, 8 point, 0x10 fraction digit,
        // 0x20 exponent, 0x40 exponent sign, 0x80 exponent digit
        var validator = 0
        do {
            val startPosition = mBufferPosition
            while (mBufferPosition < mBufferSize) {
                val c = mBuffer[mBufferPosition++]
                when (c) {
                    '+' -> if (validator and 0x20 == 0 || (validator and 0x40) != 0) {
                        // A plus sign is allowed only after e or E, and only before any exponent
                        // sign or digit.
                        throw MalformedJsonException()
                    } else {
                        validator = validator or 0x40
                    }
                    '-' -> {
                        if (validator and 0x20 != 0) {
                            if ((validator and 0x40) != 0) {
                                // the exponent already has a sign
                                throw MalformedJsonException()
                            }
                            // Exponent digits also set 0x40, so a sign after an exponent digit, as
                            // in 1e5-, is refused like a second sign.
                            validator = validator or 0x40
                        } else if (validator == 0) {
                            validator = validator or 1
                        } else {
                            // `-` is only allowed at the start of a number and after an exponential sign
                            throw MalformedJsonException()
                        }
                    }
                    '0' -> if (validator and 0x20 == 0) {
                        // Mask 14 covers the digit and point bits; exactly 2 means the integer
                        // part so far is only a zero, so a second 0 as in 00 is refused.
                        if (validator and 14 == 2) {
                            // leading zeros, `0` and `-0` are allowed only
                            throw MalformedJsonException()
                        }
                        validator = validator or 2
                    } else if (validator and 0x20 == 0) {
                        if (validator and 8 == 0) {
                            validator = validator or 6
                        } else {
                            validator = validator or 0x10
                        }
                    } else {
                        // In the exponent every digit sets 0x80 and 0x40, marking the exponent as
                        // having a digit and closing it to further signs.
                        validator = validator or 128 or 64
                    }
                    in '1'..'9' -> if (validator and 0x20 == 0) {
                        // Before the point a nonzero digit sets 2 and 4; after the point it sets
                        // 0x10 as a fraction digit.
                        if (validator and 8 == 0) {
                            validator = validator or 6
                        } else {
                            validator = validator or 0x10
                        }
                    } else {
                        validator = validator or 128 or 64
                    }
                    '.' -> if (validator and 6 == 0 || validator and 8 != 0) {
                        // `.` needs a preceding digit and may appear only once
                        throw MalformedJsonException()
                    } else {
                        validator = validator or 8
                    }
                    'e', 'E' -> if (validator and 0x20 != 0 || validator and 30 == 0) {
                        // `e` and `E` should be inserted into a number only once
                        throw MalformedJsonException()
                    } else {
                        // Reached only when no exponent has been seen yet and a digit or point was
                        // seen earlier (mask 30), so a bare e is refused.
                        validator = validator or 0x20
                    }
                    else -> {
                        // a terminating symbol
                        mBufferPosition -= 1
                        // The terminator was pushed back just above, so the enclosing scope reads
                        // it as a separator, closer or whitespace.
                        if (validator and 6 == 0) {
                            // valid number should have at least one digit
                            throw MalformedJsonException()
                        }
                        // unexpected token if an exponential sign is not followed by an exponential value
                        if (validator and 32 != 0 && validator and 224 != 224) {
                            throw MalformedJsonException()
                        }
                        // While skipping, the validated number is dropped without building a
                        // string.
                        if (mSkipping) {
                            return
                        }
                        // If the number spanned a refill, appender already holds the earlier part
                        // and takes the rest; otherwise the text comes directly from the buffer
                        // slice.
                        mValue = appender?.run {
                            append(mBuffer, startPosition, mBufferPosition - startPosition)
                            toString()
                        } ?: mStringPool.get(mBuffer, startPosition, mBufferPosition - startPosition)
                        return
                    }
                }
            }
            // The buffer ran out mid-number, so the consumed chars are saved before fillBuffer
            // moves or overwrites them.
            if (!mSkipping && mBufferPosition > startPosition) {
                if (appender == null) {
                    appender = StringBuilder()
                }
                appender.append(mBuffer, startPosition, mBufferPosition - startPosition)
            }
            // length is the count consumed in this pass; it is read only after the loop ends.
            length = mBufferPosition - startPosition
        } while (fillBuffer())
        // the stream's been exhausted
        if (validator and 6 == 0 || validator and 32 != 0 && validator and 224 != 224) {
            // These are the same completeness checks as at a terminator. Input can end here
            // without JsonEOFException only for a top-level number such as 42.
            throw MalformedJsonException()
        }

        if (!mSkipping) {
            mValue = if (appender != null) appender.toString() else mStringPool.get(mBuffer, 0, length)
        }
    }

    /**
     * Tells whether mValue, the text of a string token, is not a well-formed JSON number. It
     * returns true for null, empty text or any char outside the number grammar. It reuses
     * nextNumber's validator bits, but the 0x28 test sends a 0 after a point or e to the later
     * branches, so fraction digits are tracked. For example, 12.5 gives false, while 1. and 1a
     * give true.
     */
    private fun isNaN(): Boolean {
        val value = mValue ?: return true
        var validator = 0
        for (i in 0 until value.length) {
            val c = value[i]
            when (c) {
                '+' -> if (validator and 0x20 == 0 || validator and 0x40 != 0) {
                    return true
                } else {
                    validator = validator or 0x40
                }
                '-' -> {
                    if (validator and 0x20 != 0) {
                        if ((validator and 0x40) != 0) {
                            return true
                        }
                        validator = validator or 0x40
                    } else if (validator and 0xFF == 0) {
                        validator = validator or 1
                    } else {
                        return true
                    }
                }
                '0' -> if (validator and 0x28 == 0) {
                    if (validator and 14 == 2) {
                        return true
                    }
                    validator = validator or 2
                } else if (validator and 0x20 == 0) {
                    if (validator and 8 == 0) {
                        validator = validator or 6
                    } else {
                        validator = validator or 0x10
                    }
                } else {
                    validator = validator or 128 or 64
                }
                in '1'..'9' -> if (validator and 0x20 == 0) {
                    if (validator and 8 == 0) {
                        validator = validator or 6
                    } else {
                        validator = validator or 0x10
                    }
                } else {
                    validator = validator or 128 or 64
                }
                '.' -> if (validator and 6 == 0 || validator and 8 != 0) {
                    return true
                } else {
                    validator = validator or 8
                }
                'e', 'E' -> if (validator and 0x20 != 0 || validator and 30 == 0) {
                    return true
                } else {
                    validator = validator or 0x20
                }
                else -> return true
            }
        }
        // Final checks: at least one integer digit, no point without a fraction digit (0x18 == 8),
        // and an e only when followed by a digit (0x20, 0x40 and 0x80 together).
        if (validator and 6 == 0 || validator and 0x18 == 8 || validator and 32 != 0 && validator and 224 != 224) {
            return true
        }
        return false
    }

    /**
     * On the first call after [, an immediate ] closes an empty array; otherwise the char is
     * pushed back for nextValue. Later calls require a comma before each element. Closing pops
     * mScopeDepth, leaving the parent scope already advanced past this container. The scope
     * becomes 6 before an element is read, so a trailing comma as in [1,] fails when nextValue
     * sees ].
     */
    private fun nextInArray(first: Boolean): Int {
        when {
            first -> if (nextNonWhitespace() == ']') {
                --mScopeDepth
                mToken = END_ARRAY
                return END_ARRAY
            } else {
                --mBufferPosition
            }
            else -> {
                val c = nextNonWhitespace()
                if (c == ']') {
                    --mScopeDepth
                    mToken = END_ARRAY
                    return END_ARRAY
                }
                if (c != ',') {
                    throw MalformedJsonException()
                }
            }
        }
        mScope[mScopeDepth] = 6
        return nextValue()
    }

    /**
     * Same pattern for objects, followed by the member name: a quoted string stored in mValue,
     * then a colon. The scope becomes 2 so the next peek reads the member value, and NAME is
     * returned before that value is read. For example, {"a":1} yields BEGIN_OBJECT, NAME a, NUMBER
     * 1, END_OBJECT.
     */
    private fun nextInObject(first: Boolean): Int {
        when {
            first -> if (nextNonWhitespace() == '}') {
                --mScopeDepth
                mToken = END_OBJECT
                return END_OBJECT
            } else {
                --mBufferPosition
            }
            else -> {
                val c = nextNonWhitespace()
                if (c == '}') {
                    --mScopeDepth
                    mToken = END_OBJECT
                    return END_OBJECT
                }
                if (c != ',') {
                    throw MalformedJsonException()
                }
            }
        }
        if (nextNonWhitespace() == '"') {
            nextString()
        } else {
            throw MalformedJsonException()
        }
        val head = nextNonWhitespace()
        if (head != ':') {
            throw MalformedJsonException()
        }
        mScope[mScopeDepth] = 2
        mToken = NAME
        return NAME
    }

    /**
     * Reads string contents from after the opening quote through the closing quote. While
     * skipping, it only scans, passing escapes through readEscapeCharacter so an escaped quote
     * does not end the string. Otherwise chars are taken as buffer slices, and an escape or a
     * refill switches to a StringBuilder: the input a\nb followed by a quote appends a, a decoded
     * newline, then b.
     */
    private fun nextString() {
        if (mSkipping) {
            while (true) {
                if (mBufferPosition < mBufferSize) {
                    when (mBuffer[mBufferPosition++]) {
                        '\\' -> readEscapeCharacter()
                        '"' -> return
                    }
                } else if (!fillBuffer()) {
                    break
                }
            }
        } else {
            var appender: StringBuilder? = null
            do {
                var start = mBufferPosition
                while (mBufferPosition < mBufferSize) {
                    var c = mBuffer[mBufferPosition++]
                    when (c) {
                        '"' -> {
                            if (appender != null) {
                                appender.append(mBuffer, start, mBufferPosition - start - 1)
                                mValue = appender.toString()
                            } else {
                                mValue = if (mBufferPosition - start - 1 != 0) mStringPool.get(mBuffer, start, mBufferPosition - start - 1) else ""
                            }
                            return
                        }
                        '\\' -> {
                            if (appender == null) {
                                appender = StringBuilder(mBufferPosition - start)
                            }
                            // The slice before the backslash is saved first, and start is reset
                            // after the escape, because readEscapeCharacter may call fillBuffer
                            // and shift the buffer.
                            appender.append(mBuffer, start, mBufferPosition - start - 1)
                            c = readEscapeCharacter()
                            appender.append(c)
                            start = mBufferPosition
                        }
                    }
                }
                // The buffer ran out inside the string, so the consumed part is saved before
                // fillBuffer moves it.
                if (mBufferPosition > start) {
                    if (appender == null) {
                        appender = StringBuilder()
                    }
                    appender.append(
                        mBuffer, start,
                        mBufferPosition - start
                    )
                }
            } while (fillBuffer())
        }
        // Reached in either mode when input ends before the closing quote.
        throw MalformedJsonException()
    }

    /**
     * Consumes the char after a backslash and decodes it. For u, the next four chars must be hex
     * digits and are parsed as one UTF-16 code unit, so u0041 gives A. b, f, n, r and t map to
     * their control chars, and any other char, such as a quote, backslash or slash, is returned as
     * it is.
     */
    private fun readEscapeCharacter(): Char {
        if (mBufferPosition == mBufferSize) {
            if (!fillBuffer()) {
                throw MalformedJsonException()
            }
        }
        var head = mBuffer[mBufferPosition++]
        if (head == 'u') { // unicode sequence
            // All four hex digits must be buffered together because they are parsed as one slice;
            // fillBuffer is repeated until they are or input runs out.
            if (mBufferPosition + 4 > mBufferSize) {
                while (fillBuffer() && mBufferPosition + 4 > mBufferSize);
                if (mBufferPosition + 4 > mBufferSize) {
                    throw MalformedJsonException()
                }
            }
            head = mBuffer[mBufferPosition++]
            if (head < '0' || head > '9') {
                if (head < 'A' || head > 'F') {
                    if (head < 'a' || head > 'f') {
                        throw MalformedJsonException()
                    }
                }
            }
            head = mBuffer[mBufferPosition++]
            if (head < '0' || head > '9') {
                if (head < 'A' || head > 'F') {
                    if (head < 'a' || head > 'f') {
                        throw MalformedJsonException()
                    }
                }
            }
            head = mBuffer[mBufferPosition++]
            if (head < '0' || head > '9') {
                if (head < 'A' || head > 'F') {
                    if (head < 'a' || head > 'f') {
                        throw MalformedJsonException()
                    }
                }
            }
            head = mBuffer[mBufferPosition++]
            if (head < '0' || head > '9') {
                if (head < 'A' || head > 'F') {
                    if (head < 'a' || head > 'f') {
                        throw MalformedJsonException()
                    }
                }
            }
            // The four validated digits end at mBufferPosition, so they are read back as a slice
            // and parsed in base 16.
            return mStringPool.get(mBuffer, mBufferPosition - 4, 4).toInt(16).toChar()
        } else if (head == 'b') {
            return '\b'
        } else if (head == 'f') {
            return '\u000C'
        } else if (head == 'n') {
            return '\n'
        } else if (head == 'r') {
            return '\r'
        } else if (head == 't') {
            return '\t'
        }
        return head
    }

    /**
     * Begins an object if one is next, otherwise skips the next value.
     *
     * @return true if the start of an object is detected.
     */
    fun optBeginObject(): Boolean {
        val t = peek()
        if (t == BEGIN_OBJECT) { // just accept the start character
            // Clearing mToken accepts the brace; the object scope was already pushed when peek
            // read it.
            mToken = 0
            return true
        } else {
            // Any other value, including a whole array, is skipped; at a closing bracket or the
            // end of the document, skipValue throws instead.
            skipValue()
            return false
        }
    }

    /**
     * Begins an object.
     *
     * @throws JsonException if the next token is not the start of an object.
     */
    fun beginObject() {
        if (peek() == BEGIN_OBJECT) { // just accept the start character
            mToken = 0
        } else {
            throw JsonExpectException()
        }
    }

    fun endObject() {
        // nextInObject already popped the scope when it returned END_OBJECT, so only the token is
        // cleared here.
        if (peek() == END_OBJECT) {
            mToken = 0
        } else {
            throw MalformedJsonException()
        }
    }

    /**
     * Begins an array if one is next, otherwise skips the next value.
     *
     * @return true if the start of an array is detected.
     */
    fun optBeginArray(): Boolean {
        val t = peek()
        if (t == BEGIN_ARRAY) { // just accept the start character
            mToken = 0
            return true
        } else {
            skipValue()
            return false
        }
    }

    /**
     * Begins an array.
     *
     * @throws JsonException if the next token is not the start of an array.
     */
    fun beginArray() {
        if (peek() == BEGIN_ARRAY) { // just accept the start character
            mToken = 0
        } else {
            throw JsonExpectException()
        }
    }

    fun endArray() {
        // As with endObject, nextInArray has already popped the scope.
        if (peek() == END_ARRAY) {
            mToken = 0
        } else {
            throw MalformedJsonException()
        }
    }

    /**
     * @return `defaultValue` if JSON contains an invalid number, otherwise it returns converted number
     */
    @JvmOverloads
    fun optInt(defaultValue : Int = 0): Int {
        return when (peek()) {
            NUMBER -> {
                val value = mValue!!
                mToken = 0
                try {
                    if (value.contains('.') || value.contains('e') || value.contains('E')) {
                        value.toDouble().toInt()
                    } else {
                        value.toInt()
                    }
                } catch (e: NumberFormatException) {
                    Log.w("JsonReader", e.message ?: "", e)
                    defaultValue
                }
            }
            STRING -> {
                val value = mValue
                // A string is converted only if its whole text passes isNaN's number grammar;
                // otherwise it is consumed and defaultValue is returned, for example for abc or
                // for 5 with a leading space.
                if (value != null && !isNaN()) {
                    mToken = 0
                    try {
                        if (value.contains('.') || value.contains('e') || value.contains('E')) {
                            value.toDouble().toInt()
                        } else {
                            value.toInt()
                        }
                    } catch (e: NumberFormatException) {
                        Log.w("JsonReader", e.message ?: "", e)
                        defaultValue
                    }
                } else {
                    mToken = 0
                    defaultValue
                }
            }
            NULL, BOOLEAN -> {
                mToken = 0
                defaultValue
            }
            // Structural tokens are not values, so they stay pending and an exception is thrown.
            END_ARRAY, END_DOCUMENT, END_OBJECT, NAME -> throw MalformedJsonException()
            else -> {
                // Only BEGIN_ARRAY and BEGIN_OBJECT reach here, and the whole container is
                // skipped.
                skipValue()
                defaultValue
            }
        }
    }

    /**
     * Same rules as optInt with Long. Text with a point or exponent passes through Double and so
     * keeps only about 53 bits of precision, while plain digits parse exactly up to the Long
     * range.
     */
    @JvmOverloads
    fun optLong(defaultValue : Long = 0): Long {
        return when (peek()) {
            NUMBER -> {
                val value = mValue!!
                mToken = 0
                try {
                    if (value.contains('.') || value.contains('e') || value.contains('E')) {
                        value.toDouble().toLong()
                    } else {
                        value.toLong()
                    }
                } catch (e: NumberFormatException) {
                    Log.w("JsonReader", e.message ?: "", e)
                    defaultValue
                }
            }
            STRING -> {
                val value = mValue
                if (value != null && !isNaN()) {
                    mToken = 0
                    try {
                        if (value.contains('.') || value.contains('e') || value.contains('E')) {
                            value.toDouble().toLong()
                        } else {
                            value.toLong()
                        }
                    } catch (e: NumberFormatException) {
                        Log.w("JsonReader", e.message ?: "", e)
                        defaultValue
                    }
                } else {
                    mToken = 0
                    defaultValue
                }
            }
            NULL, BOOLEAN -> {
                mToken = 0
                defaultValue
            }
            END_ARRAY, END_DOCUMENT, END_OBJECT, NAME -> throw MalformedJsonException()
            else -> {
                skipValue()
                defaultValue
            }
        }
    }

    @JvmOverloads
    fun optDouble(defaultValue: Double = .0): Double {
        return when (peek()) {
            NUMBER -> {
                val value = mValue!!
                mToken = 0
                try {
                    value.toDouble()
                } catch (e: NumberFormatException) {
                    Log.w("JsonReader", e.message ?: "", e)
                    defaultValue
                }
            }
            STRING -> {
                val value = mValue
                if (value != null && !isNaN()) {
                    mToken = 0
                    try {
                        value.toDouble()
                    } catch (e: NumberFormatException) {
                        Log.w("JsonReader", e.message ?: "", e)
                        defaultValue
                    }
                } else {
                    mToken = 0
                    defaultValue
                }
            }
            NULL, BOOLEAN -> {
                mToken = 0
                defaultValue
            }
            END_ARRAY, END_DOCUMENT, END_OBJECT, NAME -> throw MalformedJsonException()
            else -> {
                skipValue()
                defaultValue
            }
        }
    }

    /**
     * Same as optDouble, but toFloat rounds the text to the nearest Float.
     */
    @JvmOverloads
    fun optFloat(defaultValue: Float = .0f): Float {
        return when (peek()) {
            NUMBER -> {
                val value = mValue!!
                mToken = 0
                try {
                    value.toFloat()
                } catch (e: NumberFormatException) {
                    Log.w("JsonReader", e.message ?: "", e)
                    defaultValue
                }
            }
            STRING -> {
                val value = mValue
                if (value != null && !isNaN()) {
                    mToken = 0
                    try {
                        value.toFloat()
                    } catch (e: NumberFormatException) {
                        Log.w("JsonReader", e.message ?: "", e)
                        defaultValue
                    }
                } else {
                    mToken = 0
                    defaultValue
                }
            }
            NULL, BOOLEAN -> {
                mToken = 0
                defaultValue
            }
            END_ARRAY, END_DOCUMENT, END_OBJECT, NAME -> throw MalformedJsonException()
            else -> {
                skipValue()
                defaultValue
            }
        }
    }

    /**
     * Reads a boolean value; numbers and strings are converted by [JsonUtils.optBoolean].
     * Objects and arrays are skipped, reading an invalid token throws an exception.
     *
     * @return `defaultValue` for `null` and skipped values, otherwise the converted value
     */
    @JvmOverloads
    fun optBoolean(defaultValue: Boolean = false): Boolean {
        return when (peek()) {
            NULL -> {
                mToken = 0
                defaultValue
            }
            BOOLEAN -> {
                mToken = 0
                // mValueBoolean was set by the literal reader when peek produced this token.
                mValueBoolean
            }
            NUMBER, STRING -> {
                mToken = 0
                JsonUtils.optBoolean(mValue, defaultValue)
            }
            END_ARRAY, END_DOCUMENT, END_OBJECT, NAME -> throw MalformedJsonException()
            else -> {
                skipValue()
                defaultValue
            }
        }
    }

    /**
     * Returns the raw text of any scalar: number text as written (1e3 stays 1e3), string contents
     * with escapes decoded, true or false for booleans, and null for a JSON null. defaultValue is
     * used only for skipped arrays and objects.
     */
    @JvmOverloads
    fun optString(defaultValue: String? = null): String? {
        return when (peek()) {
            NUMBER, STRING, BOOLEAN, NULL -> {
                mToken = 0
                mValue
            }
            END_ARRAY, END_DOCUMENT, END_OBJECT, NAME -> throw MalformedJsonException()
            else -> {
                skipValue()
                defaultValue
            }
        }
    }

    /**
     * @return the next name, or an empty string if it is empty.
     * @throws JsonException if the next token is not a name.
     */
    fun nextName(): String {
        if (peek() == NAME) {
            // mValue holds the decoded name stored by nextInObject.
            mToken = 0
            return mValue ?: ""
        }
        throw JsonExpectException()
    }

    /**
     * Consumes the next value, including a whole nested container, with mSkipping set so strings
     * and numbers are scanned but not stored. expectedDepth counts open containers: for {"a":[1]}
     * the tokens BEGIN_OBJECT, NAME, BEGIN_ARRAY, NUMBER, END_ARRAY, END_OBJECT move it to 1, 1,
     * 2, 2, 1, 0, and the loop stops at 0. A scalar ends the loop after one token.
     */
    fun skipValue() {
        mSkipping = true
        // hasNext is false at a closing bracket, and END_DOCUMENT must be tested separately; in
        // neither case is there a value to skip.
        if (!hasNext() || mToken == END_DOCUMENT) {
            throw MalformedJsonException()
        }
        var expectedDepth = 0
        do {
            val t = peek()
            if (t == BEGIN_ARRAY || t == BEGIN_OBJECT) {
                ++expectedDepth
            } else if (t == END_ARRAY || t == END_OBJECT) {
                --expectedDepth
            }
            mToken = 0
        } while (expectedDepth != 0)
        mSkipping = false
    }

    /**
     * Only the two closing tokens give false, so END_DOCUMENT also yields true.
     */
    fun hasNext(): Boolean {
        val t = peek()
        return t != END_OBJECT && t != END_ARRAY
    }

    /**
     * Shows the current buffer window from index 0, which can include chars already consumed and
     * never the whole input beyond this fill.
     */
    override fun toString(): String {
        return String(mBuffer, 0, mBufferSize)
    }

    /**
     * Token codes returned by peek; mToken uses 0 for no pending token. DEFAULT_BUF_SIZE is the
     * char capacity used when no size is given.
     */
    companion object {
        private const val DEFAULT_BUF_SIZE = 4096

        internal const val BEGIN_ARRAY = 1
        internal const val BEGIN_OBJECT = 2
        internal const val BOOLEAN = 3
        internal const val END_ARRAY = 4
        internal const val END_DOCUMENT = 5
        internal const val END_OBJECT = 6
        internal const val NAME = 7
        internal const val NULL = 8
        internal const val NUMBER = 9
        internal const val STRING = 10
    }
}
