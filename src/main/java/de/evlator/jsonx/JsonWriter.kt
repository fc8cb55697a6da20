package de.evlator.jsonx

/**
 * Writes a JSON document token by token; each call returns the writer for chaining.
 */
interface JsonWriter {
    fun reset(): JsonWriter

    @Throws(JsonException::class)
    fun beginObject(): JsonWriter

    @Throws(JsonException::class)
    fun name(name: String): JsonWriter

    @Throws(JsonException::class)
    fun endObject(): JsonWriter

    @Throws(JsonException::class)
    fun beginArray(): JsonWriter

    @Throws(JsonException::class)
    fun endArray(): JsonWriter

    /**
     * @param typeSafe `false` writes the short form `1`/`0` instead of `true`/`false`.
     */
    @Throws(JsonException::class)
    fun value(value: Boolean, typeSafe: Boolean = true): JsonWriter

    @Throws(JsonException::class)
    fun value(value: Int): JsonWriter

    @Throws(JsonException::class)
    fun value(value: Long): JsonWriter

    @Throws(JsonException::class)
    fun value(value: Float): JsonWriter

    @Throws(JsonException::class)
    fun value(value: Double): JsonWriter

    @Throws(JsonException::class)
    fun value(value: String?): JsonWriter

    @Throws(JsonException::class)
    fun nullValue(): JsonWriter
}
