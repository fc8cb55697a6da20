package de.evlator.jsonx

import java.io.IOException

/**
 * Base of the errors the JSON reader and writers throw.
 */
open class JsonException : IOException()

/**
 * The input is not well-formed JSON.
 */
class MalformedJsonException : JsonException()

/**
 * The input ended inside a value or container. Not a [MalformedJsonException]: the reader catches it to detect the
 * end of the document.
 */
class JsonEOFException : JsonException()

/**
 * A token or call came in a state that does not allow it, e.g. a value where a name is required, or an incomplete
 * document on close.
 */
class JsonExpectException : JsonException()

/**
 * A value has a type that cannot be written as JSON.
 */
class JsonConversionException : JsonException()
