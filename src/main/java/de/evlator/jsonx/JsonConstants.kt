/*
 * Holds the char arrays that the JSON writers append for structure, literals, the short boolean
 * form, and escape sequences inside strings.
 */
package de.evlator.jsonx

/**
 * The character sequences the JSON writers append. [BOOLEAN_TRUE] and [BOOLEAN_FALSE] are the short form written when
 * not type safe, which [JsonUtils.optBoolean] reads back.
 */
object JsonConstants {
    @JvmField val OBJECT_OPEN = charArrayOf('{')
    @JvmField val OBJECT_CLOSE = charArrayOf('}')
    @JvmField val ARRAY_OPEN = charArrayOf('[')
    @JvmField val ARRAY_CLOSE = charArrayOf(']')
    @JvmField val COMMA = charArrayOf(',')
    @JvmField val COLON = charArrayOf(':')
    @JvmField val QUOTE = charArrayOf('"')
    @JvmField val NULL = "null".toCharArray()
    @JvmField val BOOLEAN_TRUE_LONG = "true".toCharArray()
    @JvmField val BOOLEAN_FALSE_LONG = "false".toCharArray()
    @JvmField val BOOLEAN_TRUE = charArrayOf('1')
    @JvmField val BOOLEAN_FALSE = charArrayOf('0')
    /**
     * Each escape is the backslash plus a letter that is written in place of the raw character,
     * for example a newline becomes the two characters backslash and n.
     */
    @JvmField val CHAR_QUOTE = "\\\"".toCharArray()
    @JvmField val CHAR_BACKSLASH = "\\\\".toCharArray()
    @JvmField val CHAR_TAB = "\\t".toCharArray()
    @JvmField val CHAR_BACKSPACE = "\\b".toCharArray()
    @JvmField val CHAR_NEWLINE = "\\n".toCharArray()
    @JvmField val CHAR_RETURN = "\\r".toCharArray()
    @JvmField val CHAR_FORM_FEED = "\\f".toCharArray()
    @JvmField val CHAR_LINE_SEPARATOR = "\\u2028".toCharArray()
    @JvmField val CHAR_PARAGRAPH_SEPARATOR = "\\u2029".toCharArray()
}
